// Stands in for GeoTools' org.geotools.referencing.crs.AbstractCRS: common base of the CRS classes, kept as WKT text.
package org.geotools.referencing.crs;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.CoordinateSystem;

public abstract class AbstractCRS implements CoordinateReferenceSystem {

    private final String wkt;
    private final Set<ReferenceIdentifier> identifiers;
    private final CoordinateSystem cs;

    protected AbstractCRS(String wkt, Set<ReferenceIdentifier> identifiers, CoordinateSystem cs) {
        this.wkt = wkt;
        this.identifiers = Collections.unmodifiableSet(new LinkedHashSet<ReferenceIdentifier>(identifiers));
        this.cs = cs;
    }

    public Set<ReferenceIdentifier> getIdentifiers() {
        return identifiers;
    }

    public CoordinateSystem getCoordinateSystem() {
        return cs;
    }

    public String toWKT() {
        return wkt;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the same class and identical WKT text; GeoTools compares the CRS
        // components instead, so formatting differences matter.
        return o != null && o.getClass() == getClass() && wkt.equals(((AbstractCRS) o).wkt);
    }

    @Override
    public int hashCode() {
        return wkt.hashCode();
    }

    @Override
    public String toString() {
        return wkt;
    }
}
