// Stands in for OpenGIS' org.opengis.feature.type.GeometryDescriptor: the geometry slot of a feature type.
package org.opengis.feature.type;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface GeometryDescriptor extends AttributeDescriptor {

    GeometryType getType();

    CoordinateReferenceSystem getCoordinateReferenceSystem();
}
