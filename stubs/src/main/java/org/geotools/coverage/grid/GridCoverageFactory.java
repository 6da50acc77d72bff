// Stands in for GeoTools' org.geotools.coverage.grid.GridCoverageFactory: builds coverages from rasters or matrices.
package org.geotools.coverage.grid;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Collections;
import java.util.Map;

import org.geotools.coverage.GridSampleDimension;
import org.opengis.geometry.Envelope;

public class GridCoverageFactory {

    /** A coverage of the raster's bands spread over envelope. */
    public GridCoverage2D create(String name, WritableRaster raster, Envelope envelope) {
        return create(name, toImage(raster), envelope, null, null);
    }

    /** A one-band float coverage; matrix is [row][col], row 0 at the top. */
    public GridCoverage2D create(String name, float[][] matrix, Envelope envelope) {
        int rows = matrix.length;
        int cols = rows == 0 ? 0 : matrix[0].length;
        if (rows == 0 || cols == 0)
            throw new IllegalArgumentException("Empty matrix");
        WritableRaster raster = Raster.createWritableRaster(
                new BandedSampleModel(DataBuffer.TYPE_FLOAT, cols, rows, 1), null);
        for (int r = 0; r < rows; r++) {
            if (matrix[r].length != cols)
                throw new IllegalArgumentException("Row " + r + " has " + matrix[r].length + " values, not " + cols);
            raster.setSamples(0, r, cols, 1, 0, matrix[r]);
        }
        return create(name, raster, envelope);
    }

    /** A coverage with named bands (null: default names) and properties such as "GC_NODATA". */
    public GridCoverage2D create(String name, RenderedImage image, Envelope envelope,
            GridSampleDimension[] bands, Map<String, Object> properties) {
        if (envelope == null)
            throw new IllegalArgumentException("No envelope for coverage " + name);
        int n = image.getSampleModel().getNumBands();
        if (bands == null) {
            bands = new GridSampleDimension[n];
            String[] rgb = {"red", "green", "blue", "alpha"};
            for (int i = 0; i < n; i++)
                bands[i] = new GridSampleDimension(n >= 3 && n <= 4 ? rgb[i] : name + " band " + (i + 1));
        } else if (bands.length != n) {
            throw new IllegalArgumentException(bands.length + " sample dimensions for " + n + " bands");
        }
        GridEnvelope2D range = new GridEnvelope2D(0, 0, image.getWidth(), image.getHeight());
        return new GridCoverage2D(name, image, new GridGeometry2D(range, envelope), bands,
                properties == null ? Collections.<String, Object>emptyMap() : properties);
    }

    // Wraps the raster in an image, copying it to a banded layout when its own does not fit.
    private static BufferedImage toImage(WritableRaster raster) {
        int n = raster.getNumBands();
        // This stub refuses rasters of more than four bands, whereas GeoTools builds coverages
        // with any number of bands.
        if (n > 4)
            throw new IllegalArgumentException("Rasters of more than 4 bands are not supported");
        int type = raster.getSampleModel().getDataType();
        boolean alpha = n == 2 || n == 4;
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(n < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
                alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, type);
        if (raster.getMinX() == 0 && raster.getMinY() == 0 && cm.isCompatibleRaster(raster))
            return new BufferedImage(cm, raster, false, null);
        WritableRaster copy = Raster.createWritableRaster(
                new BandedSampleModel(type, raster.getWidth(), raster.getHeight(), n), null);
        copy.setRect(-raster.getMinX(), -raster.getMinY(), raster);
        return new BufferedImage(cm, copy, false, null);
    }
}
