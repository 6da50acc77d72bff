// Stands in for OpenGIS' org.opengis.style.ContrastMethod: how raster band values are stretched.
package org.opengis.style;

/**
 * Only NORMALIZE here; GeoAPI also defines HISTOGRAM and NONE.
 */
public enum ContrastMethod {
    /** Stretch the band's value range over the full 0..255. */
    NORMALIZE
}
