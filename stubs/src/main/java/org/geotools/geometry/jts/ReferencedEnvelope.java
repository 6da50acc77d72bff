// Stands in for GeoTools' org.geotools.geometry.jts.ReferencedEnvelope: a JTS envelope that knows its CRS.
package org.geotools.geometry.jts;

import com.vividsolutions.jts.geom.Envelope;

import org.opengis.geometry.BoundingBox;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ReferencedEnvelope extends Envelope implements BoundingBox {

    private CoordinateReferenceSystem crs;

    public ReferencedEnvelope() {
    }

    public ReferencedEnvelope(Envelope env, CoordinateReferenceSystem crs) {
        super(env);
        this.crs = crs;
    }

    public ReferencedEnvelope(double minX, double maxX, double minY, double maxY,
            CoordinateReferenceSystem crs) {
        super(minX, maxX, minY, maxY);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    /** Empty only when nothing was ever included; a zero-area envelope is not empty. */
    public boolean isEmpty() {
        return isNull();
    }
}
