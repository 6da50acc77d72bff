// Stands in for OpenGIS' org.opengis.feature.GeometryAttribute: the geometry property of a feature.
package org.opengis.feature;

import org.opengis.feature.type.GeometryType;

public interface GeometryAttribute extends Property {

    GeometryType getType();
}
