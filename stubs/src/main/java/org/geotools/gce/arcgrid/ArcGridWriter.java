// Stands in for GeoTools' org.geotools.gce.arcgrid.ArcGridWriter: writes a coverage as an ESRI or GRASS ASCII grid.
package org.geotools.gce.arcgrid;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.Envelope2D;
import org.geotools.parameter.Parameter;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ArcGridWriter {

    // written for cells without a value when the coverage has no "GC_NODATA"
    private static final double DEFAULT_NODATA = -9999;

    private final File file;

    /**
     * Only a File is accepted here, unlike GeoTools, whose writer takes an Object destination such
     * as a file, URL or output stream.
     */
    public ArcGridWriter(File file) {
        if (file == null)
            throw new IllegalArgumentException("No file to write to");
        this.file = file;
    }

    /** Writes band 0 (GRASS ASCII when the "GRASS" parameter is true) and the CRS as WKT in a .prj beside it. */
    public void write(GridCoverage2D coverage, GeneralParameterValue[] params) {
        boolean grass = false;
        if (params != null) {
            for (GeneralParameterValue p : params) {
                if (p instanceof Parameter && "GRASS".equalsIgnoreCase(((Parameter<?>) p).getDescriptor().getName().getCode()))
                    grass = Boolean.TRUE.equals(((Parameter<?>) p).getValue());
            }
        }
        RenderedImage img = coverage.getRenderedImage();
        Raster raster = img instanceof BufferedImage ? ((BufferedImage) img).getRaster() : img.getData();
        int cols = raster.getWidth();
        int rows = raster.getHeight();
        Object nd = coverage.getProperty("GC_NODATA");
        double noData = nd instanceof Number ? ((Number) nd).doubleValue() : DEFAULT_NODATA;
        Envelope2D env = coverage.getEnvelope2D();
        double dx = env.getWidth() / cols;
        double dy = env.getHeight() / rows;
        try (Writer w = new BufferedWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.US_ASCII))) {
            if (grass) {
                w.write("north: " + plain(env.getMaxY()) + "\nsouth: " + plain(env.getMinY()) + "\neast: "
                        + plain(env.getMaxX()) + "\nwest: " + plain(env.getMinX()) + "\nrows: " + rows
                        + "\ncols: " + cols + "\n");
            } else {
                w.write("NCOLS " + cols + "\nNROWS " + rows + "\nXLLCORNER " + plain(env.getMinX())
                        + "\nYLLCORNER " + plain(env.getMinY()) + "\n");
                if (Math.abs(dx - dy) <= 1e-10 * Math.max(Math.abs(dx), Math.abs(dy)))
                    w.write("CELLSIZE " + plain(dx) + "\n");
                else
                    w.write("DX " + plain(dx) + "\nDY " + plain(dy) + "\n");
                w.write("NODATA_VALUE " + format(noData, true) + "\n");
            }
            boolean dbl = raster.getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE;
            int x0 = raster.getMinX();
            int y0 = raster.getMinY();
            StringBuilder line = new StringBuilder();
            for (int r = 0; r < rows; r++) {
                line.setLength(0);
                for (int c = 0; c < cols; c++) {
                    double v = raster.getSampleDouble(x0 + c, y0 + r, 0);
                    boolean missing = Double.isNaN(v) || v == noData || (!dbl && (float) v == (float) noData);
                    if (c > 0)
                        line.append(' ');
                    line.append(missing ? (grass ? "*" : format(noData, true)) : format(v, dbl));
                }
                w.write(line.append('\n').toString());
            }
        } catch (IOException ex) {
            // An IOException comes out as an unchecked IllegalStateException in this stub, unlike
            // GeoTools, whose write declares IOException.
            throw new IllegalStateException("Cannot write " + file + ": " + ex, ex);
        }
        CoordinateReferenceSystem crs = env.getCoordinateReferenceSystem();
        if (crs != null) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            File prj = new File(file.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".prj");
            try {
                Files.write(prj.toPath(), crs.toWKT().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot write " + prj + ": " + ex, ex);
            }
        }
    }

    /** Nothing stays open after write. */
    public void dispose() {
    }

    // whole numbers without a fraction, others as the shortest text of the raster's precision
    private static String format(double v, boolean dbl) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15)
            return Long.toString((long) v);
        return dbl ? Double.toString(v) : Float.toString((float) v);
    }

    private static String plain(double v) {
        return BigDecimal.valueOf(v).toPlainString();
    }
}
