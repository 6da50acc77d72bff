// Stands in for GeoTools' org.geotools.referencing.NamedIdentifier: an identifier such as EPSG:4326.
package org.geotools.referencing;

import org.opengis.referencing.ReferenceIdentifier;

public class NamedIdentifier implements ReferenceIdentifier {

    private final String codeSpace;
    private final String code;

    public NamedIdentifier(String codeSpace, String code) {
        if (code == null)
            throw new IllegalArgumentException("An identifier needs a code");
        this.codeSpace = codeSpace;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getCodeSpace() {
        return codeSpace;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedIdentifier && code.equals(((NamedIdentifier) o).code)
                && java.util.Objects.equals(codeSpace, ((NamedIdentifier) o).codeSpace);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return codeSpace == null ? code : codeSpace + ":" + code;
    }
}
