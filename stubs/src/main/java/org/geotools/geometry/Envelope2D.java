// Stands in for GeoTools' org.geotools.geometry.Envelope2D: a java.awt rectangle in world units with its CRS.
package org.geotools.geometry;

import java.awt.geom.Rectangle2D;

import org.opengis.geometry.BoundingBox;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class Envelope2D extends Rectangle2D.Double implements BoundingBox {

    private CoordinateReferenceSystem crs;

    public Envelope2D() {
    }

    public Envelope2D(CoordinateReferenceSystem crs, double x, double y, double width, double height) {
        super(x, y, width, height);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    public void setCoordinateReferenceSystem(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }
}
