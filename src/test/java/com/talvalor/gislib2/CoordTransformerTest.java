/*
 * Checks CoordTransformer conversions between screen pixels and map coordinates on a 200 x 100
 * pixel viewport showing a 200 x 100 unit area, one unit per pixel, with screen y growing downward
 * and map y upward.
 */
package com.talvalor.gislib2;

import static org.junit.Assert.assertEquals;

import com.vividsolutions.jts.geom.Envelope;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

import org.junit.Test;

public class CoordTransformerTest {

    @Test
    public void convertsScreenToMapAndBackWithNegativeMapCoordinates() {
        CoordTransformer ct = new CoordTransformer();
        ct.setViewport(new Rectangle(0, 0, 200, 100));
        ct.setMapArea(new Envelope(-100, 100, -50, 50));

        // Pixel (50, 25): x = -100 + 50 = -50 and y = 50 - 25 = 25, since rows count down from the
        // top edge at map y 50.
        Point2D map = ct.screenToMap_Point(new Point(50, 25));
        assertEquals(-50.0, map.getX(), 1e-9);
        assertEquals(25.0, map.getY(), 1e-9);
        assertEquals(new Point(50, 25), ct.mapToScreen_Point(map));

        // Corners (0, 100) and (100, 50) become (-100, -50) and (0, 0), the lower-left quarter.
        Envelope area = ct.screenToMap_PointRect(new Point(0, 100), new Point(100, 50));
        assertEquals(new Envelope(-100, 0, -50, 0), area);
        Rectangle rect = ct.mapToScreen_PointRect(new Point2D.Double(-100, -50), new Point2D.Double(0, 0));
        assertEquals(new Rectangle(0, 50, 100, 50), rect);

        // a viewport away from the origin shifts both directions alike
        ct.setViewport(new Rectangle(10, 20, 200, 100));
        assertEquals(new Point(60, 45), ct.mapToScreen_Point(new Point2D.Double(-50, 25)));
        assertEquals(new Point2D.Double(-50, 25), ct.screenToMap_Point(new Point(60, 45)));
    }
}
