/*
 * Reads layer facts through GisUtils from an in-memory "regions" layer: its type, id, numeric
 * attribute, attribute values and per-attribute maps. It also builds id and intersection filters,
 * lists the matching ids and bounds, and sums areas and perimeters.
 */
package com.talvalor.gislib2.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.vividsolutions.jts.geom.Envelope;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.geotools.data.memory.MemoryDataStore;
import org.geotools.feature.FeatureCollection;
import org.geotools.map.MapLayer;
import org.junit.Before;
import org.junit.Test;
import org.opengis.filter.Filter;

public class GisUtilsTest {

    private final MemoryDataStore store = new MemoryDataStore();
    private MapLayer layer;
    private Vector<String> ids;

    /** "regions": A/100 square at the origin, B/250 square at 20, A/no POP 3-4-5 triangle at 40. */
    @Before
    public void createRegions() throws Exception {
        ids = LayerEditorUtilsTest.addRegions(store, new Object[][] {
                {"POLYGON ((0 0, 0 10, 10 10, 10 0, 0 0))", "A", 100},
                {"POLYGON ((20 20, 20 30, 30 30, 30 20, 20 20))", "B", 250},
                {"POLYGON ((40 40, 40 44, 43 40, 40 40))", "A", null}});
        layer = new MapLayer(store.getFeatureSource("regions"), null);
    }

    @Test
    public void describesLayerAndReadsAttributeValues() {
        assertEquals(GisUtils.LTYPE_POLYGONS, GisUtils.getMapLayerType(layer));
        assertEquals("regions", GisUtils.getMapLayerID(layer));
        // NAME is a string, so POP is the first numeric attribute.
        assertArrayEquals(new Object[] {"POP", GisUtils.INTEGER}, GisUtils.getFirstNumericAttr(layer));
        // Values follow feature order, and the feature without POP gives null.
        assertArrayEquals(new Object[] {100, 250, null}, GisUtils.getAttributeValues(layer, "POP"));

        LinkedHashMap<Object, Integer> names = GisUtils.getDistinctAttributeValues(layer, "NAME");
        // Counts each distinct value in first-seen order: A twice, B once.
        assertEquals("{A=2, B=1}", names.toString());

        LinkedHashMap<String, LinkedHashMap<String, Object>> attrs = GisUtils.getVectorFeatureAttrs(layer);
        // One key per attribute, NAME before POP as the schema lists them, with the feature count
        // 3 among the fields.
        assertEquals(Arrays.asList("regions;3;regions;NAME;14", "regions;3;regions;POP;11"),
                new Vector<String>(attrs.keySet()));
        LinkedHashMap<String, Object> pops = attrs.get("regions;3;regions;POP;11");
        // Each inner map is keyed by feature id in layer order.
        assertEquals(ids, new Vector<String>(pops.keySet()));
        assertEquals(250, pops.get(ids.get(1)));
    }

    @Test
    public void selectsFeaturesByIdsAndByArea() throws Exception {
        // The ids are asked for in reverse, yet the result follows layer order.
        Vector<String> wanted = new Vector<String>(Arrays.asList(ids.get(2), ids.get(0)));
        assertEquals(Arrays.asList(ids.get(0), ids.get(2)),
                GisUtils.getFeatureIdsByFilter(layer, GisUtils.createIdsFilter(wanted)));

        // The box 25..45 overlaps B (20..30) and the triangle (40..43 by 40..44) but not the
        // square at 0..10.
        Filter hits = GisUtils.createIntersectionFilter(layer, new Envelope(25, 45, 25, 45));
        assertEquals(ids.subList(1, 3), GisUtils.getFeatureIdsByFilter(layer, hits));
        assertEquals(Arrays.asList(new Envelope(20, 30, 20, 30), new Envelope(40, 43, 40, 44)),
                GisUtils.getFeaturesBounds(layer, hits));

        FeatureCollection all = (FeatureCollection) layer.getFeatureSource().getFeatures();
        // Areas 100 + 100 + 3 * 4 / 2; perimeters 40 + 40 + (3 + 4 + 5).
        assertEquals(100 + 100 + 6, GisUtils.computeGeomAreaPerimeterLength(all, true), 1e-9);
        assertEquals(40 + 40 + 12, GisUtils.computeGeomAreaPerimeterLength(all, false), 1e-9);
    }
}
