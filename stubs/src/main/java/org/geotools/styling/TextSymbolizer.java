// Stands in for GeoTools' org.geotools.styling.TextSymbolizer: draws a label taken from each feature.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class TextSymbolizer implements Symbolizer {

    private final Fill fill;
    private final Font[] fonts;
    private final Halo halo;
    private final Expression label;
    private final LabelPlacement placement;

    public TextSymbolizer(Fill fill, Font[] fonts, Halo halo, Expression label, LabelPlacement placement) {
        this.fill = fill;
        this.fonts = fonts;
        this.halo = halo;
        this.label = label;
        this.placement = placement;
    }

    public Fill getFill() {
        return fill;
    }

    public Font[] getFonts() {
        return fonts;
    }

    public Halo getHalo() {
        return halo;
    }

    public Expression getLabel() {
        return label;
    }

    public LabelPlacement getLabelPlacement() {
        return placement;
    }
}
