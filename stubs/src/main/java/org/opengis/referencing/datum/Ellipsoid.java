// Stands in for OpenGIS' org.opengis.referencing.datum.Ellipsoid: the figure of the earth.
package org.opengis.referencing.datum;

public interface Ellipsoid {

    double getSemiMajorAxis();

    double getInverseFlattening();
}
