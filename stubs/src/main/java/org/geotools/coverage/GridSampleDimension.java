// Stands in for GeoTools' org.geotools.coverage.GridSampleDimension: one band of a coverage.
package org.geotools.coverage;

public class GridSampleDimension {

    private final String description;

    public GridSampleDimension(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
