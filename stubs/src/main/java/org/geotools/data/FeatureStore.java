// Stands in for GeoTools' org.geotools.data.FeatureStore: a feature source whose store can be written.
package org.geotools.data;

import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

public interface FeatureStore<T extends FeatureType, F extends Feature> extends FeatureSource<T, F> {

    Transaction getTransaction();
}
