// Stands in for GeoTools' org.geotools.feature.NameImpl: a plain local name.
package org.geotools.feature;

import java.util.Objects;

import org.opengis.feature.type.Name;

public class NameImpl implements Name {

    private final String local;

    public NameImpl(String local) {
        this.local = local;
    }

    public String getLocalPart() {
        return local;
    }

    public boolean equals(Object o) {
        return o instanceof Name && Objects.equals(local, ((Name) o).getLocalPart());
    }

    public int hashCode() {
        return Objects.hashCode(local);
    }

    /** The bare local part. */
    public String toString() {
        return String.valueOf(local);
    }
}
