// Stands in for GeoTools' org.geotools.data.FeatureWriter: walks features of a store and writes changes back.
package org.geotools.data;

import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;

public interface FeatureWriter<T extends FeatureType, F extends Feature> {

    boolean hasNext();

    /** The next feature to edit; past the end a blank new one to append. */
    F next();

    /** Stores the current feature. */
    void write();

    /** Deletes the current feature. */
    void remove();

    void close();
}
