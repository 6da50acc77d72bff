// Stands in for OpenGIS' org.opengis.feature.simple.SimpleFeature: a feature with a flat list of attribute values.
package org.opengis.feature.simple;

import org.opengis.feature.Feature;
import org.opengis.feature.type.Name;

public interface SimpleFeature extends Feature {

    /** Same string as getIdentifier().getID(). */
    String getID();

    SimpleFeatureType getType();

    SimpleFeatureType getFeatureType();

    int getAttributeCount();

    Object getAttribute(int index);

    Object getAttribute(String name);

    /** Unknown names are ignored. */
    void setAttribute(String name, Object value);

    void setAttribute(Name name, Object value);

    Object getDefaultGeometry();

    void setDefaultGeometry(Object geometry);
}
