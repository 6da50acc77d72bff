/*
 * Static GeoTools/JTS helpers that sort map layers into vector (point, line, polygon) or raster
 * kinds and resolve CRS EPSG codes and CRS compatibility. They also read raster cell values and
 * value ranges, gather vector attribute values into nested maps, build id and intersection
 * filters, and compute bounds, area and length. getMapLayerType is the shared classifier; for
 * coverage layers it goes through getGridCoverageReader, and getMapLayerID and the attribute and
 * raster readers reuse both. The class keeps no state beyond constants. Many methods catch
 * exceptions, print them and return null, -1 or a partial result, so callers must check what comes
 * back.
 */
package com.talvalor.gislib2.utils;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.ViewType;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.Envelope2D;
import org.geotools.map.MapLayer;
import org.geotools.referencing.CRS;
import org.geotools.referencing.NamedIdentifier;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.coverage.grid.GridEnvelope;
import org.opengis.feature.Feature;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.PropertyDescriptor;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.identity.FeatureId;
import org.opengis.filter.spatial.BinarySpatialOperator;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GisUtils {

    /**
     * Layer kind codes returned by getMapLayerType; only codes 1 to 3 map back to a geometry class
     * in getMapLayerFeatureClass, and codes 4 and 5 are produced only for coverage layers with a
     * recognised format name.
     */
    public static final int    LTYPE_UNKNOWN      = 0;
    public static final int    LTYPE_POINTS       = 1;
    public static final int    LTYPE_LINES        = 2;
    public static final int    LTYPE_POLYGONS     = 3;
    public static final int    LTYPE_RASTER_WIMAGE= 4;
    public static final int    LTYPE_RASTER_GRID  = 5;

    /**
     * Attribute type codes produced by getAttributeType and mapped back by getAttributeClass;
     * their range 10 to 16 does not overlap the layer codes, and DOUBLE is also written as the
     * type field of raster value keys.
     */
    public static final int    UNKNOWN            = 10;
    public static final int    INTEGER            = 11;
    public static final int    LONG               = 12;
    public static final int    DOUBLE             = 13;
    public static final int    STRING             = 14;
    public static final int    BOOLEAN            = 15;
    public static final int    DATE               = 16;

    /**
     * Returns -1 when the CRS is null or no numeric EPSG code can be found; identifiers are tried
     * first and the EPSG database lookup only as a fallback.
     */
    public static int getCrsEpsgCode(CoordinateReferenceSystem crs) {
        // The -1 sentinel means no code found yet and is what triggers the database lookup below.
        int srid = -1;
        if (crs == null)
            return srid;
        try {
            Set ident = crs.getIdentifiers();
            if (ident == null || ident.isEmpty()) {
                // The reference comparison only matches the WGS84 singleton itself; any other CRS
                // without identifiers keeps -1 and goes to the lookup.
                if (crs == DefaultGeographicCRS.WGS84)
                    srid = 4326;
            }
            else {
                // Only the first identifier is used, so a CRS identified as 4326 yields 4326; if
                // that code does not parse as an integer, srid is reset to -1 so the lookup below
                // still runs.
                String code = ((NamedIdentifier)ident.toArray()[0]).getCode();
                try {
                    srid = Integer.parseInt(code);
                }
                catch (Exception ex) {
                    srid = -1;
                }
            }
            if (srid < 0) {
                // try to find in built-in database
                Integer code = CRS.lookupEpsgCode(crs, true);
                if (code != null)
                    srid = code.intValue();
            }
        }
        catch (Exception ex) {
            // If the cast or the lookup throws, the error is printed and whatever srid held at
            // that moment is returned.
            System.err.println("GisUtils.getCrsEpsgCode - "+ex.toString());
        }
        return srid;
    }

    /**
     * Two null CRSs are compatible; a single null one is compatible only with a CRS that
     * isLocalCRS treats as local. Otherwise the check tries metadata-insensitive equality first
     * and then a case-insensitive WKT comparison.
     */
    public static boolean checkCrsCompatibility(
        CoordinateReferenceSystem crs1, CoordinateReferenceSystem crs2) {
        if (crs1 == null && crs2 == null)
            return true;
        if (crs1 == null)
            return isLocalCRS(crs2);
        if (crs2 == null)
            return isLocalCRS(crs1);
        if (CRS.equalsIgnoreMetadata(crs1, crs2))
            return true;
        String wkt1 = crs1.toWKT();
        String wkt2 = crs2.toWKT();
        if (wkt1.equalsIgnoreCase(wkt2))
            return true;
        return false;
    }

    /**
     * A CRS counts as local when it is null, when its class or its coordinate system's class has a
     * simple name beginning with "abstract", when it has no coordinate system, or when
     * CRS.getEllipsoid finds no ellipsoid for it.
     */
    public static boolean isLocalCRS(CoordinateReferenceSystem crs) {
        if (crs == null)
            return true;
        String className = crs.getClass().getSimpleName().toLowerCase();
        // String.matches must match the whole lower-cased name, so "abstract.*" works as a prefix
        // test.
        if (className.matches("abstract.*"))
            return true;
        if (crs.getCoordinateSystem() == null)
            return true;
        className = crs.getCoordinateSystem().getClass().getSimpleName().toLowerCase();
        if (className.matches("abstract.*"))
            return true;
        if (CRS.getEllipsoid(crs) == null)
            return true;
        return false;
    }

    /**
     * Always gives the multi-geometry class for a vector kind, so new point, line or polygon
     * layers can hold several parts per feature; raster and unknown codes give null.
     */
    public static Class getMapLayerFeatureClass(int type) {
        switch (type) {
        case LTYPE_POINTS:
            return MultiPoint.class;
        case LTYPE_LINES:
            return MultiLineString.class;
        case LTYPE_POLYGONS:
            return MultiPolygon.class;
        default:
            return null;
        }
    }

    /**
     * Coverage layers appear as a feature source whose schema is named "GridCoverage", and their
     * format name picks the raster kind. A coverage in any other format falls through to the
     * geometry test below.
     */
    public static int getMapLayerType(MapLayer mapLayer) {
        if (mapLayer == null)
            return LTYPE_UNKNOWN;
        // The cast expects a simple feature schema; a null layer is answered before this line, but
        // a null feature source is not.
        SimpleFeatureType ftype = (SimpleFeatureType) mapLayer.getFeatureSource().getSchema();
        if (ftype.getName().getLocalPart().equalsIgnoreCase("GridCoverage")) {
            // If the reader cannot be obtained it comes back null, and the next line's
            // NullPointerException propagates to the caller.
            AbstractGridCoverage2DReader reader = GisUtils.getGridCoverageReader(mapLayer);
            String formatName = reader.getFormat().getName();
            if (formatName.equalsIgnoreCase("ArcGrid") ||
                formatName.equalsIgnoreCase("grass"))
                return LTYPE_RASTER_GRID;
            else
                if (formatName.equalsIgnoreCase("WorldImage") ||
                    formatName.equalsIgnoreCase("GeoTiff"))
                    return LTYPE_RASTER_WIMAGE;
        }
        // Single and multi bindings give the same code, so a MultiLineString binding yields
        // LTYPE_LINES; a generic Geometry binding matches none of these tests and yields
        // LTYPE_UNKNOWN.
        Class geomType  = ftype.getGeometryDescriptor().getType().getBinding();
        if (Point.class.isAssignableFrom(geomType) || MultiPoint.class.isAssignableFrom(geomType))
            return LTYPE_POINTS;
        if (LineString.class.isAssignableFrom(geomType) ||
            MultiLineString.class.isAssignableFrom(geomType))
            return LTYPE_LINES;
        if (Polygon.class.isAssignableFrom(geomType) ||
            MultiPolygon.class.isAssignableFrom(geomType))
            return LTYPE_POLYGONS;
        return LTYPE_UNKNOWN;
    }

    /**
     * Vector layers are identified by their schema type name and rasters by the file name of the
     * reader's source. A null layer or any exception yields null.
     */
    public static String getMapLayerID(MapLayer mapLayer) {
        try {
            int layerType = GisUtils.getMapLayerType(mapLayer);
            switch (layerType) {
            case GisUtils.LTYPE_POINTS:
            case GisUtils.LTYPE_LINES:
            case GisUtils.LTYPE_POLYGONS: {
                return mapLayer.getFeatureSource().getSchema().getName().getLocalPart();
            }
            case GisUtils.LTYPE_RASTER_WIMAGE:
            case GisUtils.LTYPE_RASTER_GRID: {
                AbstractGridCoverage2DReader reader = GisUtils.getGridCoverageReader(mapLayer);
                return Utils.getFileName(reader.getSource().toString());
            }
            default:
                return null;
            }
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Treats the first feature of the layer as the coverage wrapper whose "grid" property holds
     * the reader. An empty collection, a missing property or a failed cast is printed and gives
     * null.
     */
    public static AbstractGridCoverage2DReader getGridCoverageReader(MapLayer mapLayer) {
        try {
            FeatureCollection fc = (FeatureCollection) mapLayer.getFeatureSource().getFeatures();
            FeatureIterator fitr = fc.features();
            Feature feature = fitr.next();
            AbstractGridCoverage2DReader reader = (AbstractGridCoverage2DReader)feature.getProperty("grid").getValue();
            fitr.close();
            return reader;
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getGridCoverageReader - "+ex.toString());
            return null;
        }
    }

    /**
     * Unlike most helpers here this one throws when no reader is available. It reads the coverage
     * with default parameters and takes the GEOPHYSICS view, and returns NaN when the coverage has
     * no GC_NODATA property.
     */
    public static double getNoDataValue(MapLayer mapLayer) throws Exception {
        AbstractGridCoverage2DReader reader = GisUtils.getGridCoverageReader(mapLayer);
        if (reader == null)
            throw new Exception("GisUtils.getNoDataValue - Unable to get reader for grid coverage!");
        GridCoverage2D coverage = reader.read(null).view(ViewType.GEOPHYSICS);
        double noData = Double.NaN;
        if (coverage.getProperties().containsKey("GC_NODATA"))
            noData = ((Double)coverage.getProperty("GC_NODATA")).doubleValue();
        return noData;
    }

    /**
     * Converts the world-space selection to a cell range, clips it to the coverage grid, and
     * returns one entry per column. Each entry is keyed
     * "layerId;layerType;layerTitle;col;13;nodata" and maps the row number as a string to the cell
     * value in the chosen band. Any failure, including a band index beyond the sample array, is
     * printed and gives null.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Object>> getRasterValues(
        MapLayer mapLayer, Envelope2D selArea, int dimension) {
        try {
            double nodv = GisUtils.getNoDataValue(mapLayer);
            AbstractGridCoverage2DReader reader = GisUtils.getGridCoverageReader(mapLayer);
            // Values are evaluated on the coverage as read, not on the GEOPHYSICS view used for
            // the no-data value.
            GridCoverage2D gc = reader.read(null);
            GridEnvelope2D gridCoords = gc.getGridGeometry().worldToGrid(selArea);
            GridEnvelope gridEnv = gc.getGridGeometry().getGridRange();
            String layerId = Utils.getFileName(reader.getSource().toString());
            int layerType = GisUtils.getMapLayerType(mapLayer);
            String layerTitle = mapLayer.getTitle();
            // A null or blank title is replaced by the layer id so the key never has an empty
            // title field.
            if (layerTitle == null || layerTitle.trim().length() <= 0)
                layerTitle = layerId;
            LinkedHashMap<String, LinkedHashMap<String, Object>> result = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
            // The four clamps keep the loops inside the grid: selection columns -2..3 on a grid of
            // columns 0..9 become columns 0..3, giving four entries.
            int startCol = gridCoords.getLow(0);
            if (startCol < gridEnv.getLow(0))
                startCol = gridEnv.getLow(0);
            int startRow = gridCoords.getLow(1);
            if (startRow < gridEnv.getLow(1))
                startRow = gridEnv.getLow(1);
            int endCol = gridCoords.getHigh(0);
            if (endCol > gridEnv.getHigh(0))
                endCol = gridEnv.getHigh(0);
            int endRow = gridCoords.getHigh(1);
            if (endRow > gridEnv.getHigh(1))
                endRow = gridEnv.getHigh(1);
            // Both bounds are inclusive; a selection lying entirely outside the grid leaves start
            // past end, no entry is made, and null is returned.
            for (int col=startCol; col<=endCol; col++) {
                LinkedHashMap<String, Object> column = new LinkedHashMap<String, Object> ();
                for (int row=startRow; row<=endRow; row++) {
                    double value = gc.evaluate(new GridCoordinates2D(col, row), (double[])null)[dimension];
                    column.put(""+row, value);
                }
                // The no-data value is appended as its string form, so a coverage without
                // GC_NODATA puts "NaN" in the last key field.
                result.put(layerId+";"+layerType+";"+layerTitle+";"+col+";"+GisUtils.DOUBLE+";"+nodv, column);
            }
            if (result.size() > 0)
                return result;
            else
                return null;
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getRasterValues - "+ex.toString());
            return null;
        }
    }

    /**
     * Scans every cell of the GEOPHYSICS view for the given band and returns {min, max}. It gives
     * null when no cell is valid or when min is not below max, so a raster whose valid cells all
     * hold 5.0 yields null.
     */
    public static double[] getRasterMinMaxValues(MapLayer mapLayer, int dimension) throws Exception {
        AbstractGridCoverage2DReader reader = GisUtils.getGridCoverageReader(mapLayer);
        if (reader == null)
            throw new Exception("GisUtils.getRasterMinMaxValues - Unable to get reader for grid coverage!");
        GridCoverage2D coverage = reader.read(null).view(ViewType.GEOPHYSICS);
        int minX = coverage.getGridGeometry().getGridRange().getLow(0);
        int minY = coverage.getGridGeometry().getGridRange().getLow(1);
        int maxX = coverage.getGridGeometry().getGridRange().getHigh(0);
        int maxY = coverage.getGridGeometry().getGridRange().getHigh(1);
        double noData = Double.NaN;
        if (coverage.getProperties().containsKey("GC_NODATA"))
            noData = ((Double)coverage.getProperty("GC_NODATA")).doubleValue();
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        // grid range high values are inclusive
        for (int i=minX; i<=maxX; i++) {
            for (int j=minY; j<=maxY; j++) {
                double value = coverage.evaluate(new GridCoordinates2D(i,j), (double[])null)[dimension];
                // With GC_NODATA set to -9999, cells holding -9999 are skipped. With no property,
                // noData is NaN and this test passes for every cell, but NaN cells still drop out
                // because every comparison with NaN is false.
                if (value != noData) {
                    if (min > value)
                        min = value;
                    if (max < value)
                        max = value;
                }
            }
        }
        if (min == Double.POSITIVE_INFINITY || max == Double.NEGATIVE_INFINITY)
            return null;
        if (min >= max)
            return null;
        double res[] = new double[2];
        res[0] = min;
        res[1] = max;
        return res;
    }

    /**
     * Tests whether attrType is the same as or a supertype of each wrapper, in the order listed,
     * so Number or Object bindings yield INTEGER and a Float binding yields UNKNOWN.
     */
    public static int getAttributeType(Class attrType) {
        if (attrType == null)
            return UNKNOWN;
        if (attrType.isAssignableFrom(Integer.class))
            return INTEGER;
        if (attrType.isAssignableFrom(Long.class))
            return LONG;
        if (attrType.isAssignableFrom(Double.class))
            return DOUBLE;
        if (attrType.isAssignableFrom(String.class))
            return STRING;
        if (attrType.isAssignableFrom(Boolean.class))
            return BOOLEAN;
        if (attrType.isAssignableFrom(Date.class))
            return DATE;
        return UNKNOWN;
    }

    /**
     * Reverses getAttributeClass for the exact classes; any code outside 11 to 16 gives null.
     */
    public static Class getAttributeClass(int type) {
        switch (type) {
        case INTEGER:
            return Integer.class;
        case LONG:
            return Long.class;
        case DOUBLE:
            return Double.class;
        case STRING:
            return String.class;
        case BOOLEAN:
            return Boolean.class;
        case DATE:
            return Date.class;
        default:
            return null;
        }
    }

    /**
     * Returns {attribute name, Integer type code} for the first descriptor in schema order bound
     * to a Float, Double, Long or Integer type, or null when none matches. Float and Double both
     * report DOUBLE.
     */
    public static Object [] getFirstNumericAttr(MapLayer mapLayer) {
        try {
            Object [] arr = new Object[2];
            PropertyDescriptor pdc;
            String attrName;
            Class ptype;
            Collection<PropertyDescriptor> vecPropertyDC =
            mapLayer.getFeatureSource().getSchema().getDescriptors();
            for (Iterator iterator = vecPropertyDC.iterator(); iterator.hasNext(); ) {
                pdc = (PropertyDescriptor)iterator.next();
                attrName = pdc.getName().toString();
                ptype = pdc.getType().getBinding();
                if (Float.class.isAssignableFrom(ptype)) {
                    arr[0] = attrName;
                    arr[1] = new Integer(DOUBLE);
                    return arr;
                }
                if (Double.class.isAssignableFrom(ptype)) {
                    arr[0] = attrName;
                    arr[1] = new Integer(DOUBLE);
                    return arr;
                }
                if (Long.class.isAssignableFrom(ptype)) {
                    arr[0] = attrName;
                    arr[1] = new Integer(LONG);
                    return arr;
                }
                if (Integer.class.isAssignableFrom(ptype)) {
                    arr[0] = attrName;
                    arr[1] = new Integer(INTEGER);
                    return arr;
                }
            }
            return null;
        }
        catch (Exception ex) {
            // Unlike its neighbours, this helper prints its error to standard output.
            System.out.println("GisUtils.getFirstNumericAttr - "+ex.toString());
            return null;
        }
    }

    /**
     * Collects one value per feature in iteration order, into an array sized from the collection's
     * reported size. On any exception it prints the error and returns null, and the finally block
     * always closes the iterator.
     */
    public static Object [] getAttributeValues(MapLayer mapLayer, String attrName) {
        FeatureIterator fitr = null;
        try {
            FeatureCollection fc = (FeatureCollection) mapLayer.getFeatureSource().getFeatures();
            Object [] arr = new Object[fc.size()];
            Feature f;
            Object value;
            int i=0;
            fitr = fc.features();
            while (fitr.hasNext()) {
                f = fitr.next();
                value = f.getProperty(attrName).getValue();
                arr[i] = value;
                i++;
            }
            return arr;
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getAtrributeValues - "+ex.toString());
            return null;
        }
        finally {
            if (fitr != null)
                fitr.close();
        }
    }

    /**
     * Counts each distinct non-null value in first-seen order, so the values A, B, A, null give
     * {A=2, B=1}. Values are grouped by their equals and hashCode.
     */
    public static LinkedHashMap<Object, Integer> getDistinctAttributeValues(
        MapLayer mapLayer, String attrName) {
        FeatureIterator fitr = null;
        try {
            FeatureCollection fc = (FeatureCollection) mapLayer.getFeatureSource().getFeatures();
            LinkedHashMap<Object, Integer> map = new LinkedHashMap<Object, Integer>();
            Feature f;
            Object value;
            Integer num;
            fitr = fc.features();
            while (fitr.hasNext()) {
                f = fitr.next();
                value = f.getProperty(attrName).getValue();
                if (value == null)
                    continue;
                num = map.get(value);
                if (num == null)
                    num = new Integer(0);
                num = num+1;
                map.put(value, num);
            }
            return map;
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getDistinctAtrributeValues - "+ex.toString());
            return null;
        }
        finally {
            if (fitr != null)
                fitr.close();
        }
    }

    /**
     * Derives the layer id, type and title and delegates to the collection overload. A null title
     * is replaced by the id, but a blank title is kept.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Object>> getVectorFeatureAttrs(
        MapLayer mapLayer) {
        if (mapLayer == null)
            return null;
        String layerID = GisUtils.getMapLayerID(mapLayer);
        int layerType = GisUtils.getMapLayerType(mapLayer);
        String layerTitle = mapLayer.getTitle();
        if (layerTitle == null)
            layerTitle = new String(layerID);
        try {
            FeatureCollection fc = (FeatureCollection) mapLayer.getFeatureSource().getFeatures();
            return getVectorFeatureAttrs(layerID, layerType, layerTitle, fc);
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getVectorFeatureAttrs - "+ex.toString());
            return null;
        }
    }

    /**
     * Same as the overload above but limited to the given feature ids, using the same id filter
     * createIdsFilter builds. The title is not defaulted here, so a null title shows as "null" in
     * the keys.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Object>> getVectorFeatureAttrs(
        MapLayer mapLayer, Vector<String> vecFids) {
        String layerId = GisUtils.getMapLayerID(mapLayer);
        int layerType = GisUtils.getMapLayerType(mapLayer);
        String layerTitle = mapLayer.getTitle();
        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2( null );
        HashSet<FeatureId> mapFids = new HashSet<FeatureId>();
        for (String fid : vecFids) {
            mapFids.add(ff.featureId(fid));
        }
        Filter filter = ff.id(mapFids);
        FeatureCollection features = null;
        try {
            features = (FeatureCollection) mapLayer.getFeatureSource().getFeatures(filter);
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getVectorFeatureAttrs - "+ex.toString());
            return null;
        }
        return getVectorFeatureAttrs(layerId, layerType, layerTitle, features);
    }

    /**
     * Builds a map from "layerId;layerType;layerTitle;attrName;attrTypeCode" to an inner map of
     * feature id to value, leaving out the geometry attribute. For a string attribute NAME in line
     * layer "roads" titled "Roads", the key is "roads;2;Roads;NAME;14". It returns null for a null
     * or empty collection, a coverage schema, or when nothing was collected.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, Object>> getVectorFeatureAttrs(
        String layerId, int layerType, String layerTitle, FeatureCollection features) {
        if ((features == null) || features.isEmpty())
            return null;
        SimpleFeatureType ftype = (SimpleFeatureType) features.getSchema();
        if (ftype.getName().getLocalPart().equalsIgnoreCase("GridCoverage"))
            return null;
        LinkedHashMap<String, LinkedHashMap<String, Object>> mapAttrs = new LinkedHashMap<String, LinkedHashMap<String, Object>>();
        FeatureIterator itrFeatures = null;
        try {
            Class geomType = ftype.getGeometryDescriptor().getType().getBinding();
            List<AttributeDescriptor> attrDescrList = ftype.getAttributeDescriptors();
            Vector<String> vecAttrName = new Vector<String>();
            Vector<Integer> vecAttrType = new Vector<Integer>();
            AttributeDescriptor attrDescr;
            String attrName, key;
            for (int i=0; i<attrDescrList.size(); i++) {
                attrDescr = attrDescrList.get(i);
                // An attribute is skipped when its binding is the geometry binding or a supertype
                // of it, which drops the geometry column and also any attribute bound to Object.
                if (!attrDescr.getType().getBinding().isAssignableFrom(geomType)) {
                    vecAttrName.addElement(attrDescr.getLocalName());
                    vecAttrType.addElement(new Integer(GisUtils.getAttributeType(attrDescr.getType().getBinding())));
                }
            }
            itrFeatures = features.features();
            while (itrFeatures.hasNext()) {
                Feature feature = itrFeatures.next();
                String fid = feature.getIdentifier().getID();
                for (int i=0; i<vecAttrName.size(); i++) {
                    attrName = vecAttrName.get(i);
                    // The key depends only on the attribute, so every feature adds its id and
                    // value to the same inner map, in iteration order.
                    key = layerId+";"+layerType+";"+layerTitle+";"+attrName+";"+
                          vecAttrType.get(i).intValue();
                    Object attrValue = feature.getProperty(attrName).getValue();
                    LinkedHashMap<String, Object> mapFvals = mapAttrs.get(key);
                    if (mapFvals == null)
                        mapFvals = new LinkedHashMap<String, Object>();
                    mapFvals.put(fid, attrValue);
                    // Putting an existing key again does not change its place in a LinkedHashMap,
                    // so outer keys keep the schema's attribute order.
                    mapAttrs.put(key, mapFvals);
                }
            }
        }
        catch (Exception ex) {
            // The error is only printed, so entries collected before a failure are still returned.
            System.err.println("GisUtils.getVectorFeatureAttrs - "+ex.toString());
        }
        finally {
            if (itrFeatures != null)
                itrFeatures.close();
        }
        if (mapAttrs.size() <= 0)
            return null;
        return mapAttrs;
    }

    /**
     * Sums the area of every default geometry when area is true, or otherwise its length, which
     * for polygons is the perimeter. Values are planar, in the units of the data's CRS. An empty
     * collection gives 0, and a failure part way through returns the partial sum.
     */
    public static double computeGeomAreaPerimeterLength(FeatureCollection features, boolean area) {
        double result = 0;
        FeatureIterator fitr = null;
        try {
            Feature f;
            Geometry geom;
            fitr = features.features();
            while (fitr.hasNext()) {
                f = fitr.next();
                geom = (Geometry) f.getDefaultGeometryProperty().getValue();
                if (area)
                    result += geom.getArea();
                else
                    result += geom.getLength();
            }
        }
        catch (Exception ex) {
            System.err.println("GisUtils.computeGeomAreaPerimeterLength - "+ex.toString());
        }
        finally {
            if (fitr != null)
                fitr.close();
        }
        return result;
    }

    /**
     * Duplicate ids collapse in the set, so the filter holds each id once.
     */
    public static Filter createIdsFilter(Vector<String> vecFids) {
        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2( null );
        HashSet<FeatureId> mapFids = new HashSet<FeatureId>();
        for (String fid : vecFids) {
            mapFids.add(ff.featureId(fid));
        }
        return ff.id(mapFids);
    }

    /**
     * Wraps the single envelope in a one-element vector and delegates.
     */
    public static BinarySpatialOperator createIntersectionFilter(
        MapLayer mapLayer, Envelope selArea) {
        Vector<Envelope> rects = new Vector<Envelope>();
        rects.addElement(selArea);
        return createIntersectionFilter(mapLayer, rects);
    }

    /**
     * The rectangles become one multipolygon tagged with the layer's EPSG code, which is -1 when
     * unresolved. The filter tests it against the schema's geometry property, or "the_geom" when
     * that name is blank. Any failure gives null.
     */
    public static BinarySpatialOperator createIntersectionFilter(
        MapLayer mapLayer, Vector<Envelope> selArea) {
        try {
            int srid = getCrsEpsgCode(mapLayer.getFeatureSource().getSchema().getCoordinateReferenceSystem());
            Geometry rect = GeomUtils.convertRectsToMultiPolygon(selArea, srid);
            FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2( null );
            String name = mapLayer.getFeatureSource().getSchema().getGeometryDescriptor().getLocalName();
            if (name == null || name.trim().length() <= 0)
                name = "the_geom";
            return ff.intersects(
                ff.property(name), ff.literal(rect));
        }
        catch (Exception ex) {
            System.err.println("GisUtils.createIntersectionFilter - "+ex.toString());
            return null;
        }
    }

    /**
     * Returns the ids of the features matching the filter in iteration order; each feature must be
     * a SimpleFeature or the cast fails and null is returned.
     */
    public static Vector<String> getFeatureIdsByFilter(MapLayer mapLayer, Filter filter) {
        FeatureIterator fitr = null;
        try {
            FeatureCollection features = (FeatureCollection) mapLayer.getFeatureSource().getFeatures(filter);
            Vector<String> vec = new Vector<String>();
            fitr = features.features();
            while (fitr.hasNext()) {
                SimpleFeature sf = (SimpleFeature) fitr.next();
                vec.addElement(sf.getID());
            }
            return vec;
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getFeatureIdsByFilter - "+ex.toString());
            return null;
        }
        finally {
            if (fitr != null)
                fitr.close();
        }
    }

    /**
     * Returns x/y pairs for the features with the given ids. A Point adds one pair and a
     * MultiPoint adds one per member point; features with any other geometry add nothing.
     */
    public static Vector<Point2D> getPointFeatureCoords(MapLayer mapLayer, Vector<String> fids) {
        FeatureIterator fitr = null;
        try {
            Filter filter = GisUtils.createIdsFilter(fids);
            FeatureCollection features = (FeatureCollection) mapLayer.getFeatureSource().getFeatures(filter);
            Vector<Point2D> vec = new Vector<Point2D>();
            fitr = features.features();
            Point pt;
            MultiPoint mpt;
            Point2D ptx;
            while (fitr.hasNext()) {
                SimpleFeature sf = (SimpleFeature) fitr.next();
                Class geomType  = sf.getDefaultGeometry().getClass();
                if (Point.class.isAssignableFrom(geomType)) {
                    pt = (Point) sf.getDefaultGeometry();
                    ptx = new Point2D.Double(pt.getCoordinate().x, pt.getCoordinate().y);
                    vec.addElement(ptx);
                }
                else
                    if (MultiPoint.class.isAssignableFrom(geomType)) {
                        mpt = (MultiPoint) sf.getDefaultGeometry();
                        int sz = mpt.getNumPoints();
                        for (int i=0; i<sz; i++) {
                            ptx = new Point2D.Double(mpt.getCoordinates()[i].x,
                                mpt.getCoordinates()[i].y);
                            vec.addElement(ptx);
                        }
                    }
            }
            return vec;
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getPointFeatureCoords - "+ex.toString());
            return null;
        }
        finally {
            if (fitr != null)
                fitr.close();
        }
    }

    /**
     * Returns one envelope per matching feature, skipping features whose bounds have zero width or
     * height, such as single points or horizontal or vertical lines. If nothing remains it returns
     * null.
     */
    public static Vector<Envelope> getFeaturesBounds(MapLayer mapLayer, Filter filter) {
        FeatureIterator fitr = null;
        try {
            Vector<Envelope> vec = new Vector<Envelope>();
            FeatureCollection fc = (FeatureCollection) mapLayer.getFeatureSource().getFeatures(filter);
            double minx, miny, maxx, maxy;
            fitr = fc.features();
            Feature f;
            Envelope env;
            while (fitr.hasNext()) {
                f = fitr.next();
                minx = f.getBounds().getMinX();
                maxx = f.getBounds().getMaxX();
                miny = f.getBounds().getMinY();
                maxy = f.getBounds().getMaxY();
                if (minx == maxx || miny == maxy)
                    continue;
                env = new Envelope(new Coordinate(minx, miny), new Coordinate(maxx, maxy));
                vec.add(env);
            }
            if (vec.size() <= 0)
                return null;
            return vec;
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getFeaturesBounds - "+ex.toString());
            return null;
        }
        finally {
            if (fitr != null)
                fitr.close();
        }
    }

    /**
     * Unions the bounds of every feature with non-degenerate bounds, skipped on the same rule as
     * getFeaturesBounds.
     */
    public static Envelope getCollectionBounds(FeatureCollection features) {
        FeatureIterator fitr = null;
        try {
            double minx = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;
            double miny = Double.MAX_VALUE;
            double maxy = -Double.MAX_VALUE;
            fitr = features.features();
            Feature f;
            double mx, mxx, my, myy;
            while (fitr.hasNext()) {
                f = fitr.next();
                mx = f.getBounds().getMinX();
                mxx = f.getBounds().getMaxX();
                my = f.getBounds().getMinY();
                myy = f.getBounds().getMaxY();
                if (mx == mxx || my == myy)
                    continue;
                if (minx > mx)
                    minx = mx;
                if (maxx < mxx)
                    maxx = mxx;
                if (miny > my)
                    miny = my;
                if (maxy < myy)
                    maxy = myy;
            }
            // With no usable feature the extremes keep their start values, and the JTS Envelope
            // constructor orders its corners, so the result spans -Double.MAX_VALUE to
            // Double.MAX_VALUE on both axes rather than being empty.
            return new Envelope(new Coordinate(minx, miny), new Coordinate(maxx, maxy));
        }
        catch (Exception ex) {
            System.err.println("GisUtils.getCollectionBounds - "+ex.toString());
            return null;
        }
        finally {
            if (fitr != null)
                fitr.close();
        }
    }

}
