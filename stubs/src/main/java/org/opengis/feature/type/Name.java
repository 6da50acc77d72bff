// Stands in for OpenGIS' org.opengis.feature.type.Name: the name of a type or property.
package org.opengis.feature.type;

public interface Name {

    String getLocalPart();
}
