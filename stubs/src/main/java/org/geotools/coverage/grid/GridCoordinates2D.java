// Stands in for GeoTools' org.geotools.coverage.grid.GridCoordinates2D: a cell position (column, row).
package org.geotools.coverage.grid;

import java.awt.Point;

public class GridCoordinates2D extends Point {

    public GridCoordinates2D(int col, int row) {
        super(col, row);
    }

    public GridCoordinates2D(Point p) {
        super(p);
    }

    /** 0 = column, 1 = row. */
    public int getCoordinateValue(int dimension) {
        switch (dimension) {
        case 0:
            return x;
        case 1:
            return y;
        default:
            throw new IndexOutOfBoundsException("No dimension " + dimension + " in a 2D grid");
        }
    }
}
