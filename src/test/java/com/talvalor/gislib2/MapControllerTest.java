/*
 * Exercises MapController and MapData on the example map, 800 x 600 metres drawn on an 800 x 600
 * pixel screen, where one pixel is one metre and map y grows upward, so pixel row r is map y 600 -
 * r. Every test starts from a freshly built map rendered once at that size. The tests cover
 * adding, moving and deleting layers with their observer events, rendering of fills, selection and
 * ruler, view navigation, selection by area, query and ids, attribute queries, distance and area
 * measures, and legend images and files, with a few run on a WGS84 degree map.
 */
package com.talvalor.gislib2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvalor.gislib2.example.MapExample;
import com.talvalor.gislib2.legend.ColorThemeFactory;
import com.talvalor.gislib2.legend.LayerLegInfo;
import com.talvalor.gislib2.legend.MapLayerLegend;
import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.Utils;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.measure.unit.SI;

import org.geotools.data.memory.MemoryDataStore;
import org.geotools.map.MapLayer;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.junit.Before;
import org.junit.Test;

public class MapControllerTest {

    /**
     * Same size as the example map's 800 x 600 metres, so pixel (x, r) shows map point (x, 600 -
     * r).
     */
    private static final Rectangle SCREEN = new Rectangle(0, 0, 800, 600);

    private MapController mc;
    private MapData md;

    @Before
    public void createMap() throws Exception {
        mc = MapExample.createMap();
        md = mc.getMapData();
        // Each test starts from this first render of the whole map at SCREEN size.
        mc.getRenderedMap(SCREEN);
    }

    /** Compares a colour with a pixel, alpha included. */
    private void assertColor(Color expected, int argb) {
        Color c = new Color(argb, true);
        assertEquals(expected.getAlpha(), c.getAlpha(), 3);
        assertEquals(expected.getRed(), c.getRed(), 3);
        assertEquals(expected.getGreen(), c.getGreen(), 3);
        assertEquals(expected.getBlue(), c.getBlue(), 3);
    }

    /**
     * Looks the colour up through the legend element for an attribute value, so expected colours
     * follow whatever classes the legend holds.
     */
    private Color fillOf(String layerId, Object value) {
        return md.getMapLayerLegend(layerId).getLayerLegend().getElemByValue(value).getFillColor();
    }

    /** The values of one attribute, from the attribute maps keyed "layer;type;title;attribute;type". */
    private Collection<Object> valuesOf(LinkedHashMap<String, LinkedHashMap<String, Object>> attrs, String attr) {
        for (String key : attrs.keySet()) {
            // Index 3 of the key is the attribute name; with no match the method returns null and
            // the caller's toString throws NullPointerException.
            if (key.split(";")[3].equals(attr)) {
                return attrs.get(key).values();
            }
        }
        return null;
    }

    @Test
    public void managesLayersAndNotifiesObservers() throws Exception {
        Vector<Integer> events = new Vector<Integer>();
        // Each notification's MapEvent type is recorded in arrival order for the check at the end.
        mc.addObserver((o, arg) -> events.add(((MapEvent) arg).getEventType()));
        MemoryDataStore store = new MemoryDataStore();
        MapLayerLegend legend = MapLayerLegend.generateSimpleLegend(Color.RED, Color.YELLOW, 255, 1);
        // Passing a bare MapLayerLegend here and a LayerLegInfo below covers both forms: the first
        // is wrapped, the second is kept as the same instance.
        md.addMapLayer(MapExample.createLayer(store, "plots", GisUtils.LTYPE_POLYGONS, null,
                new String[] {"MULTIPOLYGON(((10 10, 20 10, 20 20, 10 10)))"}, new Object[] {"p"}, new Object[] {1}), legend);
        LayerLegInfo info = new LayerLegInfo(GisUtils.LTYPE_POINTS, legend, "VALUE", GisUtils.INTEGER);
        md.addMapLayer(MapExample.createLayer(store, "wells", GisUtils.LTYPE_POINTS, null,
                new String[] {"MULTIPOINT((15 15))"}, new Object[] {"w"}, new Object[] {2}), info);

        // New layers go after the three example layers, in the order added.
        assertArrayEquals(new String[] {"districts", "roads", "towns", "plots", "wells"}, md.getMapLayersIDs());
        assertSame(legend, md.getMapLayerLegend("plots").getLayerLegend());
        assertSame(info, md.getMapLayerLegend("wells"));

        md.setVisible("roads", false);
        assertFalse(md.getMapLayerByID("roads").isVisible());
        // Moves wells from index 4, the last, to index 0.
        md.moveMapLayer(4, 0);
        assertEquals(0, md.getMapLayerIndex("wells"));
        md.deleteMapLayer("plots");
        assertNull(md.getMapLayerByID("plots"));
        // Deleting a layer also drops its selection attribute entry.
        assertNull(md.getMapLayerSelAttr("plots"));
        md.setMapLayerLegend("wells", new LayerLegInfo(GisUtils.LTYPE_POINTS, legend));
        assertEquals(4, md.getMapLayerCount());
        // Six events, one per change above in call order; both adds report the same type.
        assertEquals("[100, 100, 102, 103, 101, 104]", events.toString());
    }

    @Test
    public void rendersLayersSelectionAndRulerAndRedrawsAfterANewLegend() throws Exception {
        // the default map background is transparent, so the pixels hold the legend colours
        BufferedImage img = mc.getRenderedMap(SCREEN);
        // map (100, 250) lies in the district with VALUE 120, map (700, 250) in the one with 450
        assertColor(fillOf("districts", 120), img.getRGB(100, 350));
        assertColor(fillOf("districts", 450), img.getRGB(700, 350));
        assertNotEquals(img.getRGB(100, 350), img.getRGB(700, 350));
        // the ruler's bar starts 5 px right of the left edge, 28 px above the bottom
        assertColor(Color.DARK_GRAY, img.getRGB(5, 572));

        // the selection overlay covers the selected district with its pattern
        int[] before = img.getRGB(90, 340, 20, 20, null, 0, 20);
        mc.selectFeatures(new Envelope(90, 110, 240, 260), true);
        int[] after = mc.getRenderedMap(SCREEN).getRGB(90, 340, 20, 20, null, 0, 20);
        int changed = 0;
        for (int i = 0; i < before.length; i++) {
            changed += before[i] != after[i] ? 1 : 0;
        }
        // More than 200 of the 400 pixels must change, over half the box.
        assertTrue(changed > 200);

        // a zoom not yet drawn when the selection is cleared is drawn: the view is all East district
        mc.zoomMapIn(new Envelope(400, 800, 0, 300));
        mc.clearSelection();
        assertColor(fillOf("districts", 450), mc.getRenderedMap(SCREEN).getRGB(100, 350));
        MapLayerLegend legend = MapLayerLegend.generateSimpleLegend(Color.BLACK, Color.RED, 255, 1);
        md.setMapLayerLegend("districts", new LayerLegInfo(GisUtils.LTYPE_POLYGONS, legend));
        // The fill of the new legend, its second colour, replaces the default one at the same
        // pixel.
        assertColor(Color.RED, mc.getRenderedMap(SCREEN).getRGB(100, 350));
    }

    @Test
    public void rulerBarMatchesItsLabelOnADegreeMap() throws Exception {
        MapController geo = new MapController(DefaultGeographicCRS.WGS84);
        geo.getMapData().addMapLayer(MapExample.createLayer(new MemoryDataStore(), "area", GisUtils.LTYPE_POLYGONS,
                DefaultGeographicCRS.WGS84, new String[] {"MULTIPOLYGON(((0 0, 10 0, 10 10, 0 10, 0 0)))"},
                new Object[] {"a"}, new Object[] {1}));
        // a 10 x 10 degree area on a 800 x 400 view: the view is 20 degrees wide, 40 px a degree
        BufferedImage img = geo.getRenderedMap(new Rectangle(0, 0, 800, 400));
        Vector<Point2D> ref = new Vector<Point2D>();
        ref.add(new Point2D.Double(0, 0));
        ref.add(new Point2D.Double(1, 0));
        // refLength is one degree along the equator in metres, so fine[last] / refLength is the
        // bar length in degrees, and times 40 gives pixels.
        double refLength = geo.computeDistance(ref);
        double[] fine = Utils.computeFineValues(refLength);
        double expectedPx = fine[fine.length - 1] / refLength * 40;
        int x = 5;
        // Row 372 is 28 px above the bottom of the 400 px image; the scan walks right from the
        // bar's start at x = 5 while the next pixel still has the bar colour.
        while (new Color(img.getRGB(x + 1, 372)).equals(Color.DARK_GRAY)) {
            x++;
        }
        assertEquals(expectedPx, x - 5, 2);
    }

    @Test
    public void navigatesTheView() {
        mc.zoomMapIn(400, 300);
        // Zooming in at (400, 300) halves the 800 x 600 view around that point.
        assertEquals(new Envelope(200, 600, 150, 450), mc.getCurGeoRect());
        mc.zoomMapIn(new Envelope(100, 200, 100, 200));
        assertEquals(new Envelope(100, 200, 100, 200), mc.getCurGeoRect());
        mc.zoomMapOut(150, 150);
        // Zooming out grows the 100 m width to 100 * 4 / 3, about 133.3 m.
        assertEquals(100 * 4 / 3.0, mc.getCurGeoRect().getWidth(), 1e-9);
        mc.zoomMapPrev();
        assertEquals(new Envelope(100, 200, 100, 200), mc.getCurGeoRect());
        mc.panMap(-50, -20);
        // panMap moves the view opposite to its arguments: -50, -20 shifts the view by +50 in x
        // and +20 in y.
        assertEquals(new Envelope(150, 250, 120, 220), mc.getCurGeoRect());
        mc.zoomMapToLayer("towns");
        // The view becomes the towns' extent, 200..600 by 150..450.
        assertEquals(new Envelope(200, 600, 150, 450), mc.getCurGeoRect());
        mc.selectFeatures(new Envelope(500, 520, 100, 120), true);
        mc.zoomMapToSelection();
        // The selected district is East, 400..800 by 0..300, and the view fits it.
        assertEquals(new Envelope(400, 800, 0, 300), mc.getCurGeoRect());
        mc.unzoomMap();
        assertEquals(new Envelope(0, 800, 0, 600), mc.getCurGeoRect());
    }

    @Test
    public void padsAPointSelectionByAFewPixelsOnADegreeMap() throws Exception {
        MapController geo = new MapController(DefaultGeographicCRS.WGS84);
        geo.getMapData().addMapLayer(MapExample.createLayer(new MemoryDataStore(), "wells", GisUtils.LTYPE_POINTS,
                DefaultGeographicCRS.WGS84, new String[] {"MULTIPOINT((10 50))", "MULTIPOINT((20 40))"},
                new Object[] {"a", "b"}, new Object[] {1, 2}));
        geo.setActiveLayerName("wells");
        geo.getRenderedMap(new Rectangle(0, 0, 100, 100));
        geo.selectFeatures("NAME = 'a'");
        // One point has no extent, so the view width comes from the padding alone: 0.4 degree at
        // 0.1 degree a pixel is four pixels across, two on each side of the point.
        geo.zoomMapToSelection();
        Envelope view = geo.getCurGeoRect();
        assertTrue(view.contains(10, 50));
        // two pixels of a 10 degree wide view on 100 px
        assertEquals(0.4, view.getWidth(), 1e-6);
    }

    @Test
    public void selectsByAreaQueryAndIds() throws Exception {
        mc.setActiveLayerName("districts");
        // true replaces the selection and false adds to it, hence one, then two, then one id.
        mc.selectFeatures(new Envelope(90, 110, 240, 260), true);
        Vector<String> first = mc.getSelectedFeatureIds();
        assertEquals(1, first.size());
        mc.selectFeatures(new Envelope(690, 710, 240, 260), false);
        assertEquals(2, mc.getSelectedFeatureIds().size());
        mc.selectFeatures(new Envelope(690, 710, 240, 260), true);
        Vector<String> east = mc.getSelectedFeatureIds();
        assertEquals(1, east.size());

        // Apart from South at 900, which the NAME test excludes, only East has VALUE above 400.
        mc.selectFeatures("VALUE > 400 AND NAME <> 'South'");
        assertEquals(east, mc.getSelectedFeatureIds());
        mc.selectFeatures(first);
        assertEquals(first, mc.getSelectedFeatureIds());

        // The selected North feature is copied into a new layer appended at index 3 and titled by
        // the argument.
        mc.addSelFeaturesAsMapLayer("Selected");
        assertEquals(4, md.getMapLayerCount());
        assertEquals("Selected", md.getMapLayerByIndex(3).getTitle());
        assertEquals(1, md.getMapLayerByIndex(3).getFeatureSource().getFeatures().size());

        mc.clearSelection();
        // After clearing, the id list is null rather than empty.
        assertNull(mc.getSelectedFeatureIds());
        try {
            mc.selectFeatures("VALUE >");
            fail("a malformed query must throw");
        } catch (Exception ex) {
            // The selection was already cleared, so this checks that a failing query leaves none
            // behind.
            assertFalse(mc.selectionExists());
        }
    }

    @Test
    public void queriesAttributesInAnArea() {
        mc.setActiveLayerName("districts");
        // The area straddles x = 400 and y = 300, so it touches all three districts.
        Envelope area = new Envelope(350, 450, 250, 350);
        mc.updateAttrViewArea(area);
        // The controller keeps the given envelope instance itself.
        assertSame(area, mc.getAttrViewArea());
        assertEquals("[North, East, South]", valuesOf(mc.getAttrsInArea(area), "NAME").toString());
        mc.selectFeatures(new Envelope(90, 110, 240, 260), true);
        assertEquals("[North]", valuesOf(mc.getAttrsInSelection(), "NAME").toString());
    }

    @Test
    public void measuresDistancesAreasAndLengths() throws Exception {
        Vector<Point2D> pts = new Vector<Point2D>();
        pts.add(new Point2D.Double(0, 0));
        pts.add(new Point2D.Double(300, 400));
        // A 300-400-500 right triangle, measured in plane metres.
        assertEquals(500, mc.computeDistance(pts), 1e-9);

        MapController geo = new MapController(DefaultGeographicCRS.WGS84);
        geo.getMapData().addMapLayer(MapExample.createLayer(new MemoryDataStore(), "p", GisUtils.LTYPE_POINTS,
                DefaultGeographicCRS.WGS84, new String[] {"MULTIPOINT((0 0))", "MULTIPOINT((1 1))"},
                new Object[] {"a", "b"}, new Object[] {1, 2}));
        Vector<Point2D> equator = new Vector<Point2D>();
        equator.add(new Point2D.Double(0, 0));
        equator.add(new Point2D.Double(1, 0));
        // On WGS84 one degree of longitude along the equator is about 111319.49 m, so distances on
        // a degree map come out in metres, not degrees.
        assertEquals(111319.49, geo.computeDistance(equator), 0.01);

        mc.setActiveLayerName("districts");
        mc.selectFeatures(new Envelope(90, 110, 240, 260), true);
        // The selected North district is 400 x 300: area 120000, perimeter 2 * (400 + 300) = 1400.
        assertEquals(400 * 300, mc.computeSelPolygonsArea(), 1e-6);
        assertEquals(1400, mc.computeSelGeomPerimeterLength(), 1e-6);
    }

    @Test
    public void drawsAndSavesLegends() throws Exception {
        // ten plots with distinct values get the default legend of 8 ranges of VALUE
        String[] wkt = new String[10];
        Object[] names = new Object[10];
        Object[] values = new Object[10];
        for (int i = 0; i < 10; i++) {
            // Plot i is a right triangle over x i..i+1, y 0..1, with VALUE i * 10, so values run
            // from 0 to 90.
            wkt[i] = "MULTIPOLYGON(((" + i + " 0, " + (i + 1) + " 0, " + i + " 1, " + i + " 0)))";
            names[i] = "p" + i;
            values[i] = i * 10;
        }
        md.addMapLayer(MapExample.createLayer(new MemoryDataStore(), "plots", GisUtils.LTYPE_POLYGONS, null, wkt, names, values));
        md.addMapLayer(MapExample.createLayer(new MemoryDataStore(), "lots", GisUtils.LTYPE_POLYGONS, null, wkt, names, values),
                       MapLayerLegend.generateSimpleLegend(Color.RED, Color.YELLOW, 255, 1));
        MapLayerLegend legend = md.getMapLayerLegend("plots").getLayerLegend();
        assertEquals(MapLayerLegend.LEG_TYPE_RANGE, legend.getType());
        assertEquals(8, legend.getVecElems().size());
        // The lowest and highest values fall in the first and last of the eight ranges.
        assertSame(legend.getVecElems().get(0), legend.getElemByValue(0));
        assertSame(legend.getVecElems().get(7), legend.getElemByValue(90));
        BufferedImage img = mc.getRenderedMapLayerLegend("plots");
        assertEquals(5 + 25 * 9 + 1, img.getHeight());

        File f = File.createTempFile("legends", ".xml");
        f.deleteOnExit();
        md.saveLayerLegendsToFile(f.getPath());
        String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(xml.contains("<LLEGS>"));
        // split yields one more piece than there are tags, so five MAPLEG and five LID entries:
        // the three example layers plus plots and lots.
        assertEquals(5, xml.split("<MAPLEG>").length - 1);
        assertEquals(5, xml.split("<LID>").length - 1);
        assertTrue(xml.contains("<LID>lots</LID>"));
    }
}
