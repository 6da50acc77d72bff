/*
 * Converts JTS geometries among six simple types (point, multipoint, line, multiline, polygon and
 * multipolygon), optionally reprojecting the x and y of every coordinate through a GeoTools
 * MathTransform on the way. Each geometryTo method picks a branch by the runtime class of the
 * source. It builds new coordinate arrays through transformCoordinates or transformCoordinate,
 * then assembles the result with a GeometryFactory; when none is passed, one is created carrying
 * the source's SRID. rebuildGeometry picks a converter by a target class, applies no transform and
 * turns any failure into null. Other helpers shift geometries by a fixed offset, build polygons or
 * GeoTools Envelope2D values from JTS envelopes, and wrap a geometry as an AWT shape in screen
 * space through a CoordTransformer.
 */
package com.talvalor.gislib2.utils;

import com.talvalor.gislib2.CoordTransformer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

import org.geotools.geometry.DirectPosition2D;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.LiteShape;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * Holds only static methods and keeps no fields, so nothing is shared between calls.
 */
public class GeomUtils {
    
    /**
     * Reduces a geometry to one point. A point keeps its coordinate, multipoints and line types
     * give their first vertex, and polygon types give a centroid. Multi-geometries must have at
     * least one member. A null source throws NullPointerException, and any other geometry class
     * throws InstantiationException.
     */
    public static Point geometryToPoint(Geometry sourceGeom, GeometryFactory gf,
            MathTransform mathTransform)
            throws Exception {
        if (sourceGeom == null) {
            throw new 
                    NullPointerException("GeomUtils.geometryToPoint - Input geometry is not set!");
        }
        if (gf == null) {
            // The default PrecisionModel is floating precision; passing the source SRID keeps the
            // result in the same spatial reference id.
            gf = new GeometryFactory(new PrecisionModel(), sourceGeom.getSRID());
        }

        // isAssignableFrom tests the runtime class, so subclasses take their parent's branch; in
        // JTS a LinearRing is a LineString and is handled by the LineString case. Classes outside
        // the six, such as a plain GeometryCollection, reach the exception at the end.
        Class geomType = sourceGeom.getClass();
        if (Point.class.isAssignableFrom(geomType)) {
            Point pt = (Point) sourceGeom;
            return gf.createPoint(transformCoordinate(pt.getCoordinate(), mathTransform));
        }
        if (MultiPoint.class.isAssignableFrom(geomType)) {
            MultiPoint mpt = (MultiPoint) sourceGeom;
            // Takes the first entry of the full coordinate array of all member points.
            return gf.createPoint(transformCoordinate(mpt.getCoordinates()[0], mathTransform));
        }
        if (LineString.class.isAssignableFrom(geomType)) {
            LineString ls = (LineString) sourceGeom;
            return gf.createPoint(transformCoordinate(ls.getCoordinateN(0), mathTransform));
        }
        if (MultiLineString.class.isAssignableFrom(geomType)) {
            MultiLineString mls = (MultiLineString) sourceGeom;
            // getCoordinate on the first member line gives that line's first vertex.
            return gf.createPoint(transformCoordinate(mls.getGeometryN(0).getCoordinate(), mathTransform));
        }
        if (Polygon.class.isAssignableFrom(geomType)) {
            Polygon p = (Polygon) sourceGeom;
            // The area centroid takes holes into account and can lie outside a concave polygon.
            return gf.createPoint(transformCoordinate(p.getCentroid().getCoordinate(), mathTransform));
        }
        if (MultiPolygon.class.isAssignableFrom(geomType)) {
            MultiPolygon mp = (MultiPolygon) sourceGeom;
            // The boundary of a multipolygon is the set of all its rings as lines, so this is a
            // length-weighted centroid of the rings, not the centroid of the area.
            return gf.createPoint(transformCoordinate(mp.getBoundary().getCentroid().getCoordinate(),
                    mathTransform));
        }
        throw new 
                InstantiationException("GeomUtils.geometryToPoint - Geometry type is unknown!");
    }
    
    /**
     * Builds a multipoint. Point and line types keep every vertex, while polygon types contribute
     * only centroids. Null and unknown inputs are handled as in geometryToPoint.
     */
    public static MultiPoint geometryToMultiPoint(Geometry sourceGeom, GeometryFactory gf,
            MathTransform mathTransform)
            throws Exception {
        if (sourceGeom == null) {
            throw new 
                NullPointerException("GeomUtils.geometryToMultiPoint - Input geometry is not set!");
        }
        if (gf == null) {
            gf = new GeometryFactory(new PrecisionModel(), sourceGeom.getSRID());
        }

        Class geomType = sourceGeom.getClass();
        if (Point.class.isAssignableFrom(geomType)) {
            Point pt = (Point) sourceGeom;
            // A single point becomes a multipoint with one member.
            return gf.createMultiPoint(transformCoordinates(pt.getCoordinates(), mathTransform));
        }
        if (MultiPoint.class.isAssignableFrom(geomType)) {
            MultiPoint mpt = (MultiPoint) sourceGeom;
            return gf.createMultiPoint(transformCoordinates(mpt.getCoordinates(), mathTransform));
        }
        if (LineString.class.isAssignableFrom(geomType)) {
            LineString ls = (LineString) sourceGeom;
            return gf.createMultiPoint(transformCoordinates(ls.getCoordinates(), mathTransform));
        }
        if (MultiLineString.class.isAssignableFrom(geomType)) {
            MultiLineString mls = (MultiLineString) sourceGeom;
            // The vertices of all member lines are concatenated in member order, so an endpoint
            // shared by two lines appears twice.
            return gf.createMultiPoint(transformCoordinates(mls.getCoordinates(), mathTransform));
        }
        if (Polygon.class.isAssignableFrom(geomType)) {
            Polygon p = (Polygon) sourceGeom;
            // A centroid yields a one-element array, so the result holds one point and the ring
            // vertices are not used.
            return gf.createMultiPoint(transformCoordinates(p.getCentroid().getCoordinates(), 
                    mathTransform));
        }
        if (MultiPolygon.class.isAssignableFrom(geomType)) {
            MultiPolygon mp = (MultiPolygon) sourceGeom;
            // One centroid per member polygon, in member order; for example, three polygons give a
            // multipoint of three points.
            Coordinate[] coords = new Coordinate[mp.getNumGeometries()];
            for (int i = 0; i < mp.getNumGeometries(); i++) {
                coords[i] = new Coordinate(mp.getGeometryN(i).getCentroid().getCoordinate());
            }
            return gf.createMultiPoint(transformCoordinates(coords, mathTransform));
        }
        throw new 
                InstantiationException("GeomUtils.geometryToMultiPoint - Geometry type is unknown!");
    }
    
    /**
     * Builds a line, which needs at least two positions. A point always fails with
     * InstantiationError, which is an Error and so passes through callers that catch only
     * Exception.
     */
    public static LineString geometryToLineString(Geometry sourceGeom, GeometryFactory gf,
            MathTransform mathTransform)
            throws Exception {
        if (sourceGeom == null) {
            throw new 
                NullPointerException("GeomUtils.geometryToLineString - Input geometry is not set!");
        }
        if (gf == null) {
            gf = new GeometryFactory(new PrecisionModel(), sourceGeom.getSRID());
        }

        Class geomType = sourceGeom.getClass();
        if (Point.class.isAssignableFrom(geomType)) {
            throw new 
                InstantiationError("GeomUtils.geometryToLineString - LineString can't be created from point!");
        }
        if (MultiPoint.class.isAssignableFrom(geomType)) {
            MultiPoint mpt = (MultiPoint) sourceGeom;
            // getNumPoints counts every member point; zero or one of them cannot form a line.
            if (mpt.getNumPoints() <= 1) {
                throw new 
                    InstantiationError("GeomUtils.geometryToLineString - LineString can't be created from point!");
            }
            // The points are joined in their stored order.
            return gf.createLineString(transformCoordinates(mpt.getCoordinates(), mathTransform));
        }
        if (LineString.class.isAssignableFrom(geomType)) {
            LineString ls = (LineString) sourceGeom;
            return gf.createLineString(transformCoordinates(ls.getCoordinates(), mathTransform));
        }
        if (MultiLineString.class.isAssignableFrom(geomType)) {
            MultiLineString mls = (MultiLineString) sourceGeom;
            // Only the first member line is kept and the others are dropped.
            return gf.createLineString(transformCoordinates(mls.getGeometryN(0).getCoordinates(), 
                    mathTransform));
        }
        if (Polygon.class.isAssignableFrom(geomType)) {
            Polygon p = (Polygon) sourceGeom;
            // Exterior ring coordinates start and end on the same vertex, so the result is a
            // closed line; holes are dropped.
            return gf.createLineString(transformCoordinates(p.getExteriorRing().getCoordinates(), 
                    mathTransform));
        }
        if (MultiPolygon.class.isAssignableFrom(geomType)) {
            MultiPolygon mp = (MultiPolygon) sourceGeom;
            // Builds a line through the member centroids. A multipolygon with one member gives a
            // single coordinate, which JTS rejects for a LineString, since it needs zero or at
            // least two points.
            Coordinate[] coords = new Coordinate[mp.getNumGeometries()];
            for (int i = 0; i < mp.getNumGeometries(); i++) {
                coords[i] = new Coordinate(mp.getGeometryN(i).getCentroid().getCoordinate());
            }
            return gf.createLineString(transformCoordinates(coords, mathTransform));
        }
        throw new InstantiationException(
            "GeomUtils.geometryToLineString - Geometry type is unknown!");
    }
    
    /**
     * Builds a multiline. Point inputs fail with InstantiationError, and the number of member
     * lines depends on the source type, as shown in each branch.
     */
    public static MultiLineString geometryToMultiLineString(Geometry sourceGeom, GeometryFactory gf,
            MathTransform mathTransform)
            throws Exception {
        if (sourceGeom == null) {
            throw new 
                NullPointerException("GeomUtils.geometryToMultiLineString - Input geometry is not set!");
        }
        if (gf == null) {
            gf = new GeometryFactory(new PrecisionModel(), sourceGeom.getSRID());
        }

        Class geomType = sourceGeom.getClass();
        if (Point.class.isAssignableFrom(geomType)) {
            throw new 
                InstantiationError("GeomUtils.geometryToMultiLineString - LineString can't be created from point!");
        }
        if (MultiPoint.class.isAssignableFrom(geomType)) {
            MultiPoint mpt = (MultiPoint) sourceGeom;
            if (mpt.getNumPoints() <= 1) {
                throw new InstantiationError(
                    "GeomUtils.geometryToMultiLineString - LineString can't be created from point!");
            }
            // Only the first two points form one segment. For example, points (0,0), (1,0), (1,1),
            // (0,1) give a single line from (0,0) to (1,0), and the rest are ignored.
            LineString[] arr = new LineString[1];
            Coordinate[] coords = new Coordinate[2];
            coords[0] = new Coordinate(mpt.getCoordinates()[0]);
            coords[1] = new Coordinate(mpt.getCoordinates()[1]);
            arr[0] = gf.createLineString(transformCoordinates(coords, mathTransform));
            return gf.createMultiLineString(arr);
        }
        if (LineString.class.isAssignableFrom(geomType)) {
            LineString ls = (LineString) sourceGeom;
            LineString[] arr = new LineString[1];
            arr[0] = gf.createLineString(transformCoordinates(ls.getCoordinates(), mathTransform));
            return gf.createMultiLineString(arr);
        }
        if (MultiLineString.class.isAssignableFrom(geomType)) {
            MultiLineString mls = (MultiLineString) sourceGeom;
            // Each member line is transformed separately, so the member count and order are
            // preserved.
            LineString[] arr = new LineString[mls.getNumGeometries()];
            for (int i = 0; i < mls.getNumGeometries(); i++) {
                arr[i] = gf.createLineString(transformCoordinates(
                    mls.getGeometryN(i).getCoordinates(), mathTransform));
            }
            return gf.createMultiLineString(arr);
        }
        if (Polygon.class.isAssignableFrom(geomType)) {
            Polygon p = (Polygon) sourceGeom;
            LineString[] arr = new LineString[1];
            // Only the exterior ring becomes a member line; holes are dropped.
            arr[0] = gf.createLineString(transformCoordinates(p.getExteriorRing().getCoordinates(), 
                    mathTransform));
            return gf.createMultiLineString(arr);
        }
        if (MultiPolygon.class.isAssignableFrom(geomType)) {
            MultiPolygon mp = (MultiPolygon) sourceGeom;
            LineString[] arr = new LineString[mp.getNumGeometries()];
            for (int i = 0; i < mp.getNumGeometries(); i++) {
                // The cast relies on every member of a MultiPolygon being a Polygon. Each
                // contributes its exterior ring, and holes are ignored.
                Polygon p = (Polygon) mp.getGeometryN(i);
                arr[i] = gf.createLineString(transformCoordinates(p.getExteriorRing().getCoordinates(),
                        mathTransform));
            }
            return gf.createMultiLineString(arr);
        }
        throw new 
            InstantiationException("GeomUtils.geometryToMultiLineString - Geometry type is unknown!");
    }
    
    /**
     * Builds a polygon, which needs a closed shell. isRing is true only for a line that is both
     * closed and simple, so a self-crossing closed line is also rejected with InstantiationError.
     */
    public static Polygon geometryToPolygon(Geometry sourceGeom, GeometryFactory gf,
            MathTransform mathTransform)
            throws Exception {
        if (sourceGeom == null) {
            throw new 
                NullPointerException("GeomUtils.geometryToPolygon - Input geometry is not set!");
        }
        if (gf == null) {
            gf = new GeometryFactory(new PrecisionModel(), sourceGeom.getSRID());
        }

        Class geomType = sourceGeom.getClass();
        if (Point.class.isAssignableFrom(geomType)) {
            throw new 
                InstantiationError("GeomUtils.geometryToPolygon - Polygon can't be created from point!");
        }
        if (MultiPoint.class.isAssignableFrom(geomType)) {
            MultiPoint mpt = (MultiPoint) sourceGeom;
            if (mpt.getNumPoints() <= 1) {
                throw new 
                    InstantiationError("GeomUtils.geometryToPolygon - Polygon can't be created from point!");
            }
            // Here the ring test runs on the transformed coordinates, with the points taken in
            // stored order as the shell.
            LineString ls = gf.createLineString(transformCoordinates(mpt.getCoordinates(), mathTransform));
            if (!ls.isRing()) {
                throw new 
                    InstantiationError("GeomUtils.geometryToPolygon - Line string is not closed!");
            }
            // Passing null holes gives a polygon without interior rings.
            return gf.createPolygon(gf.createLinearRing(ls.getCoordinates()), null);
        }
        if (LineString.class.isAssignableFrom(geomType)) {
            LineString ls = (LineString) sourceGeom;
            // Unlike the multipoint branch, the ring test runs on the source coordinates before
            // they are transformed.
            if (!ls.isRing()) {
                throw new 
                    InstantiationError("GeomUtils.geometryToPolygon - Line string is not closed!");
            }
            return gf.createPolygon(gf.createLinearRing(transformCoordinates(ls.getCoordinates(), 
                    mathTransform)), null);
        }
        if (MultiLineString.class.isAssignableFrom(geomType)) {
            MultiLineString mls = (MultiLineString) sourceGeom;
            // the first closed line string becomes the polygon shell
            LineString ls = null;
            // Non-ring members are skipped, and any rings after the first one are ignored.
            for (int i = 0; i < mls.getNumGeometries(); i++) {
                LineString ls2 = (LineString) mls.getGeometryN(i);
                if (ls2.isRing()) {
                    ls = ls2;
                    break;
                }
            }
            if (ls == null) {
                throw new 
                    InstantiationError("GeomUtils.geometryToPolygon - Line string is not closed!");
            } else {
                return gf.createPolygon(gf.createLinearRing(transformCoordinates(ls.getCoordinates(), 
                        mathTransform)), null);
            }
        }
        if (Polygon.class.isAssignableFrom(geomType)) {
            Polygon p = (Polygon) sourceGeom;
            // Delegates to copyPolygon so that the holes are kept.
            return copyPolygon(p, gf, mathTransform);
        }
        if (MultiPolygon.class.isAssignableFrom(geomType)) {
            MultiPolygon mp = (MultiPolygon) sourceGeom;
            // Only the first member polygon is converted and the rest are dropped.
            return copyPolygon((Polygon) mp.getGeometryN(0), gf, mathTransform);
        }
        throw new 
            InstantiationException("GeomUtils.geometryToPolygon - Geometry type is unknown!");
    }
    
    /**
     * Builds a multipolygon. Point input fails, and line-based input must contain at least one
     * closed, simple ring. Polygons are copied with their holes.
     */
    public static MultiPolygon geometryToMultiPolygon(Geometry sourceGeom, GeometryFactory gf,
            MathTransform mathTransform)
            throws Exception {
        if (sourceGeom == null) {
            throw new 
                NullPointerException("GeomUtils.geometryToMultiPolygon - Input geometry is not set!");
        }
        if (gf == null) {
            gf = new GeometryFactory(new PrecisionModel(), sourceGeom.getSRID());
        }

        Class geomType = sourceGeom.getClass();
        if (Point.class.isAssignableFrom(geomType)) {
            throw new 
                InstantiationError("GeomUtils.geometryToMultiPolygon - Multi polygon can't be created from point!");
        }
        if (MultiPoint.class.isAssignableFrom(geomType)) {
            MultiPoint mpt = (MultiPoint) sourceGeom;
            if (mpt.getNumPoints() <= 1) {
                throw new 
                    InstantiationError("GeomUtils.geometryToMultiPolygon - Multi polygon can't be created from point!");
            }
            LineString ls = gf.createLineString(transformCoordinates(
                mpt.getCoordinates(), mathTransform));
            if (!ls.isRing()) {
                throw new 
                    InstantiationError("GeomUtils.geometryToMultiPolygon - Line string is not closed!");
            }
            Polygon[] polygons = new Polygon[1];
            polygons[0] = gf.createPolygon(gf.createLinearRing(ls.getCoordinates()), null);
            return gf.createMultiPolygon(polygons);
        }
        if (LineString.class.isAssignableFrom(geomType)) {
            LineString ls = (LineString) sourceGeom;
            if (!ls.isRing()) {
                throw new 
                    InstantiationError("GeomUtils.geometryToMultiPolygon - Line string is not closed!");
            }
            Polygon[] polygons = new Polygon[1];
            polygons[0] = gf.createPolygon(gf.createLinearRing(
                transformCoordinates(ls.getCoordinates(), mathTransform)), null);
            return gf.createMultiPolygon(polygons);
        }
        if (MultiLineString.class.isAssignableFrom(geomType)) {
            MultiLineString mls = (MultiLineString) sourceGeom;
            Vector<LineString> vecls = new Vector<>();
            // Every ring member becomes its own polygon without holes, even a ring lying inside
            // another; for example, three members of which two are rings give two polygons.
            for (int i = 0; i < mls.getNumGeometries(); i++) {
                LineString ls = (LineString) mls.getGeometryN(i);
                if (ls.isRing()) {
                    vecls.addElement(ls);
                }
            }
            // The error is raised only when no member passed the ring test.
            if (vecls.size() <= 0) {
                throw new 
                    InstantiationError("GeomUtils.geometryToMultiPolygon - No rings found!");
            }
            Polygon[] polygons = new Polygon[vecls.size()];
            for (int i = 0; i < vecls.size(); i++) {
                polygons[i] = gf.createPolygon(gf.createLinearRing(
                    transformCoordinates(vecls.get(i).getCoordinates(), mathTransform)), null);
            }
            return gf.createMultiPolygon(polygons);
        }
        if (Polygon.class.isAssignableFrom(geomType)) {
            Polygon p = (Polygon) sourceGeom;
            Polygon[] polygons = new Polygon[1];
            polygons[0] = copyPolygon(p, gf, mathTransform);
            return gf.createMultiPolygon(polygons);
        }
        if (MultiPolygon.class.isAssignableFrom(geomType)) {
            MultiPolygon mp = (MultiPolygon) sourceGeom;
            return copyMultiPolygon(mp, gf, mathTransform);
        }
        throw new 
            InstantiationException("GeomUtils.geometryToMultiPolygon - Geometry type is unknown!");
    }
    
    /**
     * Rebuilds a polygon ring by ring, transforming the shell and then each hole in index order. A
     * null source throws a plain Exception, not NullPointerException.
     */
    public static Polygon copyPolygon(Polygon sourcePolygon, GeometryFactory gf, 
            MathTransform mathTransform) 
            throws Exception {
        if (sourcePolygon == null) {
            throw new Exception("GeomUtils.copyPolygon - Input polygon for coping is not set!");
        }
        if (gf == null) {
            gf = new GeometryFactory(new PrecisionModel(), sourcePolygon.getSRID());
        }

        Coordinate[] coords = transformCoordinates(sourcePolygon.getExteriorRing().getCoordinates(), 
            mathTransform);
        LinearRing shell = gf.createLinearRing(coords);
        // holes stays null when the polygon has none, which createPolygon treats as no interior
        // rings.
        LinearRing[] holes = null;
        int holesN = sourcePolygon.getNumInteriorRing();
        if (holesN > 0) {
            holes = new LinearRing[holesN];
            for (int i = 0; i < holesN; i++) {
                coords = transformCoordinates(sourcePolygon.getInteriorRingN(i).getCoordinates(), 
                        mathTransform);
                holes[i] = gf.createLinearRing(coords);
            }
        }
        return gf.createPolygon(shell, holes);
    }
    
    /**
     * Copies each member through copyPolygon with one shared factory, so all members get the same
     * SRID and precision and keep their order.
     */
    public static MultiPolygon copyMultiPolygon(MultiPolygon source, GeometryFactory gf, 
            MathTransform mathTransform) 
            throws Exception {
        if (source == null) {
            throw new Exception("GeomUtils.copyPolygon - Input polygon for coping is not set!");
        }
        if (gf == null) {
            gf = new GeometryFactory(new PrecisionModel(), source.getSRID());
        }

        Polygon[] polygons = new Polygon[source.getNumGeometries()];
        for (int i = 0; i < source.getNumGeometries(); i++) {
            polygons[i] = copyPolygon((Polygon) source.getGeometryN(i), gf, mathTransform);
        }
        return gf.createMultiPolygon(polygons);
    }
    
    /**
     * Reprojects x and y of each coordinate. Null or empty input throws NullPointerException, so
     * even an empty array is refused. With a null transform the input array itself is returned,
     * not a new one. Otherwise, for example, a transform that doubles both axes maps (1, 2, 5) to
     * (2, 4, 5).
     */
    public static Coordinate[] transformCoordinates(Coordinate[] sourceCoords,
            MathTransform mathTransform)
            throws Exception {

        if (sourceCoords != null && sourceCoords.length > 0) {
            if (mathTransform == null) {
                return sourceCoords;
            }
            // The result has the same length and order, so index i always matches source index i.
            Coordinate[] result = new Coordinate[sourceCoords.length];

            // only x and y are transformed, z is carried over unchanged
            for (int i = 0; i < sourceCoords.length; i++) {
                DirectPosition dp = mathTransform.transform(
                        new DirectPosition2D(sourceCoords[i].x, sourceCoords[i].y), null);
                // Passing null as the target lets the transform allocate a new position for each
                // point.
                result[i] = new Coordinate(dp.getOrdinate(0), dp.getOrdinate(1), sourceCoords[i].z);
            }

            return result;

        } else {
            throw new 
                NullPointerException("GeomUtils.transformCoordinates - Input coordinates for transformation are not set!");
        }
    }
        
    /**
     * Single-coordinate form of transformCoordinates with the same rules. A null transform returns
     * the same Coordinate object, and z is carried over unchanged.
     */
    public static Coordinate transformCoordinate(Coordinate sourceCoord,
            MathTransform mathTransform)
            throws Exception {
        if (sourceCoord == null) {
            throw new 
                NullPointerException("GeomUtils.transformCoordinate - Input coordinate for transformation is not set!");
        }
        if (mathTransform == null) {
            return sourceCoord;
        }
        DirectPosition dp = mathTransform.transform(new DirectPosition2D(sourceCoord.x, 
            sourceCoord.y), null);
        return new Coordinate(dp.getOrdinate(0), dp.getOrdinate(1), sourceCoord.z);
    }

    /**
     * Converts to the requested target class with no reprojection, using a factory that carries
     * the source SRID. Returns null if the target class is not one of the six, if the source is
     * null (its getSRID call throws inside the try) or if the conversion fails; failures are
     * printed to standard error.
     */
    public static Geometry rebuildGeometry(Class geomType, Geometry sourceGeometry) {
        try {
            GeometryFactory gf = new GeometryFactory(new PrecisionModel(), sourceGeometry.getSRID());
            if (Point.class.isAssignableFrom(geomType)) {
                return geometryToPoint(sourceGeometry, gf, null);
            }
            if (MultiPoint.class.isAssignableFrom(geomType)) {
                return geometryToMultiPoint(sourceGeometry, gf, null);
            }
            if (LineString.class.isAssignableFrom(geomType)) {
                return geometryToLineString(sourceGeometry, gf, null);
            }
            if (MultiLineString.class.isAssignableFrom(geomType)) {
                return geometryToMultiLineString(sourceGeometry, gf, null);
            }
            if (Polygon.class.isAssignableFrom(geomType)) {
                return geometryToPolygon(sourceGeometry, gf, null);
            }
            if (MultiPolygon.class.isAssignableFrom(geomType)) {
                return geometryToMultiPolygon(sourceGeometry, gf, null);
            }
            return null;
        } catch (Exception | InstantiationError ex) {
            // The InstantiationError thrown for impossible conversions, e.g. from a point, is an
            // Error and so is named here beside Exception.
            System.err.println("GeomUtils.rebuildGeometry - " + ex.toString());
            return null;
        }
    }
    
    /**
     * Turns each envelope into an axis-aligned rectangle polygon under the given SRID. For
     * example, x from 0 to 2 and y from 0 to 1 gives the ring (0,0), (0,1), (2,1), (2,0), (0,0). A
     * null or empty vector returns null.
     */
    public static MultiPolygon convertRectsToMultiPolygon(Vector<Envelope> rects, int srid) {
        if (rects == null || rects.size() <= 0) {
            return null;
        }
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), srid);
        Polygon[] polygons = new Polygon[rects.size()];
        for (int i = 0; i < rects.size(); i++) {
            Envelope rect = rects.get(i);
            if (rect != null) {
                Coordinate[] coords = new Coordinate[5];
                coords[0] = new Coordinate(rect.getMinX(), rect.getMinY());
                coords[1] = new Coordinate(rect.getMinX(), rect.getMaxY());
                coords[2] = new Coordinate(rect.getMaxX(), rect.getMaxY());
                coords[3] = new Coordinate(rect.getMaxX(), rect.getMinY());
                // The fifth point repeats the first because a LinearRing must be closed.
                coords[4] = new Coordinate(rect.getMinX(), rect.getMinY());
                LinearRing lr = gf.createLinearRing(coords);
                polygons[i] = gf.createPolygon(lr, null);
            }
        }
        if (polygons.length <= 0) {
            return null;
        }
        return gf.createMultiPolygon(polygons);
    }
    
    /**
     * Converts a JTS envelope to a GeoTools Envelope2D tagged with the given CRS. A null envelope,
     * or one with no extent, gives null.
     */
    public static org.geotools.geometry.Envelope2D envelopeToEnvelope2D(Envelope srcEnv, 
            CoordinateReferenceSystem crs) {
        if (srcEnv == null || srcEnv.isNull()) {
            return null;
        }
        org.geotools.geometry.Envelope2D destEnv = new org.geotools.geometry.Envelope2D();
        destEnv.setCoordinateReferenceSystem(crs);
        // setRect takes an origin plus a width and height; for example, x from 1 to 4 and y from 2
        // to 6 gives (1, 2, 3, 4).
        destEnv.setRect(srcEnv.getMinX(), srcEnv.getMinY(), srcEnv.getWidth(), srcEnv.getHeight());
        return destEnv;
    }
    
    /**
     * Returns the bounding box of all envelopes in the vector as one Envelope2D with the given
     * CRS. For example, [0,2]x[0,1] and [1,5]x[-1,3] give origin (0,-1), width 5 and height 4.
     */
    public static org.geotools.geometry.Envelope2D envelopeToEnvelope2D(Vector<Envelope> srcEnv, 
            CoordinateReferenceSystem crs) {
        if (srcEnv == null || srcEnv.size() <= 0) {
            return null;
        }
        // Starting at the infinities lets the first envelope with extent set all four bounds.
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        // Each entry is expected to be non-null; a null envelope, which has no extent, is
        // skipped.
        for (Envelope env : srcEnv) {
            if (env.isNull()) {
                continue;
            }
            if (minX > env.getMinX()) {
                minX = env.getMinX();
            }
            if (maxX < env.getMaxX()) {
                maxX = env.getMaxX();
            }
            if (minY > env.getMinY()) {
                minY = env.getMinY();
            }
            if (maxY < env.getMaxY()) {
                maxY = env.getMaxY();
            }
        }
        org.geotools.geometry.Envelope2D destEnv = new org.geotools.geometry.Envelope2D();
        destEnv.setCoordinateReferenceSystem(crs);
        destEnv.setRect(minX, minY, maxX - minX, maxY - minY);
        return destEnv;
    }
    
    /**
     * Translates a geometry by dx and dy into a new geometry with the source SRID. Returns null
     * for a null input or a class outside the six, and the input object itself when both offsets
     * are zero.
     */
    public static Geometry moveGeometry(Geometry geom, double dx, double dy) {
        if (geom == null) {
            return null;
        }
        if (dx == 0 && dy == 0) {
            return geom;
        }
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), geom.getSRID());
        Class geomType = geom.getClass();
        if (Point.class.isAssignableFrom(geomType)) {
            Coordinate coord = ((Point) geom).getCoordinate();
            // Only x and y are shifted; the new Coordinate has no z value.
            return gf.createPoint(new Coordinate(coord.x + dx, coord.y + dy));
        }
        if (MultiPoint.class.isAssignableFrom(geomType)) {
            // Each array entry is replaced by a new Coordinate, so z is not kept.
            Coordinate[] coords = ((MultiPoint) geom).getCoordinates();
            for (int i = 0; i < coords.length; i++) {
                coords[i] = new Coordinate(coords[i].x + dx, coords[i].y + dy);
            }
            return gf.createMultiPoint(coords);
        }
        if (LineString.class.isAssignableFrom(geomType)) {
            return moveLineString((LineString) geom, dx, dy, gf);
        }
        if (MultiLineString.class.isAssignableFrom(geomType)) {
            // Every member line is moved with the shared factory, keeping count and order.
            int sz = geom.getNumGeometries();
            LineString[] lineStrings = new LineString[sz];
            for (int i = 0; i < sz; i++) {
                lineStrings[i] = moveLineString((LineString) geom.getGeometryN(i), dx, dy, gf);
            }
            return gf.createMultiLineString(lineStrings);
        }
        if (Polygon.class.isAssignableFrom(geomType)) {
            return movePolygon((Polygon) geom, dx, dy, gf);
        }
        if (MultiPolygon.class.isAssignableFrom(geomType)) {
            int sz = geom.getNumGeometries();
            Polygon[] polygons = new Polygon[sz];
            for (int i = 0; i < sz; i++) {
                polygons[i] = movePolygon((Polygon) geom.getGeometryN(i), dx, dy, gf);
            }
            return gf.createMultiPolygon(polygons);
        }
        return null;
    }
        
    /**
     * Returns null for a null line and the same line for a zero offset; otherwise it builds a new
     * line, using a factory with the line's SRID when none is given.
     */
    public static LineString moveLineString(LineString ls, double dx, double dy, GeometryFactory gf) {
        if (ls == null) {
            return null;
        }
        if (dx == 0 && dy == 0) {
            return ls;
        }
        if (gf == null) {
            gf = new GeometryFactory(new PrecisionModel(), ls.getSRID());
        }
        // Each element of a copy of the line's own array is replaced by a new Coordinate, so the
        // source line is left as it was, and only x and y are shifted, so z is dropped in the
        // moved line.
        Coordinate[] coords = ls.getCoordinates().clone();
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new Coordinate(coords[i].x + dx, coords[i].y + dy);
        }
        return gf.createLineString(coords);
    }
    
    /**
     * Moves the shell and each hole through moveLineString, then rebuilds rings from the moved
     * coordinates. The holes array has length zero when there are none. A zero offset returns the
     * same polygon.
     */
    public static Polygon movePolygon(Polygon pl, double dx, double dy, GeometryFactory gf) {
        if (pl == null) {
            return null;
        }
        if (dx == 0 && dy == 0) {
            return pl;
        }
        if (gf == null) {
            gf = new GeometryFactory(new PrecisionModel(), pl.getSRID());
        }
        LineString ls = moveLineString(pl.getExteriorRing(), dx, dy, gf);
        LinearRing shell = gf.createLinearRing(ls.getCoordinates());
        int sz = pl.getNumInteriorRing();
        LinearRing[] holes = new LinearRing[sz];
        for (int i = 0; i < sz; i++) {
            ls = moveLineString(pl.getInteriorRingN(i), dx, dy, gf);
            holes[i] = gf.createLinearRing(ls.getCoordinates());
        }
        return gf.createPolygon(shell, holes);
    }
    
    /**
     * Wraps a geometry as one screen-space shape, returned as a one-element vector, or null when
     * either argument is null. Points are buffered by the map width of 5 pixels and lines by 3
     * pixels. For example, if pixel x 0 maps to 100 and pixel x 5 maps to 110, the buffer distance
     * is 10 map units.
     */
    public static Vector<Shape> mapGeometryToScreenShape(Geometry geom, 
            CoordTransformer coordTransformer) {
        if (geom == null || coordTransformer == null) {
            return null;
        }
        Geometry geomToTransform = null;
        Class geomType = geom.getClass();
        Vector<Shape> vec = new Vector<>();
        // points and lines are buffered by a few screen pixels so they get a visible area
        if (Point.class.isAssignableFrom(geomType) || MultiPoint.class.isAssignableFrom(geomType)) {
            Point2D ptx1 = coordTransformer.screenToMap_Point(new java.awt.Point(0, 0));
            Point2D ptx2 = coordTransformer.screenToMap_Point(new java.awt.Point(5, 5));
            // The second argument of buffer is the number of segments per quarter circle used to
            // round the buffer.
            geomToTransform = geom.buffer(ptx2.getX() - ptx1.getX(), 5);
        } else if (LineString.class.isAssignableFrom(geomType) 
                || MultiLineString.class.isAssignableFrom(geomType)) {
            Point2D ptx1 = coordTransformer.screenToMap_Point(new java.awt.Point(0, 0));
            Point2D ptx2 = coordTransformer.screenToMap_Point(new java.awt.Point(3, 3));
            geomToTransform = geom.buffer(ptx2.getX() - ptx1.getX(), 3);
        } else {
            // Polygon types and any other class are passed through unbuffered.
            geomToTransform = geom;
        }
        if (geomToTransform != null) {
            AffineTransform affineTransform = coordTransformer.getWorldToScreenTransform();
            // The world-to-screen transform is applied as the shape is iterated, and the false
            // flag turns off generalization, so every vertex is kept.
            LiteShape liteShape = new LiteShape(geomToTransform, affineTransform, false);
            vec.addElement(liteShape);
        }
        // The vector is empty only when no geometry was set to transform.
        if (vec.size() <= 0) {
            return null;
        } else {
            return vec;
        }
    }
}
