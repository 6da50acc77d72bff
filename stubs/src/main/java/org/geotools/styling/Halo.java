// Stands in for GeoTools' org.geotools.styling.Halo: an outline of a given radius around label text.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Halo {

    private final Fill fill;
    private final Expression radius;

    public Halo(Fill fill, Expression radius) {
        this.fill = fill;
        this.radius = radius;
    }

    public Fill getFill() {
        return fill;
    }

    public Expression getRadius() {
        return radius;
    }
}
