// Stands in for GeoTools' org.geotools.coverage.grid.GridEnvelope2D: a rectangle of grid cells.
package org.geotools.coverage.grid;

import java.awt.Rectangle;

import org.opengis.coverage.grid.GridEnvelope;

public class GridEnvelope2D extends Rectangle implements GridEnvelope {

    public GridEnvelope2D(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    public int getLow(int dimension) {
        return dimension == 0 ? x : dimension == 1 ? y : outside(dimension);
    }

    /** Inclusive: the last column or row of the range. */
    public int getHigh(int dimension) {
        return dimension == 0 ? x + width - 1 : dimension == 1 ? y + height - 1 : outside(dimension);
    }

    private static int outside(int dimension) {
        throw new IndexOutOfBoundsException("No dimension " + dimension + " in a 2D grid");
    }
}
