// Stands in for GeoTools' org.geotools.styling.StyleBuilder: shortcuts for label styling.
package org.geotools.styling;

import java.awt.Color;

import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;

public class StyleBuilder {

    private final FilterFactory2 ff;

    public StyleBuilder(FilterFactory2 filterFactory) {
        this.ff = filterFactory;
    }

    public LinePlacement createLinePlacement(double offset) {
        return new LinePlacement(offset);
    }

    public PointPlacement createPointPlacement() {
        return new PointPlacement();
    }

    public Fill createFill(Color color) {
        return new Fill(ff.literal(color), ff.literal(1.0), null);
    }

    public Font createFont(java.awt.Font font) {
        return new Font(font);
    }

    public Expression attributeExpression(String attributeName) {
        return ff.property(attributeName);
    }
}
