// Stands in for GeoTools' org.geotools.feature.simple.SimpleFeatureImpl: a feature holding one value per attribute.
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.GeometryAttribute;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.GeometryType;
import org.opengis.feature.type.Name;
import org.opengis.feature.type.PropertyType;
import org.opengis.filter.identity.FeatureId;
import org.opengis.geometry.BoundingBox;

public class SimpleFeatureImpl implements SimpleFeature {

    private final Object[] values;
    private final SimpleFeatureType type;
    private final String id;

    /** Keeps the values array (one value per attribute, in schema order). */
    public SimpleFeatureImpl(Object[] values, SimpleFeatureType type, String id) {
        if (values.length != type.getAttributeCount()) {
            throw new IllegalArgumentException(values.length + " values for " + type);
        }
        this.values = values;
        this.type = type;
        this.id = id;
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(values[i], i);
        }
    }

    public String getID() {
        return id;
    }

    public FeatureId getIdentifier() {
        return CommonFactoryFinder.getFilterFactory2(null).featureId(id);
    }

    public SimpleFeatureType getType() {
        return type;
    }

    public SimpleFeatureType getFeatureType() {
        return type;
    }

    public int getAttributeCount() {
        return values.length;
    }

    public Object getAttribute(int index) {
        return values[index];
    }

    public Object getAttribute(String name) {
        int i = type.indexOf(name);
        return i < 0 ? null : values[i];
    }

    /**
     * An unknown name is silently ignored in this stub, unlike GeoTools' SimpleFeatureImpl, which
     * throws IllegalAttributeException for it.
     */
    public void setAttribute(String name, Object value) {
        int i = type.indexOf(name);
        if (i >= 0) {
            values[i] = convert(value, i);
        }
    }

    public void setAttribute(Name name, Object value) {
        setAttribute(name.getLocalPart(), value);
    }

    public Object getDefaultGeometry() {
        int i = geometryIndex();
        return i < 0 ? null : values[i];
    }

    public void setDefaultGeometry(Object geometry) {
        int i = geometryIndex();
        if (i >= 0) {
            values[i] = geometry;
        }
    }

    public Property getProperty(String name) {
        int i = type.indexOf(name);
        return i < 0 ? null : property(i);
    }

    public Collection<Property> getProperties() {
        List<Property> list = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            list.add(property(i));
        }
        return list;
    }

    public GeometryAttribute getDefaultGeometryProperty() {
        int i = geometryIndex();
        return i < 0 ? null : (GeometryAttribute) property(i);
    }

    public BoundingBox getBounds() {
        Object g = getDefaultGeometry();
        Envelope env = g instanceof Geometry ? ((Geometry) g).getEnvelopeInternal() : new Envelope();
        return new ReferencedEnvelope(env, type.getCoordinateReferenceSystem());
    }

    public String toString() {
        return "SimpleFeatureImpl:" + id + java.util.Arrays.toString(values);
    }

    private int geometryIndex() {
        GeometryDescriptor gd = type.getGeometryDescriptor();
        return gd == null ? -1 : type.indexOf(gd.getLocalName());
    }

    private Property property(int i) {
        return type.getAttributeDescriptors().get(i) instanceof GeometryDescriptor ? new GeomAttr(i) : new Attr(i);
    }

    /** Brings a value to the attribute's class where that loses nothing; otherwise keeps it as given. */
    private Object convert(Object v, int i) {
        Class<?> b = type.getAttributeDescriptors().get(i).getType().getBinding();
        if (v == null || b.isInstance(v)) {
            return v;
        }
        if (b == String.class) {
            return v.toString();
        }
        try {
            if (v instanceof String && Number.class.isAssignableFrom(b)) {
                v = Double.valueOf(((String) v).trim());
            } else if (v instanceof String && b == Boolean.class) {
                return Boolean.valueOf(((String) v).trim());
            }
        } catch (NumberFormatException e) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            boolean whole = n.doubleValue() == Math.rint(n.doubleValue());
            if (b == Double.class) {
                return n.doubleValue();
            } else if (b == Float.class) {
                return n.floatValue();
            } else if (b == Long.class && whole) {
                return n.longValue();
            } else if (b == Integer.class && whole) {
                return n.intValue();
            }
        }
        return v;
    }

    /** A view of one value of this feature. */
    private class Attr implements Property {
        final int index;

        Attr(int index) {
            this.index = index;
        }

        public Object getValue() {
            return values[index];
        }

        public void setValue(Object value) {
            values[index] = convert(value, index);
        }

        public Name getName() {
            return descriptor().getName();
        }

        public PropertyType getType() {
            return descriptor().getType();
        }

        AttributeDescriptor descriptor() {
            return type.getAttributeDescriptors().get(index);
        }
    }

    private class GeomAttr extends Attr implements GeometryAttribute {
        GeomAttr(int index) {
            super(index);
        }

        public GeometryType getType() {
            return ((GeometryDescriptor) descriptor()).getType();
        }
    }
}
