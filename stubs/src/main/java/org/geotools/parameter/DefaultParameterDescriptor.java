// Stands in for GeoTools' org.geotools.parameter.DefaultParameterDescriptor: name, type and allowed values of a parameter.
package org.geotools.parameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.measure.unit.Unit;

import org.geotools.referencing.NamedIdentifier;
import org.opengis.referencing.ReferenceIdentifier;

public class DefaultParameterDescriptor<T> {

    private final ReferenceIdentifier name;
    private final Class<T> valueClass;
    private final Set<T> validValues;
    private final T defaultValue;
    private final Comparable<T> minimum;
    private final Comparable<T> maximum;

    /** authority (who defined it) may be null; unit and required are not used here. */
    public DefaultParameterDescriptor(Object authority, String name, Class<T> valueClass, T[] validValues,
            T defaultValue, Comparable<T> minimum, Comparable<T> maximum, Unit<?> unit, boolean required) {
        if (name == null || valueClass == null)
            throw new IllegalArgumentException("A parameter needs a name and a value class");
        this.name = new NamedIdentifier(authority == null ? null : authority.toString(), name);
        this.valueClass = valueClass;
        this.validValues = validValues == null ? null
                : Collections.unmodifiableSet(new LinkedHashSet<T>(Arrays.asList(validValues)));
        this.defaultValue = defaultValue;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public ReferenceIdentifier getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** Throws when value has the wrong class, is not among the valid values or is out of range. */
    void check(T value) {
        if (value == null)
            return;
        // Failures are plain IllegalArgumentException here; GeoTools throws its subclass
        // InvalidParameterValueException.
        if (!valueClass.isInstance(value))
            throw new IllegalArgumentException(name.getCode() + " takes " + valueClass.getSimpleName()
                    + ", not " + value.getClass().getSimpleName());
        if (validValues != null && !validValues.contains(value))
            throw new IllegalArgumentException(value + " is not a valid value of " + name.getCode());
        if ((minimum != null && minimum.compareTo(value) > 0) || (maximum != null && maximum.compareTo(value) < 0))
            throw new IllegalArgumentException(value + " is out of range for " + name.getCode());
    }
}
