// Stands in for GeoTools' org.geotools.feature.simple.SimpleFeatureTypeBuilder: builds a feature type attribute by attribute.
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.jts.geom.Geometry;

import org.geotools.feature.type.AttributeDescriptorImpl;
import org.geotools.feature.type.AttributeTypeImpl;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.geotools.feature.type.GeometryTypeImpl;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureTypeBuilder {

    private String name;
    private CoordinateReferenceSystem crs;
    private String defaultGeometry;
    private final List<AttributeDescriptor> attributes = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    /** The CRS of geometries added without one. */
    public void setCRS(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public void add(String name, Class<?> binding) {
        add(name, binding, null);
    }

    public void add(String name, Class<?> binding, CoordinateReferenceSystem crs) {
        if (binding != null && Geometry.class.isAssignableFrom(binding)) {
            add(new GeometryDescriptorImpl(new GeometryTypeImpl(binding, crs != null ? crs : this.crs), name, null));
        } else {
            add(new AttributeDescriptorImpl(new AttributeTypeImpl(binding, -1), name, null));
        }
    }

    public void add(AttributeDescriptor descriptor) {
        for (AttributeDescriptor d : attributes) {
            if (d.getLocalName().equals(descriptor.getLocalName())) {
                throw new IllegalArgumentException("Attribute " + d.getLocalName() + " added twice");
            }
        }
        attributes.add(descriptor);
    }

    public void setDefaultGeometry(String name) {
        defaultGeometry = name;
    }

    /** The named default geometry, else the first geometry attribute; the builder then starts over. */
    public SimpleFeatureType buildFeatureType() {
        GeometryDescriptor geometry = null;
        for (AttributeDescriptor d : attributes) {
            boolean named = defaultGeometry == null || d.getLocalName().equals(defaultGeometry);
            if (geometry == null && named && d instanceof GeometryDescriptor) {
                geometry = (GeometryDescriptor) d;
            }
        }
        if (geometry == null && defaultGeometry != null) {
            throw new IllegalArgumentException("No geometry attribute " + defaultGeometry);
        }
        SimpleFeatureType type = new SimpleFeatureTypeImpl(name, attributes, geometry, crs);
        name = null;
        crs = null;
        defaultGeometry = null;
        attributes.clear();
        return type;
    }
}
