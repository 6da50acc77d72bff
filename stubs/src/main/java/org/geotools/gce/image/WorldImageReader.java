// Stands in for GeoTools' org.geotools.gce.image.WorldImageReader: reads an image (e.g. PNG) placed by its world file.
package org.geotools.gce.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.geotools.coverage.CoverageFactoryFinder;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.coverage.grid.Format;
import org.opengis.parameter.GeneralParameterValue;

public class WorldImageReader extends AbstractGridCoverage2DReader {

    private static final Format FORMAT = () -> "WorldImage";

    /** Reads the world file (.pgw for .png, .jgw for .jpg, ... or .wld) and the .prj beside the image. */
    public WorldImageReader(File file) {
        // Only a File is taken and every failure is an IllegalArgumentException here, unlike
        // GeoTools, whose constructor also accepts inputs such as a URL and throws
        // DataSourceException.
        if (file == null || !file.isFile())
            throw new IllegalArgumentException("No image file " + file);
        source = file;
        crs = readPrj(file);
        BufferedImage img = load();
        double[] w = worldFile(file);
        if (w[1] != 0 || w[2] != 0 || !(w[0] > 0) || !(w[3] < 0))
            throw new IllegalArgumentException("Only north-up world files are supported: " + file);
        // the world file gives the centre of the upper-left pixel
        double minX = w[4] - w[0] / 2;
        double maxY = w[5] - w[3] / 2;
        double maxX = minX + w[0] * img.getWidth();
        double minY = maxY + w[3] * img.getHeight();
        originalEnvelope = new ReferencedEnvelope(minX, maxX, minY, maxY, crs);
    }

    public Format getFormat() {
        return FORMAT;
    }

    /** Reads the image each time; bands red, green, blue (and alpha). */
    public GridCoverage2D read(GeneralParameterValue[] params) {
        // The params are ignored and the whole image is returned, unlike GeoTools, which honours
        // read parameters such as a requested grid geometry.
        File file = (File) source;
        return CoverageFactoryFinder.getGridCoverageFactory(null).create(file.getName(), load(),
                getOriginalEnvelope(), null, null);
    }

    // The image as packed RGB or ARGB, so band 0 is always red.
    private BufferedImage load() {
        File file = (File) source;
        BufferedImage src;
        try {
            src = ImageIO.read(file);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + file + ": " + ex, ex);
        }
        if (src == null)
            throw new IllegalArgumentException("Not a readable image: " + file);
        // The image is redrawn into packed RGB or ARGB here, while GeoTools keeps the source
        // image's own sample layout.
        int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        if (src.getType() == type)
            return src;
        BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), type);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return img;
    }

    private static double[] worldFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot + 1) : "";
        String[] exts = ext.length() >= 2
                ? new String[] {"" + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w", ext + "w", "wld"}
                : new String[] {ext + "w", "wld"};
        for (String e : exts) {
            for (String cased : new String[] {e, e.toUpperCase()}) {
                File wf = sibling(file, cased);
                if (!wf.isFile())
                    continue;
                try {
                    List<String> lines = Files.readAllLines(wf.toPath(), StandardCharsets.US_ASCII);
                    double[] v = new double[6];
                    int n = 0;
                    for (String line : lines) {
                        if (line.trim().length() > 0 && n < 6)
                            v[n++] = Double.parseDouble(line.trim());
                    }
                    if (n < 6)
                        throw new IllegalArgumentException("World file needs 6 numbers: " + wf);
                    return v;
                } catch (IOException | NumberFormatException ex) {
                    throw new IllegalArgumentException("Bad world file " + wf + ": " + ex, ex);
                }
            }
        }
        throw new IllegalArgumentException("No world file beside " + file);
    }
}
