// Stands in for GeoTools' org.geotools.styling.LineSymbolizer: strokes lines.
package org.geotools.styling;

public class LineSymbolizer implements Symbolizer {

    private final Stroke stroke;

    public LineSymbolizer(Stroke stroke) {
        this.stroke = stroke;
    }

    public Stroke getStroke() {
        return stroke;
    }
}
