// Stands in for GeoTools' org.geotools.referencing.GeodeticCalculator: distances on the ellipsoid, via GeographicLib.
package org.geotools.referencing;

import net.sf.geographiclib.Geodesic;

import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.datum.Ellipsoid;

public class GeodeticCalculator {

    private final Geodesic geodesic;
    private double[] start;
    private double[] dest;

    /** On the WGS84 ellipsoid. */
    public GeodeticCalculator() {
        this(DefaultGeographicCRS.WGS84);
    }

    /** On the ellipsoid of crs, which must have one. */
    public GeodeticCalculator(CoordinateReferenceSystem crs) {
        Ellipsoid e = CRS.getEllipsoid(crs);
        if (e == null)
            throw new IllegalArgumentException("No ellipsoid in " + crs);
        double invf = e.getInverseFlattening();
        double f = invf == 0 || Double.isInfinite(invf) ? 0 : 1 / invf;
        geodesic = new Geodesic(e.getSemiMajorAxis(), f);
    }

    /** Longitude then latitude, in decimal degrees. */
    public void setStartingGeographicPoint(double longitude, double latitude) {
        start = check(longitude, latitude);
    }

    public void setDestinationGeographicPoint(double longitude, double latitude) {
        dest = check(longitude, latitude);
    }

    /** The shortest distance over the ellipsoid between the two points, in metres. */
    public double getOrthodromicDistance() {
        if (start == null || dest == null)
            throw new IllegalStateException("Starting and destination points must be set first");
        return geodesic.Inverse(start[1], start[0], dest[1], dest[0]).s12;
    }

    private static double[] check(double lon, double lat) {
        if (!(Math.abs(lat) <= 90) || !(Math.abs(lon) <= 180))
            throw new IllegalArgumentException("Not a geographic position: " + lon + ", " + lat);
        return new double[] {lon, lat};
    }
}
