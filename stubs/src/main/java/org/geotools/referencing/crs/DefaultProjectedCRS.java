// Stands in for GeoTools' org.geotools.referencing.crs.DefaultProjectedCRS: a map projection of a geographic CRS.
package org.geotools.referencing.crs;

import java.util.Set;

import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.cs.CoordinateSystem;

public class DefaultProjectedCRS extends AbstractCRS {

    public DefaultProjectedCRS(String wkt, Set<ReferenceIdentifier> identifiers, CoordinateSystem cs) {
        super(wkt, identifiers, cs);
    }
}
