// Stands in for GeoTools' org.geotools.factory.CommonFactoryFinder: hands out the filter and style factories.
package org.geotools.factory;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import com.vividsolutions.jts.geom.Geometry;

import org.geotools.styling.StyleFactory;
import org.geotools.styling.StyleFactoryImpl;
import org.opengis.feature.Feature;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.Id;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.ExpressionVisitor;
import org.opengis.filter.expression.Literal;
import org.opengis.filter.expression.PropertyName;
import org.opengis.filter.identity.FeatureId;
import org.opengis.filter.spatial.Intersects;

public class CommonFactoryFinder {

    private static final FilterFactory2 FILTERS = new Filters();

    /** Hints are ignored. */
    public static FilterFactory2 getFilterFactory2(Hints hints) {
        return FILTERS;
    }

    public static StyleFactory getStyleFactory(Hints hints) {
        return new StyleFactoryImpl();
    }

    /** Filters and expressions evaluated directly against features. */
    private static class Filters implements FilterFactory2 {

        public FeatureId featureId(final String id) {
            return new FeatureId() {
                public String getID() {
                    return id;
                }

                public boolean equals(Object o) {
                    return o instanceof FeatureId && Objects.equals(id, ((FeatureId) o).getID());
                }

                public int hashCode() {
                    return Objects.hashCode(id);
                }

                public String toString() {
                    return id;
                }
            };
        }

        public Id id(Set<FeatureId> ids) {
            final Set<FeatureId> fids = Collections.unmodifiableSet(new LinkedHashSet<>(ids));
            final Set<String> keys = new HashSet<>();
            for (FeatureId fid : fids) {
                keys.add(fid.getID());
            }
            return new Id() {
                public Set<FeatureId> getIdentifiers() {
                    return fids;
                }

                public boolean evaluate(Object object) {
                    return object instanceof Feature && keys.contains(((Feature) object).getIdentifier().getID());
                }

                public String toString() {
                    return "Id" + keys;
                }
            };
        }

        public PropertyName property(final String name) {
            return new PropertyName() {
                public String getPropertyName() {
                    return name;
                }

                public Object evaluate(Object object) {
                    if (object instanceof SimpleFeature) {
                        return ((SimpleFeature) object).getAttribute(name);
                    }
                    Property p = object instanceof Feature ? ((Feature) object).getProperty(name) : null;
                    return p == null ? null : p.getValue();
                }

                public <T> T evaluate(Object object, Class<T> context) {
                    return convert(evaluate(object), context);
                }

                public Object accept(ExpressionVisitor visitor, Object extraData) {
                    return visitor.visit(this, extraData);
                }

                public String toString() {
                    return name;
                }
            };
        }

        public Literal literal(final Object value) {
            return new Literal() {
                public Object getValue() {
                    return value;
                }

                public Object evaluate(Object object) {
                    return value;
                }

                public <T> T evaluate(Object object, Class<T> context) {
                    return convert(value, context);
                }

                public Object accept(ExpressionVisitor visitor, Object extraData) {
                    // The visitor is never called here and extraData comes back unchanged, unlike
                    // GeoTools' literals, which pass themselves to the visitor's visit method.
                    return extraData;
                }

                public String toString() {
                    return String.valueOf(value);
                }
            };
        }

        public Intersects intersects(final Expression geometry1, final Expression geometry2) {
            return new Intersects() {
                public Expression getExpression1() {
                    return geometry1;
                }

                public Expression getExpression2() {
                    return geometry2;
                }

                /** JTS intersection of the two geometries; SRIDs are not compared. */
                public boolean evaluate(Object object) {
                    Object a = geometry1.evaluate(object);
                    Object b = geometry2.evaluate(object);
                    return a instanceof Geometry && b instanceof Geometry && ((Geometry) a).intersects((Geometry) b);
                }

                public String toString() {
                    return "Intersects(" + geometry1 + ", " + geometry2 + ")";
                }
            };
        }

        /** The value as the asked class: itself, its text, or a number read from it; null if none fits. */
        static <T> T convert(Object value, Class<T> context) {
            if (value == null || context == null || context.isInstance(value)) {
                @SuppressWarnings("unchecked")
                T same = (T) value;
                return same;
            }
            if (context == String.class) {
                return context.cast(value.toString());
            }
            Number n;
            try {
                n = value instanceof Number ? (Number) value : Double.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (context == Double.class || context == Number.class) {
                return context.cast(n.doubleValue());
            } else if (context == Float.class) {
                return context.cast(n.floatValue());
            } else if (context == Integer.class) {
                return context.cast(n.intValue());
            } else if (context == Long.class) {
                return context.cast(n.longValue());
            }
            return null;
        }
    }
}
