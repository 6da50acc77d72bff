// Stands in for GeoTools' org.geotools.styling.Symbolizer: the common type of all symbolizers.
package org.geotools.styling;

public interface Symbolizer {
}
