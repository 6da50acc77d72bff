// Stands in for GeoTools' org.geotools.data.DataStore: a writable store of simple feature types.
package org.geotools.data;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;

public interface DataStore extends DataAccess<SimpleFeatureType, SimpleFeature> {

    void createSchema(SimpleFeatureType type);

    /** Throws for an unknown name. */
    SimpleFeatureType getSchema(String typeName);

    FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName);

    FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(String typeName, Filter filter, Transaction tx);

    FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(String typeName, Transaction tx);

    FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName, Transaction tx);
}
