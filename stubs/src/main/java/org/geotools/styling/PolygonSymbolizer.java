// Stands in for GeoTools' org.geotools.styling.PolygonSymbolizer: fills and outlines polygons.
package org.geotools.styling;

public class PolygonSymbolizer implements Symbolizer {

    private final Stroke stroke;
    private final Fill fill;

    public PolygonSymbolizer(Stroke stroke, Fill fill) {
        this.stroke = stroke;
        this.fill = fill;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public Fill getFill() {
        return fill;
    }
}
