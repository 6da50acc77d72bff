// Stands in for GeoTools' org.geotools.feature.AttributeTypeBuilder: builds attribute types and descriptors.
package org.geotools.feature;

import com.vividsolutions.jts.geom.Geometry;

import org.geotools.feature.type.AttributeDescriptorImpl;
import org.geotools.feature.type.AttributeTypeImpl;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.geotools.feature.type.GeometryTypeImpl;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.feature.type.GeometryType;

public class AttributeTypeBuilder {

    private String name;
    private Class<?> binding;
    private int length = -1;

    /** The descriptor name used when buildDescriptor gets none. */
    public void setName(String name) {
        this.name = name;
    }

    public void setBinding(Class<?> binding) {
        this.binding = binding;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /** Builds the type, then forgets binding and length. */
    public AttributeType buildType() {
        // Geometry types always get a null CRS here because this stub has no CRS setting, unlike
        // GeoTools' builder, which offers setCRS.
        AttributeType type = binding != null && Geometry.class.isAssignableFrom(binding)
                ? new GeometryTypeImpl(binding, null) : new AttributeTypeImpl(binding, length);
        binding = null;
        length = -1;
        return type;
    }

    public AttributeDescriptor buildDescriptor(String name, AttributeType type) {
        String n = name != null ? name : this.name;
        this.name = null;
        if (type instanceof GeometryType) {
            return new GeometryDescriptorImpl((GeometryType) type, n, null);
        }
        return new AttributeDescriptorImpl(type, n, null);
    }
}
