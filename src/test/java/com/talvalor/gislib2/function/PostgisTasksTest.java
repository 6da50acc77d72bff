/*
 * Runs buffer and overlay tasks against a live PostGIS connection and checks the layers they add
 * to a MapController. Each test creates its tables through plain JDBC and wraps them as map layers
 * through the controller's PostgisDataStore. It then starts a task and polls
 * getCompletedTaskResults until the answer is no longer 1. An answer of 0 must come with exactly
 * one new layer, appended last, while the failing cases expect 2 and no new layer. The one static
 * connection serves table setup, the data store and the tasks, and pieces reduces overlay output
 * to a string of rounded areas and attributes.
 */
package com.talvalor.gislib2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import com.talvalor.gislib2.MapController;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.MultiPolygon;

import org.geotools.data.postgis.PostgisDataStore;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.NameImpl;
import org.geotools.map.MapLayer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Buffer and overlay tasks on a PostGIS database, run through MapController as a caller runs
 * them. The database URL comes from GISLIB2_TEST_DB (see README); without it the tests are
 * skipped. Coordinates are in degrees (SRID 4326), and so are the buffer widths.
 */
public class PostgisTasksTest {

    /**
     * Opened once for the class and used by the JDBC helpers, by each controller's
     * PostgisDataStore and by the tasks; closed in disconnect.
     */
    private static Connection con;

    private MapController controller;
    /**
     * Public-schema table names seen before the test ran; tearDown never drops these, even when
     * their names match its pattern.
     */
    private Set<String> tablesBefore;

    @BeforeClass
    public static void connect() throws Exception {
        String url = System.getenv("GISLIB2_TEST_DB");
        // An unset or empty variable makes JUnit skip every test in the class instead of failing
        // them, and con then stays null, which disconnect checks for.
        Assume.assumeTrue("GISLIB2_TEST_DB is not set", url != null && !url.isEmpty());
        con = DriverManager.getConnection(url);
    }

    @AfterClass
    public static void disconnect() throws Exception {
        if (con != null) {
            con.close();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Taken before the test creates anything, so in tearDown every table the test or its tasks
        // made shows up as new.
        tablesBefore = publicTables();
        controller = new MapController();
        // addLayer fetches feature sources from this store, so it has to be set before any layer
        // is added.
        controller.getMapData().setPostgisDataStore(new PostgisDataStore(con));
    }

    /** Drops the test tables and whatever buffer or overlay tables the tasks left. */
    @After
    public void tearDown() throws Exception {
        try (Statement s = con.createStatement()) {
            for (String t : publicTables()) {
                // Only new tables whose names start with gt_, buffer_ or overlay_ and go on with
                // at least one word character are dropped; any other new table stays.
                if (!tablesBefore.contains(t) && t.matches("(gt_|buffer_|overlay_)\\w+")) {
                    // The name is quoted so the drop matches it exactly as pg_tables spells it,
                    // case included.
                    s.executeUpdate("DROP TABLE IF EXISTS \"" + t + "\"");
                }
            }
        }
    }

    @Test
    public void bufferMakesRingAroundSelectedFeatures() throws Exception {
        createTable("gt_parcels", "MULTIPOLYGON", "name varchar(20), code integer");
        // Rows get gid 1, 2 and 3 from the serial column, so the ids gt_parcels.1 and gt_parcels.2
        // below select 'near' and 'also' and leave 'far' out.
        insert("gt_parcels", "MULTIPOLYGON(((0 0, 1 0, 1 1, 0 1, 0 0)))", "near", 1);
        insert("gt_parcels", "MULTIPOLYGON(((3 0, 4 0, 4 1, 3 1, 3 0)))", "also", 2);
        insert("gt_parcels", "MULTIPOLYGON(((10 0, 11 0, 11 1, 10 1, 10 0)))", "far", 3);
        addLayer("gt_parcels");
        controller.setActiveLayerName("gt_parcels");
        controller.selectFeatures(new Vector<>(Arrays.asList("gt_parcels.1", "gt_parcels.2")));

        // Inner width 0.1 and outer width 0.3: the result is expected to cover only the band
        // between these distances around each selected square.
        MapLayer ring = runTask(controller.createTask_VecBuffer(0.1, 0.3, con));

        assertTrue(ring.getTitle(), ring.getTitle().startsWith("Vector Buffer Zone ("));
        List<SimpleFeature> features = features(ring);
        // Both rings come back as one feature, a single MultiPolygon covering the two selected
        // squares.
        assertEquals(1, features.size());
        Geometry g = (Geometry) features.get(0).getDefaultGeometry();
        assertTrue(g instanceof MultiPolygon);
        // Per square the sides add 4 * (0.3 - 0.1); the corners are drawn with 3 segments per
        // quarter circle, adding 3 * (0.3^2 - 0.1^2): each ring is 1.04 square degrees.
        assertEquals(2 * 1.04, g.getArea(), 0.01);
        // (0.5, -0.2) is 0.2 below the first square and (3.5, 1.2) is 0.2 above the second, both
        // inside the band; the next points lie inside the square, within 0.1 of its edge, beyond
        // 0.3, and next to the unselected far square.
        assertTrue(g.contains(point(0.5, -0.2)));
        assertTrue(g.contains(point(3.5, 1.2)));
        assertFalse(g.contains(point(0.5, 0.5)));
        assertFalse(g.contains(point(0.5, -0.05)));
        assertFalse(g.contains(point(0.5, -0.4)));
        assertFalse(g.intersects(point(10.5, -0.2)));
    }

    @Test
    public void overlayIntersectsJoinsAndSubtractsLayers() throws Exception {
        createTable("gt_zones", "MULTIPOLYGON", "name varchar(20), code integer");
        insert("gt_zones", "MULTIPOLYGON(((0 0, 2 0, 2 2, 0 2, 0 0)))", "a1", 1);
        insert("gt_zones", "MULTIPOLYGON(((5 0, 6 0, 6 1, 5 1, 5 0)))", "a2", 2);
        createTable("gt_soils", "MULTIPOLYGON", "name varchar(20), code integer");
        insert("gt_soils", "MULTIPOLYGON(((1 1, 3 1, 3 3, 1 3, 1 1)))", "b1", 10);
        addLayer("gt_zones");
        addLayer("gt_soils");
        // Result attributes are named after the layer letter and the position in these arrays,
        // which pieces reads back as name_la1, code_la2 and name_lb1.
        String[] attrsA = { "name", "code" };
        String[] attrsB = { "name" };

        // Intersection: the unit square where a1 and b1 overlap.
        MapLayer inter = runTask(controller.createTask_VecOverlay("gt_zones", "gt_soils", attrsA, attrsB, 0, false, con));
        assertTrue(inter.getTitle().startsWith("Vector Overlay ("));
        assertEquals("{1.0=a1|1|b1}", pieces(inter));

        // Join: the overlap, a1 less b1, a2 whole, b1 less a1.
        MapLayer join = runTask(controller.createTask_VecOverlay("gt_zones", "gt_soils", attrsA, attrsB, 1, false, con));
        // a1 spans 0..2 and b1 spans 1..3, so their overlap is 1 while a1 less b1 and b1 less a1
        // are each 4 - 1 = 3, and a2 is 1; attributes from the layer a piece does not touch read
        // as null.
        assertEquals("{1.0=a1|1|b1 a2|2|null, 3.0=a1|1|null null|null|b1}", pieces(join));

        // Substruction: A less B, so a1 without the overlap and a2 untouched.
        MapLayer sub = runTask(controller.createTask_VecOverlay("gt_zones", "gt_soils", attrsA, attrsB, 2, false, con));
        // b1 less a1 no longer appears, so only one piece of area 3 remains.
        assertEquals("{1.0=a2|2|null, 3.0=a1|1|null}", pieces(sub));
    }

    @Test
    public void bufferFailsOnFeatureWithoutGeometry() throws Exception {
        createTable("gt_parcels", "MULTIPOLYGON", "name varchar(20)");
        insert("gt_parcels", "MULTIPOLYGON(((0 0, 1 0, 1 1, 0 1, 0 0)))", "drawn");
        // A null WKT passes SQL NULL to ST_GeomFromText, so this row, gid 2, has no geometry even
        // though it is among the selected ids.
        insert("gt_parcels", null, "not drawn yet");
        insert("gt_parcels", "MULTIPOLYGON(((3 0, 4 0, 4 1, 3 1, 3 0)))", "drawn too");
        addLayer("gt_parcels");
        controller.setActiveLayerName("gt_parcels");
        controller.selectFeatures(new Vector<>(Arrays.asList("gt_parcels.1", "gt_parcels.2", "gt_parcels.3")));
        // Counted after the source layer is in the map, so the check below shows that the task
        // adds nothing to it.
        int layers = controller.getMapData().getMapLayerCount();

        // The task ends with the answer 2 rather than 0, and no layer is added.
        assertEquals(2, awaitResults(controller.createTask_VecBuffer(0.1, 0.3, con)));
        assertEquals(layers, controller.getMapData().getMapLayerCount());
    }

    @Test
    public void overlayFailsOnFeatureWithoutGeometryAndLaterResultsStillArrive() throws Exception {
        createTable("gt_zones", "MULTIPOLYGON", "name varchar(20)");
        insert("gt_zones", "MULTIPOLYGON(((0 0, 2 0, 2 2, 0 2, 0 0)))", "a1");
        insert("gt_zones", null, "a2");
        insert("gt_zones", "MULTIPOLYGON(((2 2, 4 2, 4 4, 2 4, 2 2)))", "a3");
        createTable("gt_soils", "MULTIPOLYGON", "name varchar(20)");
        insert("gt_soils", "MULTIPOLYGON(((1 1, 3 1, 3 3, 1 3, 1 1)))", "b1");
        addLayer("gt_zones");
        addLayer("gt_soils");
        int layers = controller.getMapData().getMapLayerCount();

        // The geometry-less a2 sits in layer A, so the overlay meets the null geometry without any
        // selection.
        assertEquals(2, awaitResults(controller.createTask_VecOverlay("gt_zones", "gt_soils",
                new String[] { "name" }, new String[] { "name" }, 0, false, con)));
        assertEquals(layers, controller.getMapData().getMapLayerCount());

        controller.setActiveLayerName("gt_soils");
        controller.selectFeatures(new Vector<>(Arrays.asList("gt_soils.1")));
        // After the answer 2 a buffer task must still report 0 and add its layer, which runTask
        // checks.
        runTask(controller.createTask_VecBuffer(0.1, 0.3, con));
    }

    @Test
    public void emptyOverlayDoesNotHoldBackLaterResults() throws Exception {
        createTable("gt_zones", "MULTIPOLYGON", "name varchar(20)");
        insert("gt_zones", "MULTIPOLYGON(((0 0, 1 0, 1 1, 0 1, 0 0)))", "a1");
        createTable("gt_soils", "MULTIPOLYGON", "name varchar(20)");
        insert("gt_soils", "MULTIPOLYGON(((5 5, 6 5, 6 6, 5 6, 5 5)))", "b1");
        addLayer("gt_zones");
        addLayer("gt_soils");

        // The layers do not meet, so the intersection has nothing the map could show.
        assertEquals(2, awaitResults(controller.createTask_VecOverlay("gt_zones", "gt_soils",
                new String[] { "name" }, new String[] { "name" }, 0, false, con)));
        // The next task must still report 0 with one new layer, so the empty overlay's answer is
        // not carried over.
        controller.setActiveLayerName("gt_soils");
        controller.selectFeatures(new Vector<>(Arrays.asList("gt_soils.1")));
        runTask(controller.createTask_VecBuffer(0.1, 0.3, con));
    }

    @Test
    public void overlayTakesPlainPolygons() throws Exception {
        // POLYGON columns instead of MULTIPOLYGON, with the same squares as a1 and b1 in the
        // overlay test, so the overlap is again the unit square.
        createTable("gt_zones", "POLYGON", "name varchar(20), code integer");
        insert("gt_zones", "POLYGON((0 0, 2 0, 2 2, 0 2, 0 0))", "a1", 1);
        createTable("gt_soils", "POLYGON", "name varchar(20)");
        insert("gt_soils", "POLYGON((1 1, 3 1, 3 3, 1 3, 1 1))", "b1");
        addLayer("gt_zones");
        addLayer("gt_soils");

        MapLayer inter = runTask(controller.createTask_VecOverlay("gt_zones", "gt_soils",
                new String[] { "name", "code" }, new String[] { "name" }, 0, false, con));
        assertEquals("{1.0=a1|1|b1}", pieces(inter));
    }

    @Test
    public void overlayRetriesTouchingPolygonsInNegativeCoordinates() throws Exception {
        createTable("gt_zones", "MULTIPOLYGON", "name varchar(20), code integer");
        insert("gt_zones", "MULTIPOLYGON(((-3 -3, -1 -3, -1 -1, -3 -1, -3 -3)))", "a1", 1);
        createTable("gt_soils", "MULTIPOLYGON", "name varchar(20)");
        // b1 overlaps a1 from -2 to -1 on both axes, an area of 1.
        insert("gt_soils", "MULTIPOLYGON(((-2 -2, -0.5 -2, -0.5 -0.5, -2 -0.5, -2 -2)))", "b1");
        // b2 only touches a1 along x = -3; their line fails the polygon check, so the overlay is
        // retried with every polygon grown by a tiny distance.
        insert("gt_soils", "MULTIPOLYGON(((-4 -3, -3 -3, -3 -1, -4 -1, -4 -3)))", "b2");
        addLayer("gt_zones");
        addLayer("gt_soils");

        MapLayer inter = runTask(controller.createTask_VecOverlay("gt_zones", "gt_soils",
                new String[] { "name", "code" }, new String[] { "name" }, 0, false, con));
        // The piece for a1 and b2 comes only from their shared edge, and its area rounds to 0.0 in
        // pieces.
        assertEquals("{0.0=a1|1|b2, 1.0=a1|1|b1}", pieces(inter));
    }

    @Test
    public void tasksAreNotStartedForWrongInput() throws Exception {
        createTable("gt_blocks", "MULTIPOLYGON", "name varchar(20)");
        insert("gt_blocks", "MULTIPOLYGON(((0 0, 1 0, 1 1, 0 1, 0 0)))", "x");
        createTable("gt_roads", "MULTILINESTRING", "name varchar(20)");
        insert("gt_roads", "MULTILINESTRING((0 0, 2 2))", "r");
        addLayer("gt_blocks");
        addLayer("gt_roads");
        controller.setActiveLayerName("gt_blocks");

        // No feature is selected yet, so the buffer task is refused and null comes back.
        assertNull("no selection", controller.createTask_VecBuffer(0.1, 0.3, con));
        controller.selectFeatures(new Vector<>(Arrays.asList("gt_blocks.1")));
        assertTrue(controller.selectionExists());
        assertNull("max equal to min", controller.createTask_VecBuffer(0.3, 0.3, con));
        assertNull("max below min", controller.createTask_VecBuffer(0.3, 0.1, con));
        // gt_roads holds lines, so an overlay with it is refused.
        assertNull("line layer", controller.createTask_VecOverlay("gt_blocks", "gt_roads",
                new String[] { "name" }, new String[] { "name" }, 0, false, con));
        // None of the refused calls may leave a task running on the executor.
        assertTrue(controller.getThreadedOpExecutor().getRunningTaskNames().isEmpty());
    }

    private static Set<String> publicTables() throws Exception {
        Set<String> names = new HashSet<>();
        try (Statement s = con.createStatement();
                ResultSet rs = s.executeQuery("SELECT tablename FROM pg_tables WHERE schemaname = 'public'")) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    private static void createTable(String name, String geomType, String columns) throws Exception {
        try (Statement s = con.createStatement()) {
            // Every table starts with a serial gid key and a the_geom column fixed to the given
            // type and SRID 4326; the column list is spliced in as raw SQL.
            s.executeUpdate("CREATE TABLE " + name + " (gid serial PRIMARY KEY, the_geom geometry("
                    + geomType + ", 4326), " + columns + ")");
        }
    }

    /** Inserts a row: the geometry as WKT, then values for the other columns in order. */
    private static void insert(String table, String wkt, Object... values) throws Exception {
        // DEFAULT fills gid from the serial sequence; the geometry is bound as text and parsed
        // with SRID 4326.
        StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (DEFAULT, ST_GeomFromText(?, 4326)");
        for (int i = 0; i < values.length; i++) {
            sql.append(", ?");
        }
        sql.append(')');
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            ps.setString(1, wkt);
            for (int i = 0; i < values.length; i++) {
                // Parameter 1 holds the WKT, so the i-th value binds at index i + 2; setObject
                // passes strings and integers on to the varchar and integer columns.
                ps.setObject(i + 2, values[i]);
            }
            ps.executeUpdate();
        }
    }

    private void addLayer(String table) throws Exception {
        // Wraps the table's feature source, taken from the store set in setUp, with no style
        // given.
        controller.getMapData().addMapLayer(new MapLayer(
                controller.getMapData().getPostgisDataStore().getFeatureSource(new NameImpl(table)), null));
    }

    /** Waits for the task, brings its result into the map and returns the layer it added. */
    private MapLayer runTask(String taskName) throws Exception {
        int before = controller.getMapData().getMapLayerCount();
        // An answer of 0 must come with exactly one more layer.
        assertEquals(0, awaitResults(taskName));
        assertEquals(before + 1, controller.getMapData().getMapLayerCount());
        // The new layer is taken at the old count, so this relies on the result being appended
        // after all existing layers.
        return controller.getMapData().getMapLayerByIndex(before);
    }

    /** Waits for the task and returns the answer of getCompletedTaskResults. */
    private int awaitResults(String taskName) throws Exception {
        assertNotNull("task not started", taskName);
        // Polls every 50 ms for at most 60 seconds, so a task that never finishes fails the test
        // instead of hanging it.
        long deadline = System.currentTimeMillis() + 60000;
        int result;
        // 1 while no task has completed yet
        while ((result = controller.getCompletedTaskResults()) == 1) {
            assertTrue("task still running", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        return result;
    }

    private static List<SimpleFeature> features(MapLayer layer) {
        List<SimpleFeature> list = new ArrayList<>();
        // Closed in finally, so a failed cast or read still releases the iterator.
        FeatureIterator it = layer.getFeatureSource().getFeatures().features();
        try {
            while (it.hasNext()) {
                list.add((SimpleFeature) it.next());
            }
        } finally {
            it.close();
        }
        return list;
    }

    /** Pieces by area (rounded to 0.1): their name_la1|code_la2|name_lb1, sorted. */
    private static String pieces(MapLayer layer) {
        TreeMap<Double, List<String>> byArea = new TreeMap<>();
        for (SimpleFeature f : features(layer)) {
            // Areas are rounded to one decimal so that nearly equal shapes share a key; for
            // example 0.9996 becomes round(9.996) / 10 = 1.0.
            double area = Math.round(((Geometry) f.getDefaultGeometry()).getArea() * 10) / 10.0;
            String attrs = f.getAttribute("name_la1") + "|" + f.getAttribute("code_la2") + "|" + f.getAttribute("name_lb1");
            // Pieces with the same rounded area collect in one list, and a missing attribute
            // prints as null.
            byArea.computeIfAbsent(area, a -> new ArrayList<>()).add(attrs);
        }
        StringBuilder sb = new StringBuilder("{");
        for (Double area : byArea.keySet()) {
            List<String> attrs = byArea.get(area);
            // Sorting each list, together with the TreeMap's ascending keys, makes the string
            // independent of the order in which the store returns features.
            attrs.sort(null);
            sb.append(sb.length() > 1 ? ", " : "").append(area).append('=').append(String.join(" ", attrs));
        }
        return sb.append('}').toString();
    }

    private static Geometry point(double x, double y) {
        return new GeometryFactory().createPoint(new Coordinate(x, y));
    }
}
