// Stands in for OpenGIS' org.opengis.feature.type.FeatureType: the schema of a kind of feature.
package org.opengis.feature.type;

import java.util.Collection;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface FeatureType {

    Name getName();

    /** The default geometry slot, or null if there is none. */
    GeometryDescriptor getGeometryDescriptor();

    /** All slots in schema order. */
    Collection<PropertyDescriptor> getDescriptors();

    CoordinateReferenceSystem getCoordinateReferenceSystem();
}
