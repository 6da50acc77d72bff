// Stands in for GeoTools' org.geotools.filter.FunctionExpressionImpl: base class for named functions of expressions.
package org.geotools.filter;

import java.util.ArrayList;
import java.util.List;

import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.ExpressionVisitor;
import org.opengis.filter.expression.Literal;

public abstract class FunctionExpressionImpl extends DefaultExpression {

    protected final String name;
    protected List<Expression> params = new ArrayList<Expression>();
    /** The value to use when the function cannot be evaluated. */
    protected Literal fallback;

    protected FunctionExpressionImpl(String name) {
        this.name = name;
    }

    public int getArgCount() {
        return params.size();
    }

    /** Hands the visitor on to every parameter. */
    public Object accept(ExpressionVisitor visitor, Object extraData) {
        // GeoTools calls visitor.visit(this, extraData); this stub only visits parameters.
        for (Expression param : params) {
            param.accept(visitor, extraData);
        }
        return extraData;
    }
}
