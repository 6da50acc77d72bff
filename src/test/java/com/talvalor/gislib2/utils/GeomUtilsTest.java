/*
 * Exercises the static helpers of GeomUtils on JTS geometries read from WKT: converting between
 * geometry types, building a MultiPolygon from envelopes, shifting geometries, turning envelopes
 * into GeoTools Envelope2D, and tracing geometries as screen shapes through a CoordTransformer.
 * The wkt helper stamps SRID 3857 on every input, so the tests can check that results keep it.
 */
package com.talvalor.gislib2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvalor.gislib2.CoordTransformer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

import org.geotools.geometry.Envelope2D;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.junit.Test;

public class GeomUtilsTest {

    private static Geometry wkt(String text) throws Exception {
        Geometry g = new WKTReader().read(text);
        g.setSRID(3857);
        return g;
    }

    @Test
    public void rebuildGeometryConvertsBetweenTypes() throws Exception {
        Geometry square = wkt("POLYGON ((0 0, 0 2, 2 2, 2 0, 0 0))");

        Geometry multi = GeomUtils.rebuildGeometry(MultiPolygon.class, square);
        assertTrue(multi instanceof MultiPolygon);
        assertEquals(1, multi.getNumGeometries());
        // Compares against a one-polygon MultiPolygon built by the same factory.
        assertTrue(multi.equalsExact(square.getFactory().createMultiPolygon(new Polygon[] {(Polygon) square})));
        assertEquals(3857, multi.getSRID());

        // Asked for a Point, the 2 x 2 square gives its centre (1, 1).
        Geometry centre = GeomUtils.rebuildGeometry(Point.class, square);
        assertTrue(centre.equalsExact(wkt("POINT (1 1)")));

        Geometry ring = wkt("LINESTRING (0 0, 0 3, 3 3, 0 0)");
        // The closed line becomes a triangle with legs of 3, so its area is 3 * 3 / 2 = 4.5.
        Geometry polygon = GeomUtils.rebuildGeometry(Polygon.class, ring);
        assertEquals(4.5, polygon.getArea(), 1e-9);

        // Only the first part of the MultiLineString survives as the LineString.
        Geometry firstLine = GeomUtils.rebuildGeometry(LineString.class,
                wkt("MULTILINESTRING ((0 0, 1 1), (5 5, 6 6))"));
        assertTrue(firstLine.equalsExact(wkt("LINESTRING (0 0, 1 1)")));

        // a target type the method does not build gives null, as does one a point cannot become
        assertNull(GeomUtils.rebuildGeometry(GeometryCollection.class, square));
        assertNull(GeomUtils.rebuildGeometry(Polygon.class, wkt("POINT (1 1)")));
    }

    @Test
    public void convertRectsToMultiPolygonMakesOnePolygonPerRect() {
        Vector<Envelope> rects = new Vector<Envelope>(Arrays.asList(new Envelope(0, 2, 0, 1), new Envelope(5, 6, 5, 8)));
        // The rectangles give areas 2 x 1 = 2 and 1 x 3 = 3, and the polygons keep input order, so
        // part 1 has the second envelope.
        MultiPolygon mp = GeomUtils.convertRectsToMultiPolygon(rects, 4326);
        assertEquals(2, mp.getNumGeometries());
        assertEquals(4326, mp.getSRID());
        assertEquals(2 + 3, mp.getArea(), 1e-9);
        assertEquals(new Envelope(5, 6, 5, 8), mp.getGeometryN(1).getEnvelopeInternal());

        // An empty list yields null rather than an empty MultiPolygon.
        assertNull(GeomUtils.convertRectsToMultiPolygon(new Vector<Envelope>(), 4326));
    }

    @Test
    public void moveGeometryShiftsEveryVertexAndKeepsHoles() throws Exception {
        Geometry holed = wkt("POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0), (4 4, 4 6, 6 6, 6 4, 4 4))");
        // The shell and the hole both move by (1, -2), and the SRID carries over.
        Geometry moved = GeomUtils.moveGeometry(holed, 1, -2);
        assertTrue(moved.equalsExact(wkt("POLYGON ((1 -2, 1 8, 11 8, 11 -2, 1 -2), (5 2, 5 4, 7 4, 7 2, 5 2))")));
        assertEquals(3857, moved.getSRID());
        // The input's first vertex is still at x 0, so the move builds a new geometry.
        assertEquals("the source stays", 0, holed.getCoordinate().x, 0);

        Geometry pts = GeomUtils.moveGeometry(wkt("MULTIPOINT ((10 20), (0 0))"), 1, 2);
        assertTrue(pts.equalsExact(wkt("MULTIPOINT ((11 22), (1 2))")));

        Geometry line = wkt("LINESTRING (0 0, 1 1)");
        // A zero shift hands back the very same instance.
        assertSame(line, GeomUtils.moveGeometry(line, 0, 0));
    }

    @Test
    public void envelopeToEnvelope2DKeepsExtentAndCrs() {
        // JTS Envelope takes (minX, maxX, minY, maxY), so x 2..7 and y 1..4 become the rectangle
        // (2, 1, 5, 3).
        Envelope2D e = GeomUtils.envelopeToEnvelope2D(new Envelope(2, 7, 1, 4), DefaultGeographicCRS.WGS84);
        assertEquals(new Rectangle2D.Double(2, 1, 5, 3), e);
        assertSame(DefaultGeographicCRS.WGS84, e.getCoordinateReferenceSystem());

        Vector<Envelope> list = new Vector<Envelope>(Arrays.asList(new Envelope(0, 2, 0, 1), new Envelope(1, 5, -1, 3)));
        // The list form covers the union: x 0..5 and y -1..3 give (0, -1, 5, 4).
        assertEquals(new Rectangle2D.Double(0, -1, 5, 4), GeomUtils.envelopeToEnvelope2D(list, null));

        // A JTS Envelope built with no arguments is null, and it maps to null.
        assertNull(GeomUtils.envelopeToEnvelope2D(new Envelope(), null));
    }

    @Test
    public void mapGeometryToScreenShapeTracesGeometryInPixels() throws Exception {
        CoordTransformer ct = new CoordTransformer();
        ct.setViewport(new Rectangle(0, 0, 200, 100));
        ct.setMapArea(new Envelope(0, 20, 0, 10)); // 10 pixels per map unit, y flipped

        Shape s = GeomUtils.mapGeometryToScreenShape(
                wkt("POLYGON ((2 2, 2 8, 8 8, 8 2, 2 2), (4 4, 4 6, 6 6, 6 4, 4 4))"), ct).get(0);
        Rectangle2D b = s.getBounds2D();
        // Map (2, 2) becomes pixel (20, 80) and (8, 8) becomes (80, 20), so both axes span 20..80.
        assertEquals(20, b.getMinX(), 1e-9);
        assertEquals(80, b.getMaxX(), 1e-9);
        assertEquals(20, b.getMinY(), 1e-9);
        assertEquals(80, b.getMaxY(), 1e-9);
        // Pixel (30, 30) is map (3, 7), inside the shell; (50, 50) is map (5, 5), inside the hole,
        // which spans pixels 40..60.
        assertTrue(s.contains(30, 30));
        assertFalse("inside the hole", s.contains(50, 50));

        // a point becomes a disc of 5 pixels radius around its screen position
        Shape dot = GeomUtils.mapGeometryToScreenShape(wkt("POINT (10 5)"), ct).get(0);
        // Map (10, 5) is pixel (100, 50), and the disc's width is its 10-pixel diameter.
        assertTrue(dot.contains(100, 50));
        assertEquals(10, dot.getBounds2D().getWidth(), 0.01);
    }
}
