// Stands in for OpenGIS' org.opengis.feature.Property: one named value of a feature.
package org.opengis.feature;

import org.opengis.feature.type.Name;
import org.opengis.feature.type.PropertyType;

public interface Property {

    Object getValue();

    /** Changes the value in the owning feature. */
    void setValue(Object value);

    Name getName();

    PropertyType getType();
}
