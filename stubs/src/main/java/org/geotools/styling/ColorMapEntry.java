// Stands in for GeoTools' org.geotools.styling.ColorMapEntry: a colour for raster values from a quantity up.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class ColorMapEntry {

    private String label;
    private Expression color;
    private Expression opacity;
    private Expression quantity;

    /**
     * The label is stored but has no getter in this stub, unlike GeoTools' ColorMapEntry, which
     * has getLabel.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public Expression getColor() {
        return color;
    }

    public void setColor(Expression color) {
        this.color = color;
    }

    public Expression getOpacity() {
        return opacity;
    }

    public void setOpacity(Expression opacity) {
        this.opacity = opacity;
    }

    public Expression getQuantity() {
        return quantity;
    }

    public void setQuantity(Expression quantity) {
        this.quantity = quantity;
    }
}
