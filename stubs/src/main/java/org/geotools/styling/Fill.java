// Stands in for GeoTools' org.geotools.styling.Fill: a fill colour and opacity, or a repeated graphic.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Fill {

    private final Expression color;
    private final Expression opacity;
    private final Graphic graphicFill;

    public Fill(Expression color, Expression opacity, Graphic graphicFill) {
        this.color = color;
        this.opacity = opacity;
        this.graphicFill = graphicFill;
    }

    public Expression getColor() {
        return color;
    }

    public Expression getOpacity() {
        return opacity;
    }

    public Graphic getGraphicFill() {
        return graphicFill;
    }
}
