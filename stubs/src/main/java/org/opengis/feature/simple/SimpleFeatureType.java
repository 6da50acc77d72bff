// Stands in for OpenGIS' org.opengis.feature.simple.SimpleFeatureType: a flat list of attributes.
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.FeatureType;

public interface SimpleFeatureType extends FeatureType {

    int getAttributeCount();

    List<AttributeDescriptor> getAttributeDescriptors();

    /** The descriptor with this local name, or null. */
    AttributeDescriptor getDescriptor(String name);

    /** Position of the attribute with this local name, or -1. */
    int indexOf(String name);
}
