// Stands in for GeoTools' org.geotools.feature.type.AttributeDescriptorImpl: a named attribute slot.
package org.geotools.feature.type;

import org.geotools.feature.NameImpl;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.Name;

public class AttributeDescriptorImpl implements AttributeDescriptor {

    private final Name name;
    private final AttributeType type;
    private final Object defaultValue;

    public AttributeDescriptorImpl(AttributeType type, String name, Object defaultValue) {
        this.type = type;
        this.name = new NameImpl(name);
        this.defaultValue = defaultValue;
    }

    public Name getName() {
        return name;
    }

    public AttributeType getType() {
        return type;
    }

    public String getLocalName() {
        return name.getLocalPart();
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public String toString() {
        return name + ":" + type.getBinding().getSimpleName();
    }
}
