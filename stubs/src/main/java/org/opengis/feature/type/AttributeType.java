// Stands in for OpenGIS' org.opengis.feature.type.AttributeType: the type of a plain attribute.
package org.opengis.feature.type;

public interface AttributeType extends PropertyType {
}
