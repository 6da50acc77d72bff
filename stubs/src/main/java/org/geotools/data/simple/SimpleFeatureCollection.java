// Stands in for GeoTools' org.geotools.data.simple.SimpleFeatureCollection: a collection of simple features.
package org.geotools.data.simple;

import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public interface SimpleFeatureCollection extends FeatureCollection<SimpleFeatureType, SimpleFeature> {

    boolean add(SimpleFeature feature);
}
