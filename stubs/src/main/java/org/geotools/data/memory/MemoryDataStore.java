// Stands in for GeoTools' org.geotools.data.memory.MemoryDataStore: a data store kept in memory.
package org.geotools.data.memory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.vividsolutions.jts.geom.Geometry;

import org.geotools.data.DataAccess;
import org.geotools.data.DataStore;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.collection.CollectionFeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.NameImpl;
import org.geotools.feature.simple.SimpleFeatureImpl;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;

/**
 * Feature ids are "typeName.n". Readers and writers get copies, so nothing changes the stored
 * features but a writer's write() or remove(), applied at once or at the transaction's commit.
 */
public class MemoryDataStore implements DataStore {

    private static class Table {
        final SimpleFeatureType type;
        final Map<String, SimpleFeature> rows = new LinkedHashMap<>();
        long lastId;

        Table(SimpleFeatureType type) {
            this.type = type;
        }
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();

    public synchronized void createSchema(SimpleFeatureType type) {
        String name = type.getName().getLocalPart();
        if (tables.containsKey(name)) {
            throw new IllegalArgumentException("Type " + name + " already exists");
        }
        tables.put(name, new Table(type));
    }

    public synchronized SimpleFeatureType getSchema(String typeName) {
        return table(typeName).type;
    }

    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(Name typeName) {
        return getFeatureSource(typeName == null ? null : typeName.getLocalPart());
    }

    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) {
        getSchema(typeName);
        return new Store(typeName);
    }

    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(String typeName, Filter filter, Transaction tx) {
        if (filter == null) {
            throw new IllegalArgumentException("No filter given");
        }
        return new Writer(typeName, select(typeName, filter), tx);
    }

    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(String typeName, Transaction tx) {
        return new Writer(typeName, select(typeName, null), tx);
    }

    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName, Transaction tx) {
        return new Writer(typeName, new DefaultFeatureCollection(null, getSchema(typeName)), tx);
    }

    private Table table(String typeName) {
        Table t = tables.get(typeName);
        if (t == null) {
            throw new IllegalArgumentException("No type " + typeName + " in this store");
        }
        return t;
    }

    /** Copies of the stored features passing the filter (all for null). */
    private synchronized DefaultFeatureCollection select(String typeName, Filter filter) {
        Table t = table(typeName);
        DefaultFeatureCollection result = new DefaultFeatureCollection(typeName, t.type);
        for (SimpleFeature f : t.rows.values()) {
            if (filter == null || filter.evaluate(f)) {
                result.add(copy(f, t.type, f.getID()));
            }
        }
        return result;
    }

    private synchronized String newId(String typeName) {
        Table t = table(typeName);
        return typeName + "." + (++t.lastId);
    }

    private synchronized void put(String typeName, SimpleFeature f) {
        table(typeName).rows.put(f.getID(), f);
    }

    private synchronized void delete(String typeName, String id) {
        table(typeName).rows.remove(id);
    }

    /** A copy with its own geometry. */
    private static SimpleFeature copy(SimpleFeature f, SimpleFeatureType type, String id) {
        Object[] values = new Object[type.getAttributeCount()];
        for (int i = 0; i < values.length; i++) {
            Object v = f.getAttribute(i);
            values[i] = v instanceof Geometry ? ((Geometry) v).clone() : v;
        }
        return new SimpleFeatureImpl(values, type, id);
    }

    /** Runs a write now, or at commit for a DefaultTransaction. */
    private static void apply(Transaction tx, Runnable write) {
        if (tx instanceof DefaultTransaction) {
            ((DefaultTransaction) tx).addPending(write);
        } else {
            write.run();
        }
    }

    /** Features of one type, read when iterated. */
    private class Features implements FeatureCollection<SimpleFeatureType, SimpleFeature> {
        final String typeName;
        final Filter filter;

        Features(String typeName, Filter filter) {
            this.typeName = typeName;
            this.filter = filter;
        }

        public FeatureIterator<SimpleFeature> features() {
            return select(typeName, filter).features();
        }

        public int size() {
            return select(typeName, filter).size();
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        public SimpleFeatureType getSchema() {
            return MemoryDataStore.this.getSchema(typeName);
        }
    }

    private class Store implements FeatureStore<SimpleFeatureType, SimpleFeature> {
        final String typeName;

        Store(String typeName) {
            this.typeName = typeName;
        }

        public Name getName() {
            return new NameImpl(typeName);
        }

        public SimpleFeatureType getSchema() {
            return MemoryDataStore.this.getSchema(typeName);
        }

        public DataAccess<SimpleFeatureType, SimpleFeature> getDataStore() {
            return MemoryDataStore.this;
        }

        public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() {
            return new Features(typeName, null);
        }

        public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures(Filter filter) {
            if (filter == null) {
                throw new IllegalArgumentException("No filter given");
            }
            return new Features(typeName, filter);
        }

        public ReferencedEnvelope getBounds() {
            return new CollectionFeatureSource(select(typeName, null)).getBounds();
        }

        /** Edits apply at once. */
        public Transaction getTransaction() {
            // This stub always returns AUTO_COMMIT; a GeoTools feature store returns whatever
            // transaction was set on it, AUTO_COMMIT by default.
            return Transaction.AUTO_COMMIT;
        }
    }

    /** Goes through the given features, then hands out blank ones to append. */
    private class Writer implements FeatureWriter<SimpleFeatureType, SimpleFeature> {
        final String typeName;
        final SimpleFeatureType type;
        final Iterator<SimpleFeature> existing;
        final Transaction tx;
        SimpleFeature current;
        boolean closed;

        Writer(String typeName, DefaultFeatureCollection features, Transaction tx) {
            this.typeName = typeName;
            this.type = features.getSchema();
            this.tx = tx;
            List<SimpleFeature> list = new ArrayList<>();
            FeatureIterator<SimpleFeature> it = features.features();
            while (it.hasNext()) {
                list.add(it.next());
            }
            existing = list.iterator();
        }

        public boolean hasNext() {
            return !closed && existing.hasNext();
        }

        public SimpleFeature next() {
            if (closed) {
                throw new IllegalStateException("Writer is closed");
            }
            if (existing.hasNext()) {
                current = existing.next();
            } else {
                Object[] values = new Object[type.getAttributeCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = type.getAttributeDescriptors().get(i).getDefaultValue();
                }
                current = new SimpleFeatureImpl(values, type, newId(typeName));
            }
            return current;
        }

        public void write() {
            if (current == null) {
                throw new IllegalStateException("No feature to write");
            }
            final SimpleFeature stored = copy(current, type, current.getID());
            apply(tx, () -> put(typeName, stored));
            current = null;
        }

        public void remove() {
            if (current == null) {
                throw new IllegalStateException("No feature to remove");
            }
            final String id = current.getID();
            apply(tx, () -> delete(typeName, id));
            current = null;
        }

        public void close() {
            closed = true;
        }
    }
}
