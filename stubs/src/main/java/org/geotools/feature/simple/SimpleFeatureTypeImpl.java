// Stands in for GeoTools' org.geotools.feature.simple.SimpleFeatureTypeImpl: a named, ordered list of attributes.
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.geotools.feature.NameImpl;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.feature.type.PropertyDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureTypeImpl implements SimpleFeatureType {

    private final Name name;
    private final List<AttributeDescriptor> attributes;
    private final GeometryDescriptor geometry;
    private final CoordinateReferenceSystem crs;

    /** geometry: the default geometry slot (one of attributes) or null; crs is used when it has none. */
    public SimpleFeatureTypeImpl(String name, List<AttributeDescriptor> attributes,
            GeometryDescriptor geometry, CoordinateReferenceSystem crs) {
        this.name = new NameImpl(name);
        this.attributes = Collections.unmodifiableList(new ArrayList<>(attributes));
        this.geometry = geometry;
        this.crs = crs;
    }

    public Name getName() {
        return name;
    }

    public GeometryDescriptor getGeometryDescriptor() {
        return geometry;
    }

    public Collection<PropertyDescriptor> getDescriptors() {
        return Collections.unmodifiableList(attributes);
    }

    /** The default geometry's CRS, else the type's own. */
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        if (geometry != null && geometry.getCoordinateReferenceSystem() != null) {
            return geometry.getCoordinateReferenceSystem();
        }
        return crs;
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public List<AttributeDescriptor> getAttributeDescriptors() {
        return attributes;
    }

    public AttributeDescriptor getDescriptor(String name) {
        int i = indexOf(name);
        return i < 0 ? null : attributes.get(i);
    }

    public int indexOf(String name) {
        for (int i = 0; i < attributes.size(); i++) {
            if (attributes.get(i).getLocalName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public String toString() {
        return name + attributes.toString();
    }
}
