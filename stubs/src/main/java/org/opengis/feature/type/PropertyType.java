// Stands in for OpenGIS' org.opengis.feature.type.PropertyType: the type of a property value.
package org.opengis.feature.type;

public interface PropertyType {

    /** The Java class of the values. */
    Class<?> getBinding();
}
