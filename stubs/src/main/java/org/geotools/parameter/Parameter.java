// Stands in for GeoTools' org.geotools.parameter.Parameter: a value for a described parameter.
package org.geotools.parameter;

import org.opengis.parameter.GeneralParameterValue;

public class Parameter<T> implements GeneralParameterValue {

    private final DefaultParameterDescriptor<T> descriptor;
    private T value;

    public Parameter(DefaultParameterDescriptor<T> descriptor) {
        if (descriptor == null)
            throw new IllegalArgumentException("A parameter needs a descriptor");
        this.descriptor = descriptor;
        this.value = descriptor.getDefaultValue();
    }

    public DefaultParameterDescriptor<T> getDescriptor() {
        return descriptor;
    }

    public T getValue() {
        return value;
    }

    /**
     * Rejected values give a plain IllegalArgumentException here; GeoTools throws its subclass
     * InvalidParameterValueException.
     */
    public void setValue(T value) {
        descriptor.check(value);
        this.value = value;
    }

    @Override
    public String toString() {
        return descriptor.getName().getCode() + " = " + value;
    }
}
