// Stands in for OpenGIS' org.opengis.feature.type.AttributeDescriptor: an attribute slot of a feature type.
package org.opengis.feature.type;

public interface AttributeDescriptor extends PropertyDescriptor {

    AttributeType getType();

    String getLocalName();

    Object getDefaultValue();
}
