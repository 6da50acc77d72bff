/*
 * Drives a MapPane through map modes 7, 8 and 9 with synthetic mouse events, then checks what the
 * "parcels" layer holds afterwards. Each test sets the mode and sends presses, drags and clicks
 * through mouse, which turns map units into pane pixels. The pane finishes its work on
 * SwingWorkers, so each test calls await until the controller's observer has logged the expected
 * MapEvent type. setUp fixes the view before any event is sent, so the pixel mapping in the class
 * comment applies.
 */
package com.talvalor.gislib2.maped;

import static com.talvalor.gislib2.maped.FeatureEditingTest.A;
import static com.talvalor.gislib2.maped.FeatureEditingTest.B;
import static com.talvalor.gislib2.maped.FeatureEditingTest.read;
import static com.talvalor.gislib2.maped.FeatureEditingTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvalor.gislib2.MapController;
import com.talvalor.gislib2.MapData;
import com.talvalor.gislib2.MapEvent;
import com.talvalor.gislib2.MapPane;
import com.talvalor.gislib2.utils.GisUtils;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.measure.unit.SI;

import org.geotools.data.memory.MemoryDataStore;
import org.geotools.map.MapLayer;
import org.junit.Before;
import org.junit.Test;

/**
 * Modes 7, 8 and 9 of a MapPane driven by mouse events, no window. The pane (312 x 212, margin
 * 6 px) shows map -5..25 x -5..15 at 10 px per unit, so map (x, y) is at pane point
 * (56 + 10x, 156 - 10y).
 */
public class MapPaneEditingTest {

    MapController mc = new MapController(SI.METER);
    MapPane pane;
    MapLayer parcels;
    /**
     * Observers append here while the test thread reads the list in await; a copy-on-write list
     * lets contains iterate while add runs.
     */
    List<Integer> events = new CopyOnWriteArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        parcels = FeatureEditingTest.addLayer(mc, new MemoryDataStore(), "parcels", GisUtils.LTYPE_POLYGONS, true, A, B);
        mc.setActiveLayerName("parcels");
        // Records the type of each MapEvent the controller reports, which the await conditions
        // look for.
        mc.addObserver((o, arg) -> events.add(((MapEvent) arg).getEventType()));
        // 312 - 2 * 6 = 300 px across 30 units and 200 px across 20 units give 10 px per unit, so
        // map (-5, 15) lands at pane (6, 6).
        mc.setInitialGeoRect(new Envelope(-5, 25, -5, 15));
        final BufferedImage screen = new BufferedImage(312, 212, BufferedImage.TYPE_INT_ARGB);
        pane = new MapPane(mc) {
            // what a pane on screen hands its mouse handlers to draw feedback on
            public Graphics getGraphics() {
                return screen.createGraphics();
            }
        };
        // With no window there is no layout to size the pane, so it is sized by hand to match the
        // image.
        pane.setSize(312, 212);
        mc.getRenderedMap(pane.getViewport()); // as painting does: fixes the view
    }

    private void mouse(int id, double mx, double my, int button, int clicks) {
        // Only buttons 1 and 3 get a down mask; NOBUTTON events carry none.
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK
                 : button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : 0;
        // Rounds to the nearest pixel, for example map (2, 7) becomes pane (76, 86).
        pane.dispatchEvent(new MouseEvent(pane, id, System.currentTimeMillis(), mask,
                (int) Math.round(56 + 10 * mx), (int) Math.round(156 - 10 * my), clicks, false, button));
    }

    private void click(double mx, double my, int clicks) {
        // Press, release and clicked share one click count, so a count of 2 makes this a
        // double-click.
        mouse(MouseEvent.MOUSE_PRESSED, mx, my, MouseEvent.BUTTON1, clicks);
        mouse(MouseEvent.MOUSE_RELEASED, mx, my, MouseEvent.BUTTON1, clicks);
        mouse(MouseEvent.MOUSE_CLICKED, mx, my, MouseEvent.BUTTON1, clicks);
    }

    private void drag(double x0, double y0, double x1, double y1) {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0, MouseEvent.BUTTON1, 1);
        // A single drag event jumps straight to the end point.
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, MouseEvent.NOBUTTON, 0);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1, MouseEvent.BUTTON1, 1);
    }

    /** Waits for the pane's SwingWorkers (and their done() on the event thread) until cond holds. */
    private static void await(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The empty task runs only after every event queued before it, such as a worker's done(),
        // has been handled.
        EventQueue.invokeAndWait(() -> { });
        assertTrue("timed out", cond.getAsBoolean());
    }

    private String captured() {
        MapData data = mc.getMapData();
        // Gives the captured ids as a string such as "[parcels.1]", or null while nothing is
        // captured.
        return data.featuresCaptureExists() ? data.getFeaturesCapture().getVecCapturedFid().toString() : null;
    }

    @Test
    public void addsFeatureByClicksInMode7() throws Exception {
        mc.setMapMode(MapController.MODE_ADDING_FEATURES);
        // Pane points (76, 86), (116, 86) and (116, 126); the count-2 click at (6, 3) ends the
        // shape without adding (6, 3) again, and the ring closes back to (2, 7).
        click(2, 7, 1);
        click(6, 7, 1);
        click(6, 3, 1);
        click(6, 3, 2);
        await(() -> events.contains(MapEvent.MAP_EVENT_ADD_FEATURE));
        assertEquals(row(null, "MULTIPOLYGON (((2 7, 6 7, 6 3, 2 7)))"), read(parcels).get("parcels.3"));
    }

    @Test
    public void dragsSharedVertexAndInsertsVertexInMode8() throws Exception {
        mc.setMapMode(MapController.MODE_CAPTURING_FEATURES);
        // Clicking inside parcels.1 at pane (66, 146) captures it for the vertex drag below.
        click(1, 1, 1);
        await(() -> "[parcels.1]".equals(captured()));
        // The corner (10, 10), pane (156, 56), belongs to both parcels, so moving it to (12, 11)
        // changes both rings.
        drag(10, 10, 12, 11);
        await(() -> events.contains(MapEvent.MAP_EVENT_EDIT_FEATURE));
        assertEquals(row("f1", "MULTIPOLYGON (((0 0, 10 0, 12 11, 0 10, 0 0)))"), read(parcels).get("parcels.1"));
        assertEquals(row("f2", "MULTIPOLYGON (((10 0, 20 0, 20 10, 12 11, 10 0)))"), read(parcels).get("parcels.2"));

        // Clearing drops the drag's edit event, so the next await waits for a new one.
        events.clear();
        mouse(MouseEvent.MOUSE_MOVED, 5, 0, MouseEvent.NOBUTTON, 0);
        // The right-button press at (5, 0), pane (106, 156), lies on the edge from (0 0) to (10
        // 0), and the ring gains a vertex there.
        mouse(MouseEvent.MOUSE_PRESSED, 5, 0, MouseEvent.BUTTON3, 1);
        await(() -> events.contains(MapEvent.MAP_EVENT_EDIT_FEATURE));
        assertEquals(row("f1", "MULTIPOLYGON (((0 0, 5 0, 10 0, 12 11, 0 10, 0 0)))"), read(parcels).get("parcels.1"));
    }

    @Test
    public void dragsCapturedFeatureInMode9() throws Exception {
        mc.setMapMode(MapController.MODE_MOVING_FEATURES);
        mouse(MouseEvent.MOUSE_PRESSED, 15, 5, MouseEvent.BUTTON1, 1);
        await(() -> "[parcels.2]".equals(captured()));
        // The pointer moves by (17 - 15, 4 - 5) = (2, -1), so every vertex of parcels.2 shifts by
        // that amount while parcels.1 keeps its shape.
        mouse(MouseEvent.MOUSE_DRAGGED, 17, 4, MouseEvent.NOBUTTON, 0);
        mouse(MouseEvent.MOUSE_RELEASED, 17, 4, MouseEvent.BUTTON1, 1);
        await(() -> events.contains(MapEvent.MAP_EVENT_MOVE_FEATURE));
        assertEquals(row("f2", "MULTIPOLYGON (((12 -1, 22 -1, 22 9, 12 9, 12 -1)))"), read(parcels).get("parcels.2"));
        assertEquals(row("f1", A), read(parcels).get("parcels.1"));
    }
}
