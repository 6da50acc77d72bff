// Stands in for GeoTools' org.geotools.data.collection.CollectionFeatureSource: read-only access to a feature collection.
package org.geotools.data.collection;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import org.geotools.data.DataAccess;
import org.geotools.data.FeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;

public class CollectionFeatureSource implements FeatureSource<SimpleFeatureType, SimpleFeature> {

    private final FeatureCollection<SimpleFeatureType, SimpleFeature> collection;

    public CollectionFeatureSource(FeatureCollection<SimpleFeatureType, SimpleFeature> collection) {
        this.collection = collection;
    }

    /** The schema's name; null while the collection has no schema. */
    public Name getName() {
        SimpleFeatureType schema = getSchema();
        return schema == null ? null : schema.getName();
    }

    public SimpleFeatureType getSchema() {
        return collection.getSchema();
    }

    /** None: the features live only in the collection. */
    public DataAccess<SimpleFeatureType, SimpleFeature> getDataStore() {
        return null;
    }

    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() {
        return collection;
    }

    public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures(Filter filter) {
        if (filter == null) {
            throw new IllegalArgumentException("No filter given");
        }
        // This stub gathers the matching features into a new collection at once; GeoTools returns
        // a filtered view of the collection instead.
        DefaultFeatureCollection result = new DefaultFeatureCollection(null, getSchema());
        FeatureIterator<SimpleFeature> it = collection.features();
        try {
            while (it.hasNext()) {
                SimpleFeature f = it.next();
                if (filter.evaluate(f)) {
                    result.add(f);
                }
            }
        } finally {
            it.close();
        }
        return result;
    }

    public ReferencedEnvelope getBounds() {
        Envelope env = new Envelope();
        FeatureIterator<SimpleFeature> it = collection.features();
        try {
            while (it.hasNext()) {
                Object g = it.next().getDefaultGeometry();
                if (g instanceof Geometry) {
                    env.expandToInclude(((Geometry) g).getEnvelopeInternal());
                }
            }
        } finally {
            it.close();
        }
        SimpleFeatureType schema = getSchema();
        return new ReferencedEnvelope(env, schema == null ? null : schema.getCoordinateReferenceSystem());
    }
}
