// Stands in for OpenGIS' org.opengis.filter.FilterFactory2: builds filters and expressions.
package org.opengis.filter;

import java.util.Set;

import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;
import org.opengis.filter.identity.FeatureId;
import org.opengis.filter.spatial.Intersects;

public interface FilterFactory2 {

    FeatureId featureId(String id);

    /** Passes exactly the features with these ids; an empty set passes none. */
    Id id(Set<FeatureId> ids);

    PropertyName property(String name);

    Literal literal(Object value);

    Intersects intersects(Expression geometry1, Expression geometry2);
}
