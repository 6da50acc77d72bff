// Stands in for GeoTools' org.geotools.feature.type.GeometryTypeImpl: the type of a geometry attribute.
package org.geotools.feature.type;

import org.opengis.feature.type.GeometryType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GeometryTypeImpl extends AttributeTypeImpl implements GeometryType {

    private final CoordinateReferenceSystem crs;

    public GeometryTypeImpl(Class<?> binding, CoordinateReferenceSystem crs) {
        super(binding, -1);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
