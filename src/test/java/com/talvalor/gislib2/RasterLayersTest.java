/*
 * Checks raster layers added to a map. An ASCII grid without a projection file gets a default
 * range legend over its cell values, is drawn in those legend colours with the legend alpha and
 * its no-data cell transparent, and answers area queries cell by cell. A world-file PNG with a
 * projection file is drawn in its own pixel colours and sets the map's CRS, and a one-band image
 * gets a style on being added. Each test writes its files to a fresh temporary folder.
 */
package com.talvalor.gislib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talvalor.gislib2.legend.LayerLegInfo;
import com.talvalor.gislib2.legend.MapLayerLegend;
import com.talvalor.gislib2.utils.GisUtils;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;
import javax.measure.unit.SI;

import org.geotools.coverage.CoverageFactoryFinder;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.arcgrid.ArcGridReader;
import org.geotools.gce.image.WorldImageReader;
import org.geotools.map.MapLayer;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.parameter.GeneralParameterValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RasterLayersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void assertPixel(Color expected, BufferedImage img, int x, int y) {
        Color c = new Color(img.getRGB(x, y), true);
        String at = "pixel " + x + "," + y + " " + c;
        assertEquals(at, expected.getRed(), c.getRed(), 2);
        assertEquals(at, expected.getGreen(), c.getGreen(), 2);
        assertEquals(at, expected.getBlue(), c.getBlue(), 2);
        assertEquals(at, expected.getAlpha(), c.getAlpha(), 2);
    }

    @Test
    public void gridLayerIsDrawnThroughItsDefaultLegendAndGivesCellValues() throws Exception {
        // 4 x 3 cells of 10 x 10 m, no .prj: a local plane
        File f = tmp.newFile("dem.asc");
        // Rows run from the top: row 0 covers y 20..30, row 1 y 10..20, row 2 y 0..10; cell values
        // span 0..70 apart from the -9999 no-data cell in row 1, column 3.
        Files.write(f.toPath(), ("ncols 4\nnrows 3\nxllcorner 0\nyllcorner 0\ncellsize 10\nNODATA_value -9999\n"
                + "0 10 20 30\n40 50 60 -9999\n70 5 15 25\n").getBytes("US-ASCII"));
        MapController mc = new MapController(SI.METER);
        mc.getMapData().addMapLayer(new MapLayer(new ArcGridReader(f), null));

        // The layer id is the grid's file name.
        LayerLegInfo leg = mc.getMapData().getMapLayerLegend("dem.asc");
        MapLayerLegend legend = leg.getLayerLegend();
        assertEquals(-9999.0, leg.getNoDataValue(), 0);
        assertEquals(MapLayerLegend.LEG_TYPE_RANGE, legend.getType());
        assertEquals(8, legend.getVecElems().size()); // 0..70 in steps of 8.75

        // the whole grid fills 400 x 300 px: 100 px per cell
        BufferedImage img = mc.getRenderedMap(new Rectangle(0, 0, 400, 300));
        assertNotNull(img);
        // Cells are drawn in the legend element's RGB with the legend's own alpha, not the element
        // colour's alpha.
        int alpha = legend.getAlpha();
        Color c10 = legend.getElemByValue(10.0).getFillColor();
        Color c50 = legend.getElemByValue(50.0).getFillColor();
        // Pixel (150, 50) is column 1 of row 0, value 10; (150, 150) is column 1 of row 1, value
        // 50; (350, 150) is the no-data cell.
        assertPixel(new Color(c10.getRed(), c10.getGreen(), c10.getBlue(), alpha), img, 150, 50);
        assertPixel(new Color(c50.getRed(), c50.getGreen(), c50.getBlue(), alpha), img, 150, 150);
        assertEquals("no-data cell is transparent", 0, img.getRGB(350, 150) >>> 24);

        // x 12..38, y 12..28: columns 1..3 of rows 0..1
        mc.setActiveLayerName("dem.asc");
        LinkedHashMap<String, LinkedHashMap<String, Object>> attrs = mc.getAttrsInArea(new Envelope(12, 38, 12, 28));
        // One entry per column touched, 1 to 3; its key carries the column index and the no-data
        // value, and its inner map is keyed by row index.
        assertEquals(3, attrs.size());
        String key = "dem.asc;" + GisUtils.LTYPE_RASTER_GRID + ";dem.asc;%d;" + GisUtils.DOUBLE + ";-9999.0";
        LinkedHashMap<String, Object> col1 = attrs.get(String.format(key, 1));
        assertEquals(10.0, (Double) col1.get("0"), 0);
        assertEquals(50.0, (Double) col1.get("1"), 0);
        // A no-data cell is reported with its raw value, -9999.
        assertEquals(-9999.0, (Double) attrs.get(String.format(key, 3)).get("1"), 0);
    }

    @Test
    public void worldImageLayerIsDrawnInItsOwnColours() throws Exception {
        // 2 x 2 pixels of one degree, lon 10..12, lat 40..42
        Color[] px = {new Color(200, 30, 40), new Color(20, 180, 60), new Color(10, 20, 230), new Color(250, 240, 90)};
        BufferedImage png = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        // Pixel i sits at column i % 2, row i / 2, so px[0] and px[1] form the top row.
        for (int i = 0; i < 4; i++)
            png.setRGB(i % 2, i / 2, px[i].getRGB());
        File f = new File(tmp.getRoot(), "photo.png");
        ImageIO.write(png, "png", f);
        // World file lines are x pixel size, two rotation terms, y pixel size (negative, rows go
        // down), then the centre of the top-left pixel; centre (10.5, 41.5) at 1 degree a pixel
        // puts the corner at (10, 42).
        Files.write(new File(tmp.getRoot(), "photo.pgw").toPath(), "1\n0\n0\n-1\n10.5\n41.5\n".getBytes("US-ASCII"));
        Files.write(new File(tmp.getRoot(), "photo.prj").toPath(), DefaultGeographicCRS.WGS84.toWKT().getBytes("UTF-8"));

        MapLayer layer = new MapLayer(new WorldImageReader(f), null);
        assertEquals(GisUtils.LTYPE_RASTER_WIMAGE, GisUtils.getMapLayerType(layer));
        MapController mc = new MapController(); // the layer sets the map CRS
        mc.getMapData().addMapLayer(layer);
        // EPSG code 4326 is WGS84, as written to the .prj file.
        assertEquals(4326, GisUtils.getCrsEpsgCode(mc.getMapData().getCoordinateReferenceSystem()));

        BufferedImage img = mc.getRenderedMap(new Rectangle(0, 0, 200, 200));
        assertNotNull(img);
        // 200 px for 2 degrees is 100 px a degree, so (50, 50), (150, 50) and (150, 150) are the
        // centres of the top-left, top-right and bottom-right image pixels.
        assertPixel(px[0], img, 50, 50);
        assertPixel(px[1], img, 150, 50);
        assertPixel(px[3], img, 150, 150);
    }

    @Test
    public void greyWorldImageLayerGetsAStyle() throws Exception {
        File f = new File(tmp.getRoot(), "grey.png");
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), "png", f);
        Files.write(new File(tmp.getRoot(), "grey.pgw").toPath(), "1\n0\n0\n-1\n0.5\n1.5\n".getBytes("US-ASCII"));
        // a greyscale image reads as one band
        MapLayer layer = new MapLayer(new WorldImageReader(f) {
            public GridCoverage2D read(GeneralParameterValue[] params) {
                // The override returns a one-band float coverage over the file's envelope, so the
                // layer has a single band.
                return CoverageFactoryFinder.getGridCoverageFactory(null).create("grey",
                        new float[][] {{10, 200}, {60, 120}}, getOriginalEnvelope());
            }
        }, null);
        new MapController(SI.METER).getMapData().addMapLayer(layer);
        // The layer has a style once it is added to the map data.
        assertNotNull(layer.getStyle());
    }
}
