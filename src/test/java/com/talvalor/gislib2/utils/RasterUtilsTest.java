/*
 * Tests the raster helpers end to end against real files in a temporary folder. A grid filled with
 * no-data is made with LayerEditorUtils.createArcgridCoverage, read through an ArcGridReader
 * wrapped in a MapLayer, and queried with GisUtils for layer type, id, no-data value, min/max and
 * per-cell values. It is then edited in place with rewriteGridCoverage and queried again through
 * the same reader. Other cases cover a geographic CRS, the GRASS layout chosen by the last
 * creation argument, and failures that must reach the caller.
 */
package com.talvalor.gislib2.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;

import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.MapLayer;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RasterUtilsTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so two tests can both write
     * "dem.asc" without seeing each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Pairs alternating key and value arguments into an insertion-ordered map, so ("0;1", 5,
     * "2;3", 7.5) gives {0;1=5, 2;3=7.5}. An odd argument count fails at rowColValue[i + 1] with
     * ArrayIndexOutOfBoundsException, and a non-String key fails the cast.
     */
    private static LinkedHashMap<String, Object> cells(Object... rowColValue) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < rowColValue.length; i += 2)
            m.put((String) rowColValue[i], rowColValue[i + 1]);
        return m;
    }

    @Test
    public void arcGridIsCreatedQueriedAndRewritten() throws Exception {
        File f = new File(tmp.getRoot(), "dem.asc");
        // 4 columns x 3 rows of 10 x 10 units on a local plane
        LayerEditorUtils.createArcgridCoverage(f.getPath(), 4, 3, -9999f,
                new ReferencedEnvelope(0, 40, 0, 30, DefaultEngineeringCRS.GENERIC_2D), false);
        assertTrue(f.isFile());
        assertFalse("no .prj for a local CRS", new File(tmp.getRoot(), "dem.prj").exists());

        ArcGridReader reader = new ArcGridReader(f);
        MapLayer layer = new MapLayer(reader, null);
        assertEquals(GisUtils.LTYPE_RASTER_GRID, GisUtils.getMapLayerType(layer));
        assertEquals("dem.asc", GisUtils.getMapLayerID(layer));
        assertEquals(-9999.0, GisUtils.getNoDataValue(layer), 0);
        assertNull("only no-data cells", GisUtils.getRasterMinMaxValues(layer, 0));

        // keys are "row;col"
        LayerEditorUtils.rewriteGridCoverage(reader, cells("0;1", 5, "2;3", 7.5));
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.US_ASCII);
        // The three rows are the last three lines of the file, top row first, so row 0 is third
        // from the end. The no-data cells are written as -9999 with no decimals, while 7.5 keeps
        // its fraction.
        assertEquals("-9999 5 -9999 -9999", lines.get(lines.size() - 3).trim());
        assertEquals("-9999 -9999 -9999 7.5", lines.get(lines.size() - 1).trim());
        assertFalse(new File(tmp.getRoot(), "dem.prj").exists());

        // the same reader sees the new values
        assertArrayEquals(new double[] {5, 7.5}, GisUtils.getRasterMinMaxValues(layer, 0), 0);
        // x 12..38, y 2..8: columns 1..3 of the bottom row (row 2)
        Envelope2D area = GeomUtils.envelopeToEnvelope2D(
                new com.vividsolutions.jts.geom.Envelope(12, 38, 2, 8), DefaultEngineeringCRS.GENERIC_2D);
        LinkedHashMap<String, LinkedHashMap<String, Object>> values = GisUtils.getRasterValues(layer, area, 0);
        // On 10-unit cells, x 12..38 spans columns 1 (12/10 floored) to 3 (38/10 rounded up, minus
        // one). For y 2..8 with the top edge at 30, both (30-8)/10 and (30-2)/10 floor to row 2.
        // That gives three column entries of one row each.
        assertEquals(3, values.size());
        LinkedHashMap<String, Object> col3 = values.get("dem.asc;5;dem.asc;3;13;-9999.0");
        assertEquals(1, col3.size());
        assertEquals(7.5, (Double) col3.get("2"), 0);
        // Column 1 was never rewritten, so it is still returned, holding the no-data value rather
        // than being skipped.
        assertEquals(-9999.0, (Double) values.get("dem.asc;5;dem.asc;1;13;-9999.0").get("2"), 0);
        // an area outside the grid gives null
        assertNull(GisUtils.getRasterValues(layer, GeomUtils.envelopeToEnvelope2D(
                new com.vividsolutions.jts.geom.Envelope(100, 110, 100, 110), null), 0));
    }

    @Test
    public void geographicGridKeepsItsPrjAndGrassIsRewrittenAsGrass() throws Exception {
        File asc = new File(tmp.getRoot(), "world.asc");
        LayerEditorUtils.createArcgridCoverage(asc.getPath(), 2, 2, -9999f,
                new ReferencedEnvelope(10, 12, 40, 42, DefaultGeographicCRS.WGS84), false);
        // A WGS84 envelope makes the creator write a .prj beside the grid, and reading it back
        // gives EPSG code 4326.
        assertTrue(new File(tmp.getRoot(), "world.prj").isFile());
        assertEquals(4326, GisUtils.getCrsEpsgCode(new ArcGridReader(asc).getCrs()));

        File grass = new File(tmp.getRoot(), "cost.grass");
        LayerEditorUtils.createArcgridCoverage(grass.getPath(), 3, 2, -9999f,
                new ReferencedEnvelope(0, 3, 0, 2, DefaultEngineeringCRS.GENERIC_2D), true);
        // The last argument true selects the GRASS ASCII layout; the CRS here is a local plane, so
        // no .prj is written.
        assertFalse(new File(tmp.getRoot(), "cost.prj").exists());
        ArcGridReader reader = new ArcGridReader(grass);
        LayerEditorUtils.rewriteGridCoverage(reader, cells("1;0", 3, "0;2", 1));
        List<String> lines = Files.readAllLines(grass.toPath(), StandardCharsets.US_ASCII);
        assertTrue(lines.get(0).startsWith("north:"));
        // In GRASS output, no-data cells are written as *. Rows still run top to bottom: row 0 has
        // 1 in column 2, and row 1 has 3 in column 0.
        assertEquals("* * 1", lines.get(lines.size() - 2).trim());
        assertEquals("3 * *", lines.get(lines.size() - 1).trim());
        MapLayer layer = new MapLayer(reader, null);
        // Read back, the * cells count as no-data, and the layer reports the -9999 given at
        // creation.
        assertEquals(-9999.0, GisUtils.getNoDataValue(layer), 0);
        assertArrayEquals(new double[] {1, 3}, GisUtils.getRasterMinMaxValues(layer, 0), 0);
    }

    @Test
    public void gridFailuresReachTheCaller() throws Exception {
        File f = new File(tmp.getRoot(), "dem.asc");
        ReferencedEnvelope bounds = new ReferencedEnvelope(0, 2, 0, 2, DefaultEngineeringCRS.GENERIC_2D);
        LayerEditorUtils.createArcgridCoverage(f.getPath(), 2, 2, -9999f, bounds, false);
        // row 5 is outside the two rows of the grid
        assertThrows(Exception.class, () -> LayerEditorUtils.rewriteGridCoverage(new ArcGridReader(f), cells("5;0", 1)));
        // The folder "none" is never created, so writing the file fails, and the exception must
        // propagate instead of being swallowed.
        assertThrows(Exception.class, () -> LayerEditorUtils.createArcgridCoverage(
                new File(tmp.getRoot(), "none/dem.asc").getPath(), 2, 2, -9999f, bounds, false));
    }
}
