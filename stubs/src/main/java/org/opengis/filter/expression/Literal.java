// Stands in for OpenGIS' org.opengis.filter.expression.Literal: a constant value.
package org.opengis.filter.expression;

public interface Literal extends Expression {

    Object getValue();
}
