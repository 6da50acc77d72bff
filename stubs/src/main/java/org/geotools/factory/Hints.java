// Stands in for GeoTools' org.geotools.factory.Hints: options for the factory finders (none are read).
package org.geotools.factory;

/**
 * Holds no entries, unlike GeoTools' Hints, which is a map.
 */
public class Hints {
}
