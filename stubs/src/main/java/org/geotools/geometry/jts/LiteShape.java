// Stands in for GeoTools' org.geotools.geometry.jts.LiteShape: a java.awt Shape tracing a JTS geometry through a transform.
package org.geotools.geometry.jts;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Geometry;

public class LiteShape implements Shape {

    private final Shape shape;

    /** at may be null (no transform); generalize is not used: every vertex is kept. */
    public LiteShape(Geometry geom, AffineTransform at, boolean generalize) {
        // GeoTools' LiteShape, when generalize is true, drops vertices that lie too close to the
        // previous one.
        if (geom == null)
            throw new IllegalArgumentException("No geometry");
        // vertices go through the transform one by one, so point markers keep their pixel size
        ShapeWriter writer = at == null ? new ShapeWriter()
                : new ShapeWriter((src, dest) -> at.transform(new Point2D.Double(src.x, src.y), dest));
        this.shape = writer.toShape(geom);
    }

    public Rectangle getBounds() {
        return shape.getBounds();
    }

    public Rectangle2D getBounds2D() {
        return shape.getBounds2D();
    }

    public boolean contains(double x, double y) {
        return shape.contains(x, y);
    }

    public boolean contains(Point2D p) {
        return shape.contains(p);
    }

    public boolean intersects(double x, double y, double w, double h) {
        return shape.intersects(x, y, w, h);
    }

    public boolean intersects(Rectangle2D r) {
        return shape.intersects(r);
    }

    public boolean contains(double x, double y, double w, double h) {
        return shape.contains(x, y, w, h);
    }

    public boolean contains(Rectangle2D r) {
        return shape.contains(r);
    }

    public PathIterator getPathIterator(AffineTransform at) {
        return shape.getPathIterator(at);
    }

    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return shape.getPathIterator(at, flatness);
    }
}
