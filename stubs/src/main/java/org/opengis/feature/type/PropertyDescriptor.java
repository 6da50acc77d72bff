// Stands in for OpenGIS' org.opengis.feature.type.PropertyDescriptor: a named slot of a feature type.
package org.opengis.feature.type;

public interface PropertyDescriptor {

    Name getName();

    PropertyType getType();
}
