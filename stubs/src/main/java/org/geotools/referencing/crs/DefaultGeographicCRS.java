// Stands in for GeoTools' org.geotools.referencing.crs.DefaultGeographicCRS: longitude/latitude on an ellipsoid.
package org.geotools.referencing.crs;

import java.util.Set;

import org.geotools.referencing.CRS;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.cs.CoordinateSystem;

public class DefaultGeographicCRS extends AbstractCRS {

    /** WGS 84 in decimal degrees, longitude first, EPSG:4326. */
    public static final DefaultGeographicCRS WGS84 = (DefaultGeographicCRS) CRS.parseWKT(
            "GEOGCS[\"WGS84(DD)\", "
            + "DATUM[\"WGS84\", SPHEROID[\"WGS84\", 6378137.0, 298.257223563]], "
            + "PRIMEM[\"Greenwich\", 0.0], "
            + "UNIT[\"degree\", 0.017453292519943295], "
            + "AXIS[\"Geodetic longitude\", EAST], "
            + "AXIS[\"Geodetic latitude\", NORTH], "
            + "AUTHORITY[\"EPSG\",\"4326\"]]");

    public DefaultGeographicCRS(String wkt, Set<ReferenceIdentifier> identifiers, CoordinateSystem cs) {
        super(wkt, identifiers, cs);
    }
}
