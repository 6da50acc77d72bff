// Stands in for OpenGIS' org.opengis.filter.spatial.BinarySpatialOperator: a spatial test between two geometries.
package org.opengis.filter.spatial;

import org.opengis.filter.Filter;
import org.opengis.filter.expression.Expression;

public interface BinarySpatialOperator extends Filter {

    Expression getExpression1();

    Expression getExpression2();
}
