// Stands in for GeoTools' org.geotools.feature.simple.SimpleFeatureBuilder: fills a feature's values in schema order.
package org.geotools.feature.simple;

import java.util.UUID;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class SimpleFeatureBuilder {

    private final SimpleFeatureType type;
    private Object[] values;
    private int next;

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = type;
        reset();
    }

    /** Sets the next attribute in schema order. */
    public void add(Object value) {
        if (next >= values.length) {
            throw new IllegalArgumentException("More values than the " + values.length + " attributes of " + type.getName());
        }
        values[next++] = value;
    }

    /** Builds with this id, or a fresh unique one for null, then starts over with default values. */
    public SimpleFeature buildFeature(String id) {
        SimpleFeature f = new SimpleFeatureImpl(values, type, id == null ? "fid-" + UUID.randomUUID() : id);
        reset();
        return f;
    }

    private void reset() {
        values = new Object[type.getAttributeCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = type.getAttributeDescriptors().get(i).getDefaultValue();
        }
        next = 0;
    }
}
