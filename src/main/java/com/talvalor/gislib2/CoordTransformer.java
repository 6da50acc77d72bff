package com.talvalor.gislib2;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A CoordTransformer can transform a set of simple geographical points into corresponding pixel coordinates, and vice-versa.
 */
public class CoordTransformer {
    private Envelope mapArea = null;
    private Rectangle viewport = null;

    /**
     * Builds a world-to-screen transform that fits the map area into the viewport with a uniform scale,
     * centering it and flipping the y axis.
     */
    private AffineTransform createAffineTransformation() {
        double viewWidth = viewport.width;
        double viewHeight = viewport.height;
        double areaMinX = mapArea.getMinX();
        double areaWidth = mapArea.getWidth();
        double areaMinY = mapArea.getMinY();
        double areaHeight = mapArea.getHeight();
        double scale;
        // The scale is the smaller of the two pixels-per-unit ratios, so the whole map area fits
        // in both directions. For example, a 200x100 viewport and a 10x10 area give pp=20 and
        // qq=10, so scale=10.
        double pp = viewWidth / areaWidth;
        double qq = viewHeight / areaHeight;
        if (qq > pp) scale = pp;
        else scale = qq;
        // qq is reused as the horizontal padding in map units: 0.5*(200/10-10)=5. It is clamped at
        // 0 on the axis that already fills the viewport.
        qq = 0.5 * ((viewWidth / scale) - areaWidth);
        if (qq < 0) qq = 0;
        pp = 0.5 * ((viewHeight / scale) - areaHeight);
        if (pp < 0) pp = 0;
        Rectangle2D paddedArea = new Rectangle2D.Double();
        // The padded rectangle (20x10 map units in the example) has the viewport's aspect ratio,
        // which centers the area.
        paddedArea.setRect(areaMinX - qq, areaMinY - pp, areaWidth + 2.0 * qq, areaHeight + 2.0 * pp);
        AffineTransform aftr = new AffineTransform();
        // Order matters: first move the padded minimum to the origin, then scale with y negated,
        // then shift down by the scaled height. In the example the shift is 10*10=100, so the
        // minimum y maps to 100 and the maximum y maps to 0.
        aftr.setToTranslation(-paddedArea.getMinX(), -paddedArea.getMinY());
        aftr.preConcatenate(AffineTransform.getScaleInstance(scale, -scale));
        aftr.preConcatenate(AffineTransform.getTranslateInstance(0, (paddedArea.getMaxY() - paddedArea.getMinY()) * scale));
        return aftr;
    }

    public void setMapArea(com.vividsolutions.jts.geom.Envelope mapArea_) {
        mapArea = mapArea_;
    }

    public void setViewport(Rectangle viewport_) {
        viewport = viewport_;
    }

    /**
     * The conversion methods return null unless both the area and the viewport are set and
     * non-empty.
     */
    public boolean isValid() {
        if ((mapArea == null) || (mapArea.isNull())) {
            return false;
        }
        if ((viewport == null) || (viewport.isEmpty())) {
            return false;
        }
        return true;
    }

    /**
     * Given a screen position, returns a map coordinate
     */
    public Point2D screenToMap_Point(java.awt.Point pt) {
        if (pt == null) return null;
        return screenToMap_Point(pt.x, pt.y);
    }

    /**
     * Given a screen position, returns a map coordinate
     */
    public Point2D screenToMap_Point(double x, double y) {
        if (!isValid()) return null;
        double w = mapArea.getWidth();
        double h = mapArea.getHeight();
        double mx, my;
        // Each axis is stretched independently to the viewport, with no padding or uniform scale,
        // so results match the affine transform only when the aspect ratios agree.
        mx = mapArea.getMinX() + ((x - viewport.getMinX()) * w / viewport.getWidth());
        // Screen y grows downward, so the viewport's top maps to the area's maximum y.
        my = mapArea.getMinY() + ((viewport.getMaxY() - y) * h / viewport.getHeight());
        return new Point2D.Double(mx, my);
    }

    /**
     * Given a pair of screen positions, returns a map envelope
     */
    public Envelope screenToMap_PointRect(Point pt1, Point pt2) {
        if (!isValid()) return null;
        // Negative screen positions yield null.
        if ((pt1 == null) || (pt1.x < 0) || (pt1.y < 0)) return null;
        if ((pt2 == null) || (pt2.x < 0) || (pt2.y < 0)) return null;
        Point2D mapXY1 = screenToMap_Point(pt1.x, pt1.y);
        Point2D mapXY2 = screenToMap_Point(pt2.x, pt2.y);
        double left, top, right, bottom;
        left = Math.min(mapXY1.getX(), mapXY2.getX());
        bottom = Math.min(mapXY1.getY(), mapXY2.getY());
        right = Math.max(mapXY1.getX(), mapXY2.getX());
        top = Math.max(mapXY1.getY(), mapXY2.getY());
        Coordinate ll = new Coordinate(left, bottom);
        Coordinate ur = new Coordinate(right, top);
        return new Envelope(ll, ur);
    }

    /**
     * Given a map coordinate, returns a screen coordinate
     */
    public Point mapToScreen_Point(Point2D pt) {
        if (pt == null) return null;
        return mapToScreen_Point(pt.getX(), pt.getY());
    }

    /**
     * Given a map coordinate, returns a screen coordinate
     */
    public Point mapToScreen_Point(double x, double y) {
        if (!isValid()) return null;
        double sx, sy;
        sx = viewport.getMinX() + ((x - mapArea.getMinX()) * viewport.getWidth() / mapArea.getWidth());
        sy = viewport.getMinY() + ((mapArea.getHeight() - (y - mapArea.getMinY())) * viewport.getHeight() / mapArea.getHeight());
        // The cast truncates toward zero and does not round.
        return new Point((int) sx, (int) sy);
    }

    /**
     * Given two map coordinates, returns a screen rectangle
     */
    public java.awt.Rectangle mapToScreen_PointRect(Point2D pt1, Point2D pt2) {
        if (!isValid()) return null;
        if ((pt1 == null) || (pt2 == null)) return null;
        Point screenXY1 = mapToScreen_Point(pt1.getX(), pt1.getY());
        Point screenXY2 = mapToScreen_Point(pt2.getX(), pt2.getY());
        int left, bottom, right, top;
        left = Math.min(screenXY1.x, screenXY2.x);
        top = Math.min(screenXY1.y, screenXY2.y);
        right = Math.max(screenXY1.x, screenXY2.x);
        bottom = Math.max(screenXY1.y, screenXY2.y);
        return new Rectangle(left, top, (right - left), (bottom - top));
    }

    public AffineTransform getWorldToScreenTransform() {
        return createAffineTransformation();
    }

    public AffineTransform getScreenToWorldTransform() {
        try {
            return createAffineTransformation().createInverse();
        } catch (Exception ex) {
            System.err.println("CoordTransformer.getScreenToWorldTransform - " + ex.toString());
            return null;
        }
    }
}
