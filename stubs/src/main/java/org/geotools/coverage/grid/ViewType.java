// Stands in for GeoTools' org.geotools.coverage.grid.ViewType: which view of a coverage's values is wanted.
package org.geotools.coverage.grid;

/**
 * Only GEOPHYSICS exists here; GeoTools also has PACKED, RENDERED and other views.
 */
public enum ViewType {
    /** The real values (here every coverage already holds them). */
    GEOPHYSICS
}
