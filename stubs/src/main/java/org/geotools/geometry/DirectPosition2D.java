// Stands in for GeoTools' org.geotools.geometry.DirectPosition2D: a 2D position with an optional CRS.
package org.geotools.geometry;

import java.awt.geom.Point2D;

import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Not a Point2D here, unlike GeoTools, where it extends Point2D.Double, so equals compares
 * identity rather than coordinates.
 */
public class DirectPosition2D implements DirectPosition {

    public double x;
    public double y;
    private CoordinateReferenceSystem crs;

    public DirectPosition2D(double x, double y) {
        this(null, x, y);
    }

    public DirectPosition2D(CoordinateReferenceSystem crs, double x, double y) {
        this.crs = crs;
        this.x = x;
        this.y = y;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    public int getDimension() {
        return 2;
    }

    public double getOrdinate(int dimension) {
        switch (dimension) {
        case 0:
            return x;
        case 1:
            return y;
        default:
            throw new IndexOutOfBoundsException("No dimension " + dimension + " in a 2D position");
        }
    }

    public Point2D toPoint2D() {
        return new Point2D.Double(x, y);
    }

    @Override
    public String toString() {
        return "DirectPosition2D[" + x + ", " + y + "]";
    }
}
