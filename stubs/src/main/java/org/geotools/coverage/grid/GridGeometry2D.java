// Stands in for GeoTools' org.geotools.coverage.grid.GridGeometry2D: maps between grid cells and world coordinates.
package org.geotools.coverage.grid;

import org.geotools.geometry.DirectPosition2D;
import org.geotools.geometry.Envelope2D;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GridGeometry2D {

    private final GridEnvelope2D range;
    private final CoordinateReferenceSystem crs;
    // world bounds; row 0 is the northern (maxY) edge
    private final double minX, maxY, cellW, cellH;

    public GridGeometry2D(GridEnvelope2D range, Envelope world) {
        if (range.width <= 0 || range.height <= 0)
            throw new IllegalArgumentException("Empty grid range");
        this.range = range;
        this.crs = world.getCoordinateReferenceSystem();
        this.minX = world.getMinimum(0);
        this.maxY = world.getMaximum(1);
        this.cellW = (world.getMaximum(0) - minX) / range.width;
        this.cellH = (maxY - world.getMinimum(1)) / range.height;
        if (!(cellW > 0) || !(cellH > 0))
            throw new IllegalArgumentException("Empty world envelope");
    }

    public GridEnvelope2D getGridRange() {
        return new GridEnvelope2D(range.x, range.y, range.width, range.height);
    }

    /** The world bounds of the whole grid. */
    public Envelope2D getEnvelope2D() {
        return new Envelope2D(crs, minX, maxY - cellH * range.height,
                cellW * range.width, cellH * range.height);
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    /** The cell holding the position; may lie outside the grid range. */
    public GridCoordinates2D worldToGrid(DirectPosition2D p) {
        return new GridCoordinates2D(col(p.x), row(p.y));
    }

    /** The cells an area touches; not clipped to the grid range. */
    public GridEnvelope2D worldToGrid(Envelope2D env) {
        int c0 = col(env.getMinX());
        int c1 = Math.max(c0, range.x + (int) Math.ceil((env.getMaxX() - minX) / cellW) - 1);
        int r0 = row(env.getMaxY());
        int r1 = Math.max(r0, range.y + (int) Math.ceil((maxY - env.getMinY()) / cellH) - 1);
        return new GridEnvelope2D(c0, r0, c1 - c0 + 1, r1 - r0 + 1);
    }

    /** The centre of the cell. */
    public DirectPosition2D gridToWorld(GridCoordinates2D cell) {
        return new DirectPosition2D(crs, minX + (cell.x - range.x + 0.5) * cellW,
                maxY - (cell.y - range.y + 0.5) * cellH);
    }

    private int col(double x) {
        return range.x + (int) Math.floor((x - minX) / cellW);
    }

    private int row(double y) {
        return range.y + (int) Math.floor((maxY - y) / cellH);
    }
}
