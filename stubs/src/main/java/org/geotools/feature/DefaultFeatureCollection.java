// Stands in for GeoTools' org.geotools.feature.DefaultFeatureCollection: an in-memory list of features.
package org.geotools.feature;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class DefaultFeatureCollection implements SimpleFeatureCollection {

    private final String id;
    private SimpleFeatureType schema;
    private final List<SimpleFeature> features = new CopyOnWriteArrayList<>();

    /** schema may be null: the first feature added then sets it. */
    public DefaultFeatureCollection(String id, SimpleFeatureType schema) {
        this.id = id;
        this.schema = schema;
    }

    public boolean add(SimpleFeature feature) {
        if (schema == null) {
            schema = feature.getFeatureType();
        }
        // This keeps features in add order and accepts repeated ids; GeoTools' version orders
        // features by id and refuses repeats.
        return features.add(feature);
    }

    /** Iterates over the features present now; later adds do not disturb it. */
    public FeatureIterator<SimpleFeature> features() {
        final Iterator<SimpleFeature> it = features.iterator();
        return new FeatureIterator<SimpleFeature>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public SimpleFeature next() {
                return it.next();
            }

            public void close() {
            }
        };
    }

    public int size() {
        return features.size();
    }

    public boolean isEmpty() {
        return features.isEmpty();
    }

    public SimpleFeatureType getSchema() {
        return schema;
    }

    public String toString() {
        return "DefaultFeatureCollection " + id + " (" + size() + " features)";
    }
}
