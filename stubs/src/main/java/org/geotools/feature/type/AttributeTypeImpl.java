// Stands in for GeoTools' org.geotools.feature.type.AttributeTypeImpl: the type of a plain attribute.
package org.geotools.feature.type;

import org.opengis.feature.type.AttributeType;

public class AttributeTypeImpl implements AttributeType {

    private final Class<?> binding;
    private final int length;

    /** length: the longest allowed text, or -1 for no limit. */
    public AttributeTypeImpl(Class<?> binding, int length) {
        this.binding = binding == null ? Object.class : binding;
        this.length = length;
    }

    public Class<?> getBinding() {
        return binding;
    }

    public int getLength() {
        return length;
    }
}
