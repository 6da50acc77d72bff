// Stands in for GeoTools' org.geotools.data.DefaultTransaction: writes held back until commit.
package org.geotools.data;

import java.util.ArrayList;
import java.util.List;

public class DefaultTransaction implements Transaction {

    private final String handle;
    private final List<Runnable> pending = new ArrayList<>();

    public DefaultTransaction(String handle) {
        this.handle = handle;
    }

    /** Data stores queue a write here; it runs at commit. */
    public synchronized void addPending(Runnable write) {
        pending.add(write);
    }

    public synchronized void commit() {
        List<Runnable> writes = new ArrayList<>(pending);
        pending.clear();
        for (Runnable w : writes) {
            w.run();
        }
    }

    public synchronized void rollback() {
        pending.clear();
    }

    public void close() {
        rollback();
    }

    public String toString() {
        return "DefaultTransaction " + handle;
    }
}
