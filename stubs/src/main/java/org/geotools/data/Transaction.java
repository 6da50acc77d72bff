// Stands in for GeoTools' org.geotools.data.Transaction: groups writes to a data store.
package org.geotools.data;

public interface Transaction {

    /** Writes made with it apply at once; commit, rollback and close do nothing. */
    Transaction AUTO_COMMIT = new Transaction() {
        public void commit() {
        }

        public void rollback() {
        }

        public void close() {
        }

        public String toString() {
            return "AUTO_COMMIT";
        }
    };

    void commit();

    void rollback();

    void close();
}
