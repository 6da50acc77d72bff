// Stands in for OpenGIS' org.opengis.referencing.ReferenceIdentifier: a code given by an authority.
package org.opengis.referencing;

public interface ReferenceIdentifier {

    String getCode();

    String getCodeSpace();
}
