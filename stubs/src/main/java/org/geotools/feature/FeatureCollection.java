// Stands in for GeoTools' org.geotools.feature.FeatureCollection: a re-iterable group of features of one type.
package org.geotools.feature;

import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

public interface FeatureCollection<T extends FeatureType, F extends Feature> {

    /** A new iterator over the features; close it when done. */
    FeatureIterator<F> features();

    int size();

    boolean isEmpty();

    /** The type of the features. */
    T getSchema();
}
