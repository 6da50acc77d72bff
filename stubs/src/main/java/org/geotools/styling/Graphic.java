// Stands in for GeoTools' org.geotools.styling.Graphic: marks drawn at a given size.
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

import org.opengis.filter.expression.Expression;

public class Graphic {

    private final List<Mark> symbols = new ArrayList<Mark>();
    private Expression size;

    /** The marks of this graphic; the first one is drawn. */
    public List<Mark> graphicalSymbols() {
        return symbols;
    }

    /** Size in pixels, or null for the default. */
    public Expression getSize() {
        return size;
    }

    public void setSize(Expression size) {
        this.size = size;
    }
}
