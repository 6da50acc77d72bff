// Stands in for OpenGIS' org.opengis.coverage.grid.GridEnvelope: a range of grid cells, high ends inclusive.
package org.opengis.coverage.grid;

public interface GridEnvelope {

    int getLow(int dimension);

    int getHigh(int dimension);
}
