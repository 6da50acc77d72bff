// Stands in for OpenGIS' org.opengis.referencing.cs.CoordinateSystem: the axes of a CRS.
package org.opengis.referencing.cs;

public interface CoordinateSystem {

    int getDimension();

    CoordinateSystemAxis getAxis(int dimension);
}
