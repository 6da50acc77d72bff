// Stands in for GeoTools' org.geotools.styling.PointSymbolizer: draws a graphic at each point.
package org.geotools.styling;

public class PointSymbolizer implements Symbolizer {

    private final Graphic graphic;

    public PointSymbolizer(Graphic graphic) {
        this.graphic = graphic;
    }

    public Graphic getGraphic() {
        return graphic;
    }
}
