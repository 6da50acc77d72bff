// Stands in for OpenGIS' org.opengis.coverage.grid.Format: the file format of a grid coverage.
package org.opengis.coverage.grid;

public interface Format {

    String getName();
}
