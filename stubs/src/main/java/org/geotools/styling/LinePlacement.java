// Stands in for GeoTools' org.geotools.styling.LinePlacement: a label placed on a line, shifted off it.
package org.geotools.styling;

public class LinePlacement implements LabelPlacement {

    private final double perpendicularOffset;

    public LinePlacement(double perpendicularOffset) {
        this.perpendicularOffset = perpendicularOffset;
    }

    /** Distance of the label from the line, in pixels. */
    public double getPerpendicularOffset() {
        return perpendicularOffset;
    }
}
