// Stands in for OpenGIS' org.opengis.filter.expression.ExpressionVisitor.
package org.opengis.filter.expression;

public interface ExpressionVisitor {

    Object visit(PropertyName expression, Object extraData);
}
