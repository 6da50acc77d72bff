/*
 * Checks LayerEditorUtils against a MemoryDataStore: creating a polygon layer, adding, moving and
 * reshaping features, editing attributes, deleting, and copying a layer to another store or into
 * memory. addRegions builds the shared "regions" layer and is also reused by GisUtilsTest. Each
 * check reads the features back from the layer's feature source through stored, so it sees what
 * the store holds after an edit. The ids returned by addFeatures are the handles every later call
 * uses, and they come back in input order.
 */
package com.talvalor.gislib2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.WKTReader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.geotools.data.memory.MemoryDataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.map.MapLayer;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.junit.Before;
import org.junit.Test;

public class LayerEditorUtilsTest {

    private static final String SQUARE = "POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0))";
    private static final String FAR_SQUARE = "MULTIPOLYGON (((20 20, 20 30, 30 30, 30 20, 20 20)))";

    private final MemoryDataStore store = new MemoryDataStore();

    private MapLayer layer;
    private Vector<String> ids;

    private static Geometry wkt(String text) throws Exception {
        return new WKTReader().read(text);
    }

    /** A "regions" polygon layer (NAME, POP) holding a square at the origin and one further out. */
    @Before
    public void createRegionsWithTwoSquares() throws Exception {
        ids = addRegions(store, new Object[][] {{SQUARE, "A", 100}, {FAR_SQUARE, "B", 250}});
        layer = new MapLayer(store.getFeatureSource("regions"), null);
    }

    /**
     * Creates the "regions" polygon layer (NAME, POP) in the store and adds a feature for each
     * {wkt, name, pop} row; returns the new ids.
     */
    static Vector<String> addRegions(MemoryDataStore store, Object[][] rows) throws Exception {
        // A LinkedHashMap keeps NAME ahead of POP, an order other tests depend on; each value
        // pairs a GisUtils type with a second number, 20 for NAME and 0 for POP.
        LinkedHashMap<String, int[]> attrs = new LinkedHashMap<String, int[]>();
        attrs.put("NAME", new int[] {GisUtils.STRING, 20});
        attrs.put("POP", new int[] {GisUtils.INTEGER, 0});
        LayerEditorUtils.createVectorLayer("regions", GisUtils.LTYPE_POLYGONS, DefaultGeographicCRS.WGS84, attrs, store);
        // The builder uses the schema as stored, and values go in by position, so geometry, NAME,
        // POP must match the order createVectorLayer gave the attributes.
        SimpleFeatureBuilder b = new SimpleFeatureBuilder(store.getSchema("regions"));
        Vector<SimpleFeature> in = new Vector<SimpleFeature>();
        for (Object[] row : rows) {
            b.add(wkt((String) row[0]));
            b.add(row[1]);
            b.add(row[2]);
            // A null id leaves the id to the builder; the ids the tests use are the ones
            // addFeatures returns.
            in.add(b.buildFeature(null));
        }
        // A fresh MapLayer over the new source receives the features, and the returned ids match
        // the order of the input rows.
        return LayerEditorUtils.addFeatures(new MapLayer(store.getFeatureSource("regions"), null), in);
    }

    /** The features a layer now holds, by id. */
    private static Map<String, SimpleFeature> stored(FeatureCollection features) {
        // Insertion order keeps the store's iteration order, which the id-list asserts compare
        // against.
        Map<String, SimpleFeature> byId = new LinkedHashMap<String, SimpleFeature>();
        FeatureIterator it = features.features();
        while (it.hasNext()) {
            SimpleFeature f = (SimpleFeature) it.next();
            byId.put(f.getID(), f);
        }
        // Closed after the loop so the iterator lets go of the collection.
        it.close();
        return byId;
    }

    private Map<String, SimpleFeature> stored() throws Exception {
        // Reads the source again on each call, so the result reflects the latest edit.
        return stored((FeatureCollection) layer.getFeatureSource().getFeatures());
    }

    private static Geometry geom(Map<String, SimpleFeature> features, String id) {
        return (Geometry) features.get(id).getDefaultGeometry();
    }

    @Test
    public void createsLayerAndAddsFeaturesUnderNewIds() throws Exception {
        SimpleFeatureType type = store.getSchema("regions");
        // A polygons layer stores MultiPolygon, so single polygons are converted on the way in.
        assertEquals(MultiPolygon.class, type.getGeometryDescriptor().getType().getBinding());
        assertEquals(Integer.class, type.getDescriptor("POP").getType().getBinding());
        assertEquals(2, ids.size());
        Map<String, SimpleFeature> features = stored();
        assertEquals(ids, new Vector<String>(features.keySet()));
        // the plain polygon is stored as the layer's MultiPolygon
        assertTrue(geom(features, ids.get(0)).equalsExact(wkt("MULTIPOLYGON (((0 0, 0 10, 10 10, 10 0, 0 0)))")));
        assertEquals("B", features.get(ids.get(1)).getAttribute("NAME"));
        assertEquals(250, features.get(ids.get(1)).getAttribute("POP"));
    }

    @Test
    public void movesAndReshapesOnlyTheNamedFeatures() throws Exception {
        // Only the first id moves by (5, -1), and the far square stays where it was.
        LayerEditorUtils.moveFeatures(layer, new Vector<String>(ids.subList(0, 1)), 5, -1);
        Map<String, SimpleFeature> features = stored();
        assertTrue(geom(features, ids.get(0)).equalsExact(wkt("MULTIPOLYGON (((5 -1, 5 9, 15 9, 15 -1, 5 -1)))")));
        assertTrue(geom(features, ids.get(1)).equalsExact(wkt(FAR_SQUARE)));

        HashMap<String, Geometry> reshaped = new HashMap<String, Geometry>();
        // The new ring is a 3-4-5 triangle with area 3 * 4 / 2 = 6, while the moved square keeps
        // its area of 100.
        reshaped.put(ids.get(1), wkt("MULTIPOLYGON (((20 20, 20 24, 23 20, 20 20)))"));
        LayerEditorUtils.editFeatureGeometry(layer, reshaped);
        features = stored();
        assertEquals(6, geom(features, ids.get(1)).getArea(), 1e-9);
        assertEquals(100, geom(features, ids.get(0)).getArea(), 1e-9);
    }

    @Test
    public void editsAttributesThenDeletesFeatures() throws Exception {
        LinkedHashMap<String, Object> changes = new LinkedHashMap<String, Object>();
        // Change keys take the form "<feature id>;<attribute name>", mapped to the new value.
        changes.put(ids.get(1) + ";POP", 7);
        changes.put(ids.get(1) + ";NAME", "Bee");
        LayerEditorUtils.editVectorMapLayerAttrs(store, layer, changes);
        Map<String, SimpleFeature> features = stored();
        assertEquals("Bee", features.get(ids.get(1)).getAttribute("NAME"));
        assertEquals(7, features.get(ids.get(1)).getAttribute("POP"));
        assertEquals(100, features.get(ids.get(0)).getAttribute("POP"));

        // After deleting the first id only the second remains, and deleteAllFeatures then empties
        // the layer.
        LayerEditorUtils.deleteFeatures(layer, new Vector<String>(ids.subList(0, 1)));
        assertEquals(ids.subList(1, 2), new Vector<String>(stored().keySet()));
        LayerEditorUtils.deleteAllFeatures(layer);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void copiesLayerToAnotherStoreAndToMemory() throws Exception {
        MemoryDataStore other = new MemoryDataStore();
        // The copy lands in the other store under the same name, "regions".
        LayerEditorUtils.writeVectorMapLayerToStorage(other, layer);
        Map<String, SimpleFeature> copied = stored((FeatureCollection) other.getFeatureSource("regions").getFeatures());
        assertEquals(2, copied.size());
        // The second feature in iteration order is the far square, B.
        SimpleFeature far = copied.values().toArray(new SimpleFeature[0])[1];
        assertTrue(((Geometry) far.getDefaultGeometry()).equalsExact(wkt(FAR_SQUARE)));
        assertEquals("B", far.getAttribute("NAME"));
        assertEquals(250, far.getAttribute("POP"));

        FeatureCollection mem = LayerEditorUtils.copyFeaturesToMem("copy", (FeatureCollection) layer.getFeatureSource().getFeatures());
        assertEquals("copy", mem.getSchema().getName().getLocalPart());
        Map<String, SimpleFeature> inMem = stored(mem);
        // Copied ids are the source ids prefixed with "copy.", and the schema takes the name
        // "copy".
        assertEquals(Arrays.asList("copy." + ids.get(0), "copy." + ids.get(1)), new Vector<String>(inMem.keySet()));
        assertTrue(geom(inMem, "copy." + ids.get(1)).equalsExact(wkt(FAR_SQUARE)));
        assertEquals(250, inMem.get("copy." + ids.get(1)).getAttribute("POP"));
    }

    @Test
    public void copyToMemoryKeepsValuesWhenGeometryIsNotFirst() throws Exception {
        // Geometry comes second here, so the copy must match values to attributes by name or role,
        // not by position.
        SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
        tb.setName("towns");
        tb.add("NAME", String.class);
        tb.add("the_geom", Point.class);
        SimpleFeatureBuilder fb = new SimpleFeatureBuilder(tb.buildFeatureType());
        fb.add("Ash");
        fb.add(wkt("POINT (1 2)"));
        SimpleFeatureCollection towns = FeatureCollections.newCollection("towns");
        towns.add(fb.buildFeature("towns.1"));
        // The source id "towns.1" becomes "copy.towns.1".
        SimpleFeature copy = stored(LayerEditorUtils.copyFeaturesToMem("copy", towns)).get("copy.towns.1");
        assertEquals("Ash", copy.getAttribute("NAME"));
        assertTrue(((Geometry) copy.getDefaultGeometry()).equalsExact(wkt("POINT (1 2)")));
    }

    /**
     * Each failure must surface as an exception rather than be swallowed.
     */
    @Test
    public void failuresToStoreReachTheCaller() throws Exception {
        // "regions" already exists in the store
        assertThrows(Exception.class, () -> LayerEditorUtils.createVectorLayer("regions", GisUtils.LTYPE_POLYGONS,
                null, new LinkedHashMap<String, int[]>(), store));
        // The store already holds "regions", so writing the layer back into it fails.
        assertThrows(Exception.class, () -> LayerEditorUtils.writeVectorMapLayerToStorage(store, layer));
        LinkedHashMap<String, Object> changes = new LinkedHashMap<String, Object>();
        changes.put(ids.get(0) + ";AREA", 7); // the layer has no attribute AREA
        assertThrows(Exception.class, () -> LayerEditorUtils.editVectorMapLayerAttrs(store, layer, changes));
    }

    @Test
    public void movingNoIdsMovesNothing() throws Exception {
        // An empty id list leaves the layer bounds at x 0..30, spanning both squares.
        LayerEditorUtils.moveFeatures(layer, new Vector<String>(), 100, 100);
        assertEquals(0, layer.getBounds().getMinX(), 0);
        assertEquals(30, layer.getBounds().getMaxX(), 0);
    }
}
