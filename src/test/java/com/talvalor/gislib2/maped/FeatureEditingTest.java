/*
 * Exercises feature editing on in-memory layers: adding drawn features, moving and inserting
 * vertices shared by neighbouring polygons, and moving, deleting, copying, cutting and pasting
 * captured features. It also covers undo and redo over all of these edits. Layers live in one
 * MemoryDataStore per test and are read back through their feature sources, so every assertion
 * checks what was stored. Each edit first sets a FeaturesCapture or FeatureCreator on MapData. A
 * MapData call then writes the change, which undoEdit and redoEdit can later reverse and replay.
 */
package com.talvalor.gislib2.maped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvalor.gislib2.MapController;
import com.talvalor.gislib2.MapData;
import com.talvalor.gislib2.MapEvent;
import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.measure.unit.SI;

import org.geotools.data.memory.MemoryDataStore;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.junit.Before;
import org.junit.Test;

/**
 * Editing through MapData and the maped classes on memory-store layers of a planar map. The view
 * shows map 0..20 x 0..10 in 200 x 100 px, so 10 px per map unit and screen (x, y) is map
 * (x / 10, 10 - y / 10).
 */
public class FeatureEditingTest {

    /**
     * The two parcels share the edge x = 10 from (10 0) to (10 10), which the vertex tests rely
     * on.
     */
    static final String A = "MULTIPOLYGON (((0 0, 10 0, 10 10, 0 10, 0 0)))";
    static final String B = "MULTIPOLYGON (((10 0, 20 0, 20 10, 10 10, 10 0)))";
    /**
     * Z1 and Z2 are triangles between y 20 and 25, away from the parcels, so captures near them
     * hit only zones.
     */
    static final String Z1 = "MULTIPOLYGON (((0 20, 5 20, 5 25, 0 20)))";
    static final String Z2 = "MULTIPOLYGON (((10 20, 15 20, 15 25, 10 20)))";

    MapController mc;
    MapData data;
    /**
     * Shared by every layer a test adds, so layer ids must differ within one test.
     */
    MemoryDataStore store = new MemoryDataStore();
    MapLayer parcels;
    /**
     * Every MapEvent the controller sends to observers after setUp, in order.
     */
    List<MapEvent> events = new ArrayList<MapEvent>();

    @Before
    public void setUp() throws Exception {
        mc = new MapController(SI.METER);
        data = mc.getMapData();
        // A and B get the fids parcels.1 and parcels.2, which is why the next feature added here
        // becomes parcels.3.
        parcels = addLayer(mc, store, "parcels", GisUtils.LTYPE_POLYGONS, true, A, B);
        mc.setActiveLayerName("parcels");
        mc.getCoordTransformer().setViewport(new Rectangle(0, 0, 200, 100));
        mc.getCoordTransformer().setMapArea(new Envelope(0, 20, 0, 10));
        mc.addObserver((o, arg) -> events.add((MapEvent) arg));
    }

    /** A layer of the store holding the given features (NAME "f1", "f2", ...), added to the map. */
    static MapLayer addLayer(MapController mc, MemoryDataStore store, String id, int type, boolean multi,
                             String... wkt) throws Exception {
        if (multi) {
            LinkedHashMap<String, int[]> attrs = new LinkedHashMap<String, int[]>();
            attrs.put("NAME", new int[] {GisUtils.STRING, 20});
            // Multi layers are made by the editor utility with one NAME string attribute of length
            // 20.
            LayerEditorUtils.createVectorLayer(id, type, null, attrs, store);
        } else {
            SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
            tb.setName(id);
            // type picks the plain geometry class: 1 point, 2 line, 3 polygon; the geometry is
            // added before NAME.
            tb.add("the_geom", new Class<?>[] {Point.class, LineString.class, Polygon.class}[type - 1]);
            tb.add("NAME", String.class);
            store.createSchema(tb.buildFeatureType());
        }
        MapLayer layer = new MapLayer(store.getFeatureSource(id), null);
        SimpleFeatureBuilder fb = new SimpleFeatureBuilder((SimpleFeatureType) layer.getFeatureSource().getSchema());
        Vector<SimpleFeature> features = new Vector<SimpleFeature>();
        for (int i = 0; i < wkt.length; i++) {
            // Values go in schema order, geometry then name, which both branches above set up.
            fb.add(new WKTReader().read(wkt[i]));
            fb.add("f" + (i + 1));
            // A null id lets the store assign one; the tests expect these to run id.1, id.2 in
            // insertion order.
            features.add(fb.buildFeature(null));
        }
        LayerEditorUtils.addFeatures(layer, features);
        mc.getMapData().addMapLayer(layer);
        return layer;
    }

    /** fid -> "NAME WKT" of every feature of the layer, read from the store. */
    static TreeMap<String, String> read(MapLayer layer) {
        TreeMap<String, String> rows = new TreeMap<String, String>();
        FeatureIterator<?> it = layer.getFeatureSource().getFeatures().features();
        while (it.hasNext()) {
            SimpleFeature f = (SimpleFeature) it.next();
            // Keys sort as strings, so parcels.10 would come before parcels.2; no layer in these
            // tests reaches ten features.
            rows.put(f.getID(), f.getAttribute("NAME") + " " + ((Geometry) f.getDefaultGeometry()).toText());
        }
        it.close();
        return rows;
    }

    static String row(String name, String wkt) throws Exception {
        // Parsing and printing through JTS puts the expected WKT in the same form that read
        // produces, and a null name prints as null.
        return name + " " + new WKTReader().read(wkt).toText();
    }

    private FeaturesCapture capture(boolean vertex, double x, double y) {
        return capture(vertex, "parcels", x, y);
    }

    /** Captures the features of layer lid around map point (x, y). */
    private FeaturesCapture capture(boolean vertex, String lid, double x, double y) {
        FeaturesCapture fc = new FeaturesCapture(mc, vertex);
        // A 0.2 by 0.2 map-unit box centred on the point, which is 2 px on screen at 10 px per
        // unit.
        fc.init(new Envelope(x - 0.1, x + 0.1, y - 0.1, y + 0.1), lid);
        // The edit, copy and cut calls that follow act on the capture set here.
        data.setFeaturesCapture(fc);
        return fc;
    }

    @Test
    public void addsFeaturesOfEachGeometryTypeAndNotifies() throws Exception {
        Object[][] cases = {
            {"towns", 1, true, "MULTIPOINT ((2 7))"},
            {"wells", 1, false, "POINT (2 7)"},
            {"roads", 2, true, "MULTILINESTRING ((2 7, 6 7, 6 3))"},
            {"paths", 2, false, "LINESTRING (2 7, 6 7, 6 3)"},
            {"parcels", 3, true, "MULTIPOLYGON (((2 7, 6 7, 6 3, 2 7)))"},
            {"lots", 3, false, "POLYGON ((2 7, 6 7, 6 3, 2 7))"}};
        for (Object[] c : cases) {
            String lid = (String) c[0], wkt = (String) c[3];
            // a layer needs a feature to join the map: new ones get a copy of the expected geometry
            MapLayer layer = lid.equals("parcels") ? parcels : addLayer(mc, store, lid, (Integer) c[1], (Boolean) c[2], wkt);
            mc.setActiveLayerName(lid);
            // Point layers keep only the first drawn point, (2 7), as the expected WKT shows.
            drawTriangle();
            events.clear();

            assertTrue(lid, data.addNewFeatureToStorage());
            String fid = lid + "." + (lid.equals("parcels") ? 3 : 2);
            // The drawn feature has no NAME, so its row starts with null.
            assertEquals(lid, row(null, wkt), read(layer).get(fid));
            // The first event after clearing must be the add, type 106, naming the layer and the
            // new fid.
            assertEquals(106, events.get(0).getEventType());
            assertEquals("type=Add;lid=" + lid + ";fids=" + fid, events.get(0).getEventDescr());
        }
    }

    @Test
    public void addsFeatureToLayerWhoseGeometryIsNotTheFirstAttribute() throws Exception {
        SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
        tb.setName("lots");
        tb.add("NAME", String.class);
        // NAME comes first here, so the builder below adds the name before the geometry, and the
        // add must still put the drawn polygon in the_geom.
        tb.add("the_geom", Polygon.class);
        store.createSchema(tb.buildFeatureType());
        MapLayer lots = new MapLayer(store.getFeatureSource("lots"), null);
        SimpleFeatureBuilder fb = new SimpleFeatureBuilder((SimpleFeatureType) lots.getFeatureSource().getSchema());
        fb.add("f1");
        fb.add(new WKTReader().read("POLYGON ((0 0, 1 0, 1 1, 0 0))"));
        LayerEditorUtils.addFeatures(lots, new Vector<SimpleFeature>(Arrays.asList(fb.buildFeature(null))));
        data.addMapLayer(lots);
        mc.setActiveLayerName("lots");
        drawTriangle();

        assertTrue(data.addNewFeatureToStorage());
        assertEquals(row(null, "POLYGON ((2 7, 6 7, 6 3, 2 7))"), read(lots).get("lots.2"));
    }

    @Test
    public void movesSharedVertexInBothFeaturesAndInsertsVertexOnSharedEdge() throws Exception {
        // only the left parcel is captured; its corner (10 10) is shared with the right one
        FeaturesCapture fc = capture(true, 2, 2);
        assertEquals(Arrays.asList("parcels.1"), fc.getVecCapturedFid());
        // (10.3, 9.8) lies near the corner but not on it; the lookup must settle on vertex (10
        // 10).
        int i = fc.findVertexByCoordinate(new Point2D.Double(10.3, 9.8));
        assertEquals(10.0, fc.getFeatureVertex(i).getX0(), 0);
        assertEquals(10.0, fc.getFeatureVertex(i).getY0(), 0);
        // X0 and Y0 keep the old position, and setXY1 gives the new one, (12, 11).
        fc.getFeatureVertex(i).setXY1(12, 11);

        // Only parcels.1 is captured, yet writing the vertex moves the matching corner of
        // parcels.2 as well.
        assertTrue(data.writeUpdatedFeaturesToStorage(i));
        assertEquals(row("f1", "MULTIPOLYGON (((0 0, 10 0, 12 11, 0 10, 0 0)))"), read(parcels).get("parcels.1"));
        assertEquals(row("f2", "MULTIPOLYGON (((10 0, 20 0, 20 10, 12 11, 10 0)))"), read(parcels).get("parcels.2"));

        // (11 5.5) lies on the shared edge (10 0)-(12 11): both rings get the vertex
        assertTrue(data.writeUpdatedFeaturesToStorage(new Point2D.Double(11, 5.5)));
        // (11, 5.5) is the midpoint of (10 0) and (12 11); each ring gets it between those two
        // vertices, in that ring's own direction.
        assertEquals(row("f1", "MULTIPOLYGON (((0 0, 10 0, 11 5.5, 12 11, 0 10, 0 0)))"), read(parcels).get("parcels.1"));
        assertEquals(row("f2", "MULTIPOLYGON (((10 0, 20 0, 20 10, 12 11, 11 5.5, 10 0)))"), read(parcels).get("parcels.2"));
    }

    @Test
    public void movesAndDeletesCapturedFeatures() throws Exception {
        // The point (15, 5) lies only in parcels.2.
        capture(false, 15, 5);
        // Moving by (2, -1) shifts every vertex, so (10 0) becomes (12 -1) and (20 10) becomes (22
        // 9).
        assertTrue(data.moveCapturedFeaturesInStorage(2, -1));
        assertEquals(row("f1", A), read(parcels).get("parcels.1"));
        assertEquals(row("f2", "MULTIPOLYGON (((12 -1, 22 -1, 22 9, 12 9, 12 -1)))"), read(parcels).get("parcels.2"));

        capture(true, 2, 2);
        assertTrue(data.deleteCapturedFeaturesFromStorage());
        // Deleting also releases the capture.
        assertNull(data.getFeaturesCapture());
        assertEquals("[parcels.2]", read(parcels).keySet().toString());
    }

    @Test
    public void copiesAndCutsIntoLayerOfSameTypeOnly() throws Exception {
        try {
            // Nothing is captured yet, so copying must throw with exactly this message.
            data.copyCapturedFeatures();
            fail("copy without capture");
        } catch (Exception ex) {
            assertEquals("No features captured! Copy failed!", ex.getMessage());
        }
        MapLayer zones = addLayer(mc, store, "zones", GisUtils.LTYPE_POLYGONS, true, Z1, Z2);
        MapLayer roads = addLayer(mc, store, "roads", GisUtils.LTYPE_LINES, true, "MULTILINESTRING ((0 0, 5 5))");
        // Captures parcels.1, whose NAME f1 is kept when it is pasted.
        capture(true, 2, 2);

        data.copyCapturedFeatures();
        data.pasteFeatures("zones");
        // zones already holds Z1 and Z2, so the paste becomes zones.3, and copying leaves both
        // parcels in place.
        assertEquals(row("f1", A), read(zones).get("zones.3"));
        assertEquals(2, read(parcels).size());
        try {
            // Polygons do not fit a line layer, so the paste throws and roads gains nothing.
            data.pasteFeatures("roads");
            fail("pasted polygons into a line layer");
        } catch (Exception ex) {
            assertEquals(1, read(roads).size());
        }

        data.cutCapturedFeatures();
        // The cut outlives releasing the capture: the paste then puts f1 in zones.4, and parcels.1
        // is gone from parcels.
        data.releaseFeaturesCapture();
        data.pasteFeatures("zones");
        assertEquals(row("f1", A), read(zones).get("zones.4"));
        assertEquals("[parcels.2]", read(parcels).keySet().toString());
    }

    @Test
    public void failedPasteOfCutKeepsTheSource() throws Exception {
        // a layer made from a selection is read-only, so adding to it fails
        data.addMapLayer(new MapLayer(LayerEditorUtils.copyFeaturesToMem("sel", parcels.getFeatureSource().getFeatures()), null));
        capture(true, 2, 2);
        data.cutCapturedFeatures();
        try {
            data.pasteFeatures("sel");
            fail("pasted into a read-only layer");
        } catch (Exception ex) {
            // After the failed paste both parcels keep their original ids, so the source of the
            // cut is still in place.
            assertEquals("[parcels.1, parcels.2]", read(parcels).keySet().toString());
        }
    }

    @Test
    public void secondPasteOfCutIsACopyForUndo() throws Exception {
        MapLayer zones = addLayer(mc, store, "zones", GisUtils.LTYPE_POLYGONS, true, Z1, Z2);
        capture(true, 2, 2);
        data.cutCapturedFeatures();
        data.pasteFeatures("zones");
        // The second paste adds zones.4 as a plain copy; undoing it removes only that copy, and
        // parcels.1 stays cut.
        data.pasteFeatures("zones");
        data.undoEdit();
        assertEquals("[parcels.2]", read(parcels).keySet().toString());
        assertEquals("[zones.1, zones.2, zones.3]", read(zones).keySet().toString());
    }

    /** Names and geometries of the layers, ignoring ids (a restored feature gets a new one). */
    private String state(MapLayer... layers) {
        StringBuilder sb = new StringBuilder();
        for (MapLayer l : layers) {
            List<String> rows = new ArrayList<String>(read(l).values());
            // Sorted so the comparison depends on names and geometries, not on the order or ids
            // the store returns.
            rows.sort(null);
            sb.append(rows).append('\n');
        }
        return sb.toString();
    }

    /**
     * Each edit's undo finds its features by id, and a feature restored by undo comes back under
     * a new id; so the cut and the delete take features no earlier edit refers to.
     */
    @Test
    public void undoAndRedoRestoreEachEdit() throws Exception {
        MapLayer zones = addLayer(mc, store, "zones", GisUtils.LTYPE_POLYGONS, true, Z1, Z2);
        List<String> states = new ArrayList<String>();
        // states[k] holds the layers' content after k edits, starting from the untouched layers.
        states.add(state(parcels, zones));
        assertFalse(data.canUndo());

        drawTriangle();
        assertTrue(data.addNewFeatureToStorage());
        states.add(state(parcels, zones));

        FeaturesCapture fc = capture(true, 2, 2);
        int i = fc.findVertexByCoordinate(new Point2D.Double(10, 10));
        fc.getFeatureVertex(i).setXY1(12, 11);
        assertTrue(data.writeUpdatedFeaturesToStorage(i));
        states.add(state(parcels, zones));
        // (5, 0) lies on the bottom edge of parcels.1, so a vertex is inserted there.
        assertTrue(data.writeUpdatedFeaturesToStorage(new Point2D.Double(5, 0)));
        states.add(state(parcels, zones));

        capture(false, 15, 5);
        assertTrue(data.moveCapturedFeaturesInStorage(2, -1));
        states.add(state(parcels, zones));

        capture(true, 2, 2);
        data.copyCapturedFeatures();
        data.pasteFeatures("zones");
        states.add(state(parcels, zones));

        // (4, 21) lies inside Z1, which the cut and paste move into parcels.
        capture(true, "zones", 4, 21);
        data.cutCapturedFeatures();
        data.pasteFeatures("parcels");
        states.add(state(parcels, zones));

        // (14, 21) lies inside Z2, which no earlier edit touched.
        capture(true, "zones", 14, 21);
        assertTrue(data.deleteCapturedFeaturesFromStorage());
        states.add(state(parcels, zones));
        // Every state must differ, so each undo and redo step below has a visible effect to check.
        assertEquals(states.size(), new HashSet<String>(states).size());

        // Starts at size - 2 because the last state is the current one; each undo must reach the
        // state before it, down to state 0.
        for (int k = states.size() - 2; k >= 0; k--) {
            assertTrue(data.canUndo());
            data.undoEdit();
            assertEquals("undone to step " + k, states.get(k), state(parcels, zones));
        }
        assertFalse(data.canUndo());
        // Redo replays the edits forward, one state at a time, up to the final state.
        for (int k = 1; k < states.size(); k++) {
            assertTrue(data.canRedo());
            data.redoEdit();
            assertEquals("redone to step " + k, states.get(k), state(parcels, zones));
        }
        assertFalse(data.canRedo());
    }

    @Test
    public void keepsTenUndoSteps() throws Exception {
        capture(false, 15, 5);
        // Twelve moves of one unit each, all on parcels.2.
        for (int k = 0; k < 12; k++) {
            assertTrue(data.moveCapturedFeaturesInStorage(1, 0));
        }
        int undone = 0;
        while (data.canUndo()) {
            data.undoEdit();
            undone++;
        }
        // Only the last ten moves are undone, so parcels.2 stays shifted by 12 - 10 = 2 units,
        // from x 10 to 12.
        assertEquals(10, undone);
        assertEquals(row("f2", "MULTIPOLYGON (((12 0, 22 0, 22 10, 12 10, 12 0)))"), read(parcels).get("parcels.2"));
    }

    /** Draws the triangle (2 7, 6 7, 6 3) on the active layer with a FeatureCreator, ready to store. */
    private void drawTriangle() {
        FeatureCreator creator = new FeatureCreator(mc);
        data.setFeatureCreator(creator);
        // Screen points (20, 30), (60, 30) and (60, 70) map to (2 7), (6 7) and (6 3) at 10 px per
        // unit, with y flipped.
        creator.addPointToGeometry(20, 30);
        creator.addPointToGeometry(60, 30);
        creator.addPointToGeometry(60, 70);
        // Marks the drawing as complete so that addNewFeatureToStorage can store it.
        creator.setGeometryReady(true);
    }
}
