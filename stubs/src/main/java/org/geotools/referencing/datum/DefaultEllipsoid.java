// Stands in for GeoTools' org.geotools.referencing.datum.DefaultEllipsoid: an ellipsoid given by its semi-major axis and inverse flattening.
package org.geotools.referencing.datum;

import org.opengis.referencing.datum.Ellipsoid;

public class DefaultEllipsoid implements Ellipsoid {

    private final String name;
    private final double semiMajor;
    private final double inverseFlattening;

    /** inverseFlattening 0 or infinite means a sphere. */
    public DefaultEllipsoid(String name, double semiMajor, double inverseFlattening) {
        if (!(semiMajor > 0))
            throw new IllegalArgumentException("Semi-major axis must be positive: " + semiMajor);
        this.name = name;
        this.semiMajor = semiMajor;
        this.inverseFlattening = inverseFlattening;
    }

    public double getSemiMajorAxis() {
        return semiMajor;
    }

    public double getInverseFlattening() {
        return inverseFlattening;
    }

    @Override
    public String toString() {
        return name;
    }
}
