/*
 * Builds an example map of three vector layers held in one in-memory GeoTools store, then either
 * renders it to a PNG file or shows it in a Swing window with a toolbar of map modes. main calls
 * createMap, which calls createLayer once per layer to define a NAME and VALUE schema and fill it
 * from WKT strings before adding the layer to the controller's map data. The tests reuse createMap
 * and createLayer to build their maps.
 */
package com.talvalor.gislib2.example;

import com.talvalor.gislib2.MapController;
import com.talvalor.gislib2.MapPane;
import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.measure.unit.SI;
import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ButtonGroup;
import javax.swing.SwingUtilities;

import org.geotools.data.DataStore;
import org.geotools.data.memory.MemoryDataStore;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * The library's start: three small layers in a memory store shown in a map pane, or, given an
 * output file, the rendered map written to that PNG.
 */
public class MapExample {

    public static void main(String[] args) throws Exception {
        final MapController mapController = createMap();
        if (args.length > 0) {
            // The 800 x 600 pixel image matches the 800 x 600 metre extent of the districts, so
            // one pixel stands for one metre; exit ends the program before any window is built.
            ImageIO.write(mapController.getRenderedMap(new Rectangle(0, 0, 800, 600)), "png", new File(args[0]));
            System.exit(0);
        }
        // Swing components are created on the event dispatch thread; main returns right after
        // scheduling this.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showMap(mapController);
            }
        });
    }

    /**
     * Builds a planar map (metres) with districts (polygons with a numeric attribute), roads
     * (lines) and towns (points), each with its default legend.
     */
    public static MapController createMap() throws Exception {
        MapController mapController = new MapController(SI.METER);
        DataStore store = new MemoryDataStore();
        // The three districts tile the whole 0..800 by 0..600 area without overlap: two 400 x 300
        // blocks along y 0..300 and one 800 x 300 strip along y 300..600.
        mapController.getMapData().addMapLayer(createLayer(store, "districts", GisUtils.LTYPE_POLYGONS, null,
                new String[] {
                    "MULTIPOLYGON(((0 0, 400 0, 400 300, 0 300, 0 0)))",
                    "MULTIPOLYGON(((400 0, 800 0, 800 300, 400 300, 400 0)))",
                    "MULTIPOLYGON(((0 300, 800 300, 800 600, 0 600, 0 300)))"},
                new Object[] {"North", "East", "South"}, new Object[] {120, 450, 900}));
        mapController.getMapData().addMapLayer(createLayer(store, "roads", GisUtils.LTYPE_LINES, null,
                new String[] {
                    "MULTILINESTRING((50 50, 750 550))",
                    "MULTILINESTRING((50 550, 400 150, 750 50))"},
                new Object[] {"A1", "B2"}, new Object[] {1, 2}));
        // The towns span x 200..600 and y 150..450, a 400 x 300 box with the same 4:3 shape as the
        // whole map.
        mapController.getMapData().addMapLayer(createLayer(store, "towns", GisUtils.LTYPE_POINTS, null,
                new String[] {"MULTIPOINT((200 150))", "MULTIPOINT((600 150))", "MULTIPOINT((400 450))"},
                new Object[] {"Ash", "Elm", "Oak"}, new Object[] {1500, 3200, 800}));
        mapController.setActiveLayerName("districts");
        return mapController;
    }

    /**
     * Creates a layer with the attributes NAME (text) and VALUE (integer) in the store and adds one
     * feature per WKT geometry.
     */
    public static MapLayer createLayer(DataStore store, String id, int type, CoordinateReferenceSystem crs,
                                       String[] wkt, Object[] names, Object[] values) throws Exception {
        // builder.add fills attributes strictly by position, so the loop below must add values in
        // schema order; the LinkedHashMap keeps NAME ahead of VALUE for that.
        LinkedHashMap<String, int[]> attrs = new LinkedHashMap<String, int[]>();
        attrs.put("NAME", new int[] {GisUtils.STRING, 20});
        attrs.put("VALUE", new int[] {GisUtils.INTEGER});
        LayerEditorUtils.createVectorLayer(id, type, crs, attrs, store);
        MapLayer layer = new MapLayer(store.getFeatureSource(id), null);

        SimpleFeatureBuilder builder = new SimpleFeatureBuilder((SimpleFeatureType) layer.getFeatureSource().getSchema());
        WKTReader reader = new WKTReader();
        Vector<SimpleFeature> features = new Vector<SimpleFeature>();
        // names and values are read at the same index as wkt, so each needs at least wkt.length
        // entries or the loop throws ArrayIndexOutOfBoundsException; a malformed WKT string makes
        // read throw a ParseException that propagates.
        for (int i = 0; i < wkt.length; i++) {
            builder.add(reader.read(wkt[i]));
            builder.add(names[i]);
            builder.add(values[i]);
            // A null id leaves the feature id to be generated; buildFeature also resets the
            // builder, so each pass starts with an empty value list.
            features.add(builder.buildFeature(null));
        }
        // Features reach the layer in one call after the loop, so an exception part way through
        // leaves the new layer empty.
        LayerEditorUtils.addFeatures(layer, features);
        return layer;
    }

    private static void showMap(MapController mapController) {
        MapPane mapPane = new MapPane(mapController);
        JToolBar toolBar = new JToolBar();
        ButtonGroup group = new ButtonGroup();
        // names and modes are parallel arrays: button i sets modes[i], so both must keep the same
        // length and order.
        String[] names = {"Attributes", "Select", "Zoom in", "Zoom out", "Pan", "Measure"};
        int[] modes = {MapController.MODE_ATTR_VIEWING, MapController.MODE_SELECTING, MapController.MODE_MAP_ZOOMING,
                MapController.MODE_MAP_ZOOMING_OUT, MapController.MODE_MAP_PANNING, MapController.MODE_DIST_MEASURING};
        for (int i = 0; i < names.length; i++) {
            // The lambda needs an effectively final value, which the loop index i is not, so the
            // mode is copied per pass.
            final int mode = modes[i];
            JToggleButton button = new JToggleButton(names[i], i == 1);
            button.addActionListener(e -> mapController.setMapMode(mode));
            group.add(button);
            toolBar.add(button);
        }
        // The Select button starts pressed without firing its listener, which is added only after
        // construction, so the controller's mode is set here to match.
        mapController.setMapMode(MapController.MODE_SELECTING);

        JFrame frame = new JFrame("gislib2 example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(toolBar, BorderLayout.NORTH);
        frame.getContentPane().add(mapPane, BorderLayout.CENTER);
        frame.setSize(820, 680);
        frame.setVisible(true);
    }
}
