// Stands in for GeoTools' org.geotools.feature.FeatureCollections: makes in-memory feature collections.
package org.geotools.feature;

import org.geotools.data.simple.SimpleFeatureCollection;

public class FeatureCollections {

    /** An empty collection; its schema is that of the first feature added. */
    public static SimpleFeatureCollection newCollection(String id) {
        return new DefaultFeatureCollection(id, null);
    }
}
