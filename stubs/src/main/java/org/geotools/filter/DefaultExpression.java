// Stands in for GeoTools' org.geotools.filter.DefaultExpression: base class for expressions written by hand.
package org.geotools.filter;

import org.opengis.filter.expression.Expression;

public abstract class DefaultExpression implements Expression {

    /** Evaluates and converts the value to the wanted class, or gives null if it cannot be. */
    public <T> T evaluate(Object object, Class<T> context) {
        Object value = evaluate(object);
        if (value == null || context.isInstance(value)) {
            return context.cast(value);
        }
        if (context == String.class) {
            return context.cast(value.toString());
        }
        try {
            double d = value instanceof Number ? ((Number) value).doubleValue()
                    : Double.parseDouble(value.toString().trim());
            if (context == Double.class) {
                return context.cast(d);
            } else if (context == Float.class) {
                return context.cast((float) d);
            } else if (context == Integer.class) {
                return context.cast((int) d);
            } else if (context == Long.class) {
                return context.cast((long) d);
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        // Boolean, Date and other classes give null here; GeoTools' Converters converts them.
        return null;
    }
}
