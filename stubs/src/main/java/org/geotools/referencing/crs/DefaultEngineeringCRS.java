// Stands in for GeoTools' org.geotools.referencing.crs.DefaultEngineeringCRS: a local plane not tied to the earth.
package org.geotools.referencing.crs;

import java.util.Set;

import org.geotools.referencing.CRS;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.cs.CoordinateSystem;

public class DefaultEngineeringCRS extends AbstractCRS {

    /** A generic local x/y plane in metres; it has no ellipsoid. */
    public static final DefaultEngineeringCRS GENERIC_2D = (DefaultEngineeringCRS) CRS.parseWKT(
            "LOCAL_CS[\"Generic cartesian 2D\", "
            + "LOCAL_DATUM[\"Unknown\", 0], "
            + "UNIT[\"m\", 1.0], "
            + "AXIS[\"x\", EAST], "
            + "AXIS[\"y\", NORTH]]");

    public DefaultEngineeringCRS(String wkt, Set<ReferenceIdentifier> identifiers, CoordinateSystem cs) {
        super(wkt, identifiers, cs);
    }
}
