// Stands in for OpenGIS' org.opengis.geometry.BoundingBox: a two-dimensional envelope.
package org.opengis.geometry;

/**
 * Gives a 2D envelope's bounds; unlike OpenGIS' BoundingBox, it lacks getWidth, getHeight,
 * contains and intersects.
 */
public interface BoundingBox extends Envelope {

    double getMinX();

    double getMaxX();

    double getMinY();

    double getMaxY();

    default double getMinimum(int dimension) {
        return dimension == 0 ? getMinX() : dimension == 1 ? getMinY() : outside(dimension);
    }

    default double getMaximum(int dimension) {
        return dimension == 0 ? getMaxX() : dimension == 1 ? getMaxY() : outside(dimension);
    }

    private static double outside(int dimension) {
        throw new IndexOutOfBoundsException("No dimension " + dimension + " in a 2D envelope");
    }
}
