// Stands in for GeoTools' org.geotools.coverage.grid.GridCoverage2D: a georeferenced raster of sample values.
package org.geotools.coverage.grid;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.geotools.coverage.GridSampleDimension;
import org.geotools.geometry.Envelope2D;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GridCoverage2D {

    private final String name;
    private final RenderedImage image;
    private final Raster raster;
    private final GridGeometry2D gridGeometry;
    private final GridSampleDimension[] bands;
    private final Map<String, Object> properties;

    GridCoverage2D(String name, RenderedImage image, GridGeometry2D gridGeometry,
            GridSampleDimension[] bands, Map<String, Object> properties) {
        this.name = name;
        this.image = image;
        this.raster = image instanceof BufferedImage ? ((BufferedImage) image).getRaster() : image.getData();
        this.gridGeometry = gridGeometry;
        this.bands = bands.clone();
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
    }

    /** Values are always held as real values, so every view is this coverage. */
    public GridCoverage2D view(ViewType type) {
        return this;
    }

    public Map getProperties() {
        return properties;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public GridGeometry2D getGridGeometry() {
        return gridGeometry;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return gridGeometry.getCoordinateReferenceSystem();
    }

    /** World bounds of the grid. */
    public Envelope2D getEnvelope2D() {
        return gridGeometry.getEnvelope2D();
    }

    /** The sample values, one band per sample dimension, row 0 at the top (north). */
    public RenderedImage getRenderedImage() {
        return image;
    }

    public int getNumSampleDimensions() {
        return bands.length;
    }

    public GridSampleDimension getSampleDimension(int index) {
        return bands[index];
    }

    /** All band values of a cell; dest is filled, or allocated when null. Throws outside the grid. */
    public double[] evaluate(GridCoordinates2D cell, double[] dest) {
        GridEnvelope2D range = gridGeometry.getGridRange();
        if (!range.contains(cell.x, cell.y))
            throw new IllegalArgumentException("Cell (" + cell.x + ", " + cell.y + ") is outside the grid "
                    + range.width + " x " + range.height + " of " + name);
        return raster.getPixel(raster.getMinX() + cell.x - range.x, raster.getMinY() + cell.y - range.y, dest);
    }

    @Override
    public String toString() {
        return "GridCoverage2D[" + name + ", " + raster.getWidth() + " x " + raster.getHeight() + "]";
    }
}
