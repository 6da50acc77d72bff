package com.talvalor.gislib2;

import static org.junit.Assert.assertEquals;

import com.talvalor.gislib2.example.MapExample;
import com.talvalor.gislib2.utils.Utils;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Mouse gestures on an 812x612 pane: with indent 6 the map area is 800x600 pixels showing the
 * example's 800x600 metres, so a pixel is one metre and component (6 + x, 6 + y) is map (x, 600 - y).
 */
public class MapPaneTest {

    private MapController mc;
    private MapPane pane;
    /** The "screen": what a shown window would give getGraphics() to draw on. */
    private final BufferedImage screen = new BufferedImage(812, 612, BufferedImage.TYPE_INT_ARGB);
    private int repaints;

    @Before
    public void setUp() throws Exception {
        mc = MapExample.createMap();
        pane = new MapPane(mc) {
            @Override
            public Graphics getGraphics() {
                // Every call draws on the shared image, so anything painted outside paint(), such
                // as the measure label, ends up in screen.
                Graphics g = screen.createGraphics();
                // The font is set so that label widths match the FontMetrics used in the measure
                // test.
                g.setFont(getFont());
                return g;
            }

            @Override
            public void repaint() {
                repaints++;
                // Counts the call but still repaints.
                super.repaint();
            }
        };
        pane.setSize(812, 612);
        // The first paint sets the viewport that mouse positions are converted through.
        paint();
    }

    /** What the window does when shown and on a repaint: paint, which renders the viewport. */
    private void paint() {
        Graphics2D g = screen.createGraphics();
        pane.paint(g);
        g.dispose();
    }

    private void mouse(int id, int x, int y) {
        // A drag reports NOBUTTON as the changed button and shows the button as held only through
        // BUTTON1_DOWN_MASK. Press, release and click name BUTTON1.
        int button = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        pane.dispatchEvent(new MouseEvent(pane, id, 0L, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, button));
    }

    private void click(int x, int y) {
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
        mouse(MouseEvent.MOUSE_CLICKED, x, y);
    }

    private void drag(int x1, int y1, int x2, int y2) {
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
        // A midpoint step comes before the end point, so the drag has more than one motion event.
        mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
    }

    private static void assertEnvelope(Envelope expected, Envelope actual, double tol) {
        assertEquals(expected.getMinX(), actual.getMinX(), tol);
        assertEquals(expected.getMaxX(), actual.getMaxX(), tol);
        assertEquals(expected.getMinY(), actual.getMinY(), tol);
        assertEquals(expected.getMaxY(), actual.getMaxY(), tol);
    }

    @Test
    public void selectModeClickSelectsFeatureUnderItAndDragSelectsRectangle() {
        mc.setMapMode(MapController.MODE_SELECTING);
        click(206, 156); // map (200, 450): inside South only
        // South is the third feature created.
        assertEquals(Arrays.asList("districts.3"), mc.getSelectedFeatureIds());

        drag(106, 256, 306, 356); // map x 100..300, y 250..350: North and South, not East
        assertEquals(new HashSet<String>(Arrays.asList("districts.1", "districts.3")),
                new HashSet<String>(mc.getSelectedFeatureIds()));
    }

    @Test
    public void zoomInModeDragZoomsToRectangleAndZoomOutModeClickZoomsOut() {
        mc.setMapMode(MapController.MODE_MAP_ZOOMING);
        drag(106, 106, 506, 406); // map x 100..500, y 200..500
        assertEnvelope(new Envelope(100, 500, 200, 500), mc.getCurGeoRect(), 1.0);
        paint(); // the window repaints on the zoom event, rendering the new view

        // The 400x300 m view fills the pane: half a metre a pixel; the centre is map (300, 350).
        mc.setMapMode(MapController.MODE_MAP_ZOOMING_OUT);
        click(406, 306);
        // w and h are half-extents, 266.7 and 200.
        double w = 400 / 3.0 * 2, h = 300 / 3.0 * 2; // zoomMapOut: a third of the extent * factor 2
        assertEnvelope(new Envelope(300 - w, 300 + w, 350 - h, 350 + h), mc.getCurGeoRect(), 0.5);
    }

    @Test
    public void panModeDragMovesViewByDragDistanceInMapUnits() {
        mc.zoomMapIn(new Envelope(200, 600, 150, 450)); // half a metre a pixel
        paint();
        mc.setMapMode(MapController.MODE_MAP_PANNING);
        drag(206, 206, 306, 266); // 100 px right, 60 px down: the map follows, the view goes left, up
        // At 0.5 m a pixel, 100 px and 60 px are 50 m and 30 m. So 200..600 becomes 150..550, and
        // 150..450 becomes 180..480.
        assertEnvelope(new Envelope(150, 550, 180, 480), mc.getCurGeoRect(), 0.5);
    }

    @Test
    public void measureModeDragShowsDistanceAtReleasePoint() {
        mc.setMapMode(MapController.MODE_DIST_MEASURING);
        drag(106, 306, 406, 306); // 300 px = 300 m

        // showDistanceOnMap draws a red-framed box with the label at the release point.
        String label = Utils.roundValue(300.0, 2, false) + " m";
        FontMetrics fm = screen.createGraphics().getFontMetrics(pane.getFont());
        int w = fm.stringWidth(label) + 4, h = fm.getHeight() + 4;
        BufferedImage ref = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = ref.createGraphics();
        g.setFont(pane.getFont());
        g.setColor(new Color(255, 255, 204));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        g.drawString(label, 2, h - 2);
        g.dispose();

        // The frame's corner is drawn at the release point itself.
        assertEquals(Color.RED.getRGB(), screen.getRGB(406, 306));
        // Starting at 1 skips the frame's top row and left column. The inside must match the
        // reference exactly.
        for (int i = 1; i < w; i++) {
            for (int j = 1; j < h; j++) {
                assertEquals("label pixel " + i + "," + j, ref.getRGB(i, j), screen.getRGB(406 + i, 306 + j));
            }
        }
    }

    @Test
    public void attributeModeDragSetsViewAreaToDraggedRectangle() {
        mc.setMapMode(MapController.MODE_ATTR_VIEWING);
        drag(106, 106, 306, 256); // map x 100..300, y 350..500 (not shifted by the 6 px indent)
        assertEnvelope(new Envelope(100, 300, 350, 500), mc.getAttrViewArea(), 1.0);
    }

    @Test
    public void resizeRepaints() {
        repaints = 0;
        // Exactly one repaint is expected per resize event.
        pane.dispatchEvent(new ComponentEvent(pane, ComponentEvent.COMPONENT_RESIZED));
        assertEquals(1, repaints);
    }
}
