// Stands in for GeoTools' org.geotools.feature.type.GeometryDescriptorImpl: a named geometry slot.
package org.geotools.feature.type;

import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.GeometryType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GeometryDescriptorImpl extends AttributeDescriptorImpl implements GeometryDescriptor {

    public GeometryDescriptorImpl(GeometryType type, String name, Object defaultValue) {
        super(type, name, defaultValue);
    }

    public GeometryType getType() {
        return (GeometryType) super.getType();
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return getType().getCoordinateReferenceSystem();
    }
}
