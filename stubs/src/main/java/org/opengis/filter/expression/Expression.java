// Stands in for OpenGIS' org.opengis.filter.expression.Expression: a value computed from a feature.
package org.opengis.filter.expression;

public interface Expression {

    /** The expression that has no value. */
    Expression NIL = new Expression() {
        public Object evaluate(Object object) {
            return null;
        }

        public <T> T evaluate(Object object, Class<T> context) {
            return null;
        }

        // Skips the visitor, unlike GeoAPI's NIL.
        public Object accept(ExpressionVisitor visitor, Object extraData) {
            return extraData;
        }
    };

    Object evaluate(Object object);

    <T> T evaluate(Object object, Class<T> context);

    Object accept(ExpressionVisitor visitor, Object extraData);
}
