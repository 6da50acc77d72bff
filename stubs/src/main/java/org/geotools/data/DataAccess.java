// Stands in for GeoTools' org.geotools.data.DataAccess: a source of named feature types.
package org.geotools.data;

import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;
import org.opengis.feature.type.Name;

public interface DataAccess<T extends FeatureType, F extends Feature> {

    /** Throws for a null or unknown name. */
    FeatureSource<T, F> getFeatureSource(Name typeName);
}
