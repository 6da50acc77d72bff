// Stands in for GeoTools' org.geotools.styling.Stroke: line colour, width, opacity and dash pattern.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Stroke {

    private final Expression color;
    private final Expression width;
    private final Expression opacity;
    private final float[] dashArray;
    private final Expression dashOffset;

    public Stroke(Expression color, Expression width, Expression opacity, float[] dashArray, Expression dashOffset) {
        this.color = color;
        this.width = width;
        this.opacity = opacity;
        this.dashArray = dashArray;
        this.dashOffset = dashOffset;
    }

    public Expression getColor() {
        return color;
    }

    public Expression getWidth() {
        return width;
    }

    public Expression getOpacity() {
        return opacity;
    }

    /** Dash lengths in pixels, or null for a solid line. */
    public float[] getDashArray() {
        return dashArray;
    }

    public Expression getDashOffset() {
        return dashOffset;
    }
}
