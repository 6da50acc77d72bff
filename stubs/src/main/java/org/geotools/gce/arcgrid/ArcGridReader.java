// Stands in for GeoTools' org.geotools.gce.arcgrid.ArcGridReader: reads an ESRI (or GRASS) ASCII grid file.
package org.geotools.gce.arcgrid;

import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geotools.coverage.CoverageFactoryFinder;
import org.geotools.coverage.GridSampleDimension;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.coverage.grid.Format;
import org.opengis.parameter.GeneralParameterValue;

public class ArcGridReader extends AbstractGridCoverage2DReader {

    private static final Format FORMAT = () -> "ArcGrid";
    // value of GRASS "*" cells when the header gives no "null:"
    private static final double GRASS_NODATA = -9999;

    /** Reads the header and the .prj beside the file; throws when the file is not a readable grid. */
    public ArcGridReader(File file) {
        // GeoTools' ArcGridReader takes an Object source such as a File or URL and reports
        // unusable input with DataSourceException; this stub accepts only a File and throws
        // IllegalArgumentException.
        if (file == null || !file.isFile())
            throw new IllegalArgumentException("No grid file " + file);
        source = file;
        crs = readPrj(file);
        GridCoverage2D coverage = read(null);
        originalEnvelope = new ReferencedEnvelope(coverage.getEnvelope2D().getMinX(), coverage.getEnvelope2D().getMaxX(),
                coverage.getEnvelope2D().getMinY(), coverage.getEnvelope2D().getMaxY(), crs);
    }

    public Format getFormat() {
        return FORMAT;
    }

    /** Reads the whole file each time, so later changes to it are seen. */
    public GridCoverage2D read(GeneralParameterValue[] params) {
        // GeoTools declares this read as throwing IOException; here an unreadable file gives an
        // IllegalStateException and a malformed one an IllegalArgumentException, both unchecked.
        File file = (File) source;
        String[] tok;
        try {
            tok = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim().split("\\s+");
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + file + ": " + ex, ex);
        }
        // header: "key value" (ESRI) or "key: value" (GRASS) pairs before the first value
        Map<String, String> head = new HashMap<String, String>();
        int i = 0;
        while (i < tok.length && !isValue(tok[i])) {
            String key = tok[i++].toLowerCase();
            int colon = key.indexOf(':');
            if (colon >= 0 && colon < key.length() - 1) {
                head.put(key.substring(0, colon), key.substring(colon + 1));
                continue;
            }
            if (i >= tok.length)
                throw bad(file, "no value for " + key);
            head.put(colon >= 0 ? key.substring(0, colon) : key, tok[i++]);
        }
        boolean grass = head.containsKey("north");
        int cols = (int) number(head, grass ? "cols" : "ncols", file);
        int rows = (int) number(head, grass ? "rows" : "nrows", file);
        double minX, minY, maxX, maxY;
        if (grass) {
            minX = number(head, "west", file);
            maxX = number(head, "east", file);
            minY = number(head, "south", file);
            maxY = number(head, "north", file);
        } else {
            double dx = number(head, head.containsKey("dx") ? "dx" : "cellsize", file);
            double dy = number(head, head.containsKey("dy") ? "dy" : "cellsize", file);
            minX = head.containsKey("xllcenter") ? number(head, "xllcenter", file) - dx / 2 : number(head, "xllcorner", file);
            minY = head.containsKey("yllcenter") ? number(head, "yllcenter", file) - dy / 2 : number(head, "yllcorner", file);
            maxX = minX + cols * dx;
            maxY = minY + rows * dy;
        }
        if (cols <= 0 || rows <= 0)
            throw bad(file, "empty grid " + cols + " x " + rows);
        if (tok.length - i != (long) cols * rows)
            throw bad(file, (tok.length - i) + " values for " + cols + " x " + rows + " cells");

        String nodataKey = grass ? "null" : "nodata_value";
        // kept at float precision so that it equals the cells that hold it
        Double noData = head.containsKey(nodataKey) ? (double) (float) number(head, nodataKey, file) : null;
        WritableRaster raster = Raster.createWritableRaster(
                new BandedSampleModel(DataBuffer.TYPE_FLOAT, cols, rows, 1), null);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++, i++) {
                if (tok[i].equals("*")) {
                    if (noData == null)
                        noData = GRASS_NODATA;
                    raster.setSample(c, r, 0, noData.floatValue());
                } else {
                    try {
                        raster.setSample(c, r, 0, Float.parseFloat(tok[i]));
                    } catch (NumberFormatException ex) {
                        throw bad(file, "bad value '" + tok[i] + "' at row " + r + ", column " + c);
                    }
                }
            }
        }
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        if (noData != null)
            props.put("GC_NODATA", noData);
        String name = file.getName();
        GridCoverageFactory factory = CoverageFactoryFinder.getGridCoverageFactory(null);
        ReferencedEnvelope env = new ReferencedEnvelope(minX, maxX, minY, maxY, crs);
        return factory.create(name, factory.create(name, raster, env).getRenderedImage(), env,
                new GridSampleDimension[] {new GridSampleDimension(name)}, props);
    }

    private static boolean isValue(String t) {
        char c = t.charAt(0);
        return Character.isDigit(c) || c == '-' || c == '+' || c == '.' || c == '*' || t.equalsIgnoreCase("nan");
    }

    private static double number(Map<String, String> head, String key, File file) {
        String v = head.get(key);
        if (v == null)
            throw bad(file, "no " + key + " in the header");
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException ex) {
            throw bad(file, key + " is not a number: " + v);
        }
    }

    private static IllegalArgumentException bad(File file, String msg) {
        return new IllegalArgumentException("Not a valid ASCII grid " + file + ": " + msg);
    }
}
