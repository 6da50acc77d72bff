// Stands in for GeoTools' org.geotools.styling.Style: how a layer is drawn.
package org.geotools.styling;

import java.util.List;

public interface Style {

    /** The symbolizers drawn for every feature, in order. */
    List<Symbolizer> getSymbolizers();
}
