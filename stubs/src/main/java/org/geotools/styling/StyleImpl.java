// Stands in for GeoTools' org.geotools.styling.StyleImpl: a style made of a plain list of symbolizers.
package org.geotools.styling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StyleImpl implements Style {

    private final List<Symbolizer> symbolizers = new ArrayList<Symbolizer>();

    public StyleImpl(Symbolizer... symbolizers) {
        this.symbolizers.addAll(Arrays.asList(symbolizers));
    }

    public List<Symbolizer> getSymbolizers() {
        return symbolizers;
    }
}
