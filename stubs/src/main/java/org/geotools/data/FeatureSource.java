// Stands in for GeoTools' org.geotools.data.FeatureSource: read access to the features of one type.
package org.geotools.data;

import org.geotools.feature.FeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;

public interface FeatureSource<T extends FeatureType, F extends Feature> {

    Name getName();

    T getSchema();

    /** The store the features come from, or null. */
    DataAccess<T, F> getDataStore();

    FeatureCollection<T, F> getFeatures();

    /** The features passing the filter; a null filter is refused. */
    FeatureCollection<T, F> getFeatures(Filter filter);

    /** Bounds of all geometries; empty when there are none. */
    ReferencedEnvelope getBounds();
}
