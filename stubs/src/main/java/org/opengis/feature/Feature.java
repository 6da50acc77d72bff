// Stands in for OpenGIS' org.opengis.feature.Feature: an identified set of properties with a geometry.
package org.opengis.feature;

import java.util.Collection;

import org.opengis.feature.type.FeatureType;
import org.opengis.filter.identity.FeatureId;
import org.opengis.geometry.BoundingBox;

public interface Feature {

    FeatureId getIdentifier();

    FeatureType getType();

    /** The property with this name, or null. */
    Property getProperty(String name);

    /** All properties in schema order. */
    Collection<Property> getProperties();

    GeometryAttribute getDefaultGeometryProperty();

    /** Bounds of the default geometry. */
    BoundingBox getBounds();
}
