// Stands in for OpenGIS' org.opengis.feature.type.GeometryType: the type of a geometry attribute.
package org.opengis.feature.type;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface GeometryType extends AttributeType {

    CoordinateReferenceSystem getCoordinateReferenceSystem();
}
