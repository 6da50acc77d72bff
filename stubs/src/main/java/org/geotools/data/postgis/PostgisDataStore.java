// Stands in for GeoTools' org.geotools.data.postgis.PostgisDataStore: read-only access to the tables of a PostGIS database.
package org.geotools.data.postgis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import org.geotools.data.DataAccess;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.collection.CollectionFeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.Name;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Tables of schema public with the geometry column the_geom (else their first geometry column).
 * A feature source holds the rows as read when it was made: geometry, then the other columns
 * but the primary key, with ids "table.pk". The CRS comes from the SRID; 4326 is WGS84.
 */
public class PostgisDataStore implements DataStore {

    private static final String SCHEMA = "public";
    private static final String GEOM = "the_geom";

    private final Connection con;

    public PostgisDataStore(Connection con) {
        if (con == null) {
            throw new IllegalArgumentException("No database connection given");
        }
        this.con = con;
    }

    /** Throws for a null name or a table that is not there. */
    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(Name typeName) {
        return getFeatureSource(typeName == null ? null : typeName.getLocalPart());
    }

    public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) {
        // Each call reads the whole table once and serves that snapshot, whereas GeoTools' PostGIS
        // source queries the database when features are asked for, so later changes to the rows
        // show up there but not here.
        return new CollectionFeatureSource(read(typeName)) {
            public DataAccess<SimpleFeatureType, SimpleFeature> getDataStore() {
                return PostgisDataStore.this;
            }
        };
    }

    public SimpleFeatureType getSchema(String typeName) {
        return read(typeName).getSchema();
    }

    public void createSchema(SimpleFeatureType type) {
        throw new UnsupportedOperationException("The PostGIS store is read-only");
    }

    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(String typeName, Filter filter, Transaction tx) {
        // Writers always fail in this stub, whereas GeoTools' PostGIS store hands out feature
        // writers that change the table within the given transaction.
        throw new UnsupportedOperationException("The PostGIS store is read-only");
    }

    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(String typeName, Transaction tx) {
        throw new UnsupportedOperationException("The PostGIS store is read-only");
    }

    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriterAppend(String typeName, Transaction tx) {
        throw new UnsupportedOperationException("The PostGIS store is read-only");
    }

    /** All rows of the table, in primary key order. */
    private synchronized DefaultFeatureCollection read(String table) {
        if (table == null) {
            throw new IllegalArgumentException("No table name given");
        }
        try {
            List<String> columns = new ArrayList<>();
            String geom = null;
            try (ResultSet rs = query("SELECT column_name, udt_name FROM information_schema.columns"
                    + " WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position", table)) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    columns.add(name);
                    if (GEOM.equals(name) || geom == null && "geometry".equals(rs.getString(2))) {
                        geom = name;
                    }
                }
            }
            if (columns.isEmpty()) {
                throw new IllegalArgumentException("No table " + table + " in schema " + SCHEMA);
            }
            if (geom == null) {
                throw new IllegalArgumentException("Table " + table + " has no geometry column");
            }
            String pk = null;
            try (ResultSet rs = query("SELECT k.column_name FROM information_schema.table_constraints t"
                    + " JOIN information_schema.key_column_usage k ON k.constraint_schema = t.constraint_schema"
                    + " AND k.constraint_name = t.constraint_name WHERE t.constraint_type = 'PRIMARY KEY'"
                    + " AND t.table_schema = ? AND t.table_name = ? ORDER BY k.ordinal_position", table)) {
                if (rs.next()) {
                    pk = rs.getString(1);
                }
            }
            columns.remove(pk);
            columns.remove(geom);

            int srid = 0;
            String geomType = "GEOMETRY";
            try (ResultSet rs = query("SELECT srid, type FROM geometry_columns WHERE f_table_schema = ?"
                    + " AND f_table_name = ? AND f_geometry_column = ?", table, geom)) {
                if (rs.next()) {
                    srid = rs.getInt(1);
                    geomType = rs.getString(2);
                }
            }

            StringBuilder sql = new StringBuilder("SELECT ST_AsBinary(").append(quote(geom)).append("), ST_SRID(")
                    .append(quote(geom)).append("), ").append(pk == null ? "NULL" : quote(pk));
            for (String c : columns) {
                sql.append(", ").append(quote(c));
            }
            sql.append(" FROM ").append(quote(SCHEMA)).append('.').append(quote(table));
            if (pk != null) {
                sql.append(" ORDER BY ").append(quote(pk));
            }

            List<Object[]> rows = new ArrayList<>();
            List<Class<?>> bindings = new ArrayList<>();
            WKBReader wkb = new WKBReader();
            try (PreparedStatement ps = con.prepareStatement(sql.toString()); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData rmd = rs.getMetaData();
                for (int i = 4; i <= rmd.getColumnCount(); i++) {
                    bindings.add(binding(rmd.getColumnClassName(i)));
                }
                while (rs.next()) {
                    Object[] row = new Object[rmd.getColumnCount() - 1];
                    byte[] bytes = rs.getBytes(1);
                    row[0] = bytes == null ? null : wkb.read(bytes);
                    if (srid <= 0 && bytes != null) {
                        srid = rs.getInt(2);
                    }
                    row[1] = pk == null ? Integer.toString(rows.size() + 1) : rs.getString(3);
                    for (int i = 4; i <= rmd.getColumnCount(); i++) {
                        row[i - 2] = rs.getObject(i);
                    }
                    rows.add(row);
                }
            }

            CoordinateReferenceSystem crs = crs(srid);
            SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
            tb.setName(table);
            tb.setCRS(crs);
            tb.add(geom, geometryBinding(geomType, rows), crs);
            for (int i = 0; i < columns.size(); i++) {
                tb.add(columns.get(i), bindings.get(i));
            }
            tb.setDefaultGeometry(geom);
            SimpleFeatureType type = tb.buildFeatureType();

            DefaultFeatureCollection features = new DefaultFeatureCollection(table, type);
            SimpleFeatureBuilder fb = new SimpleFeatureBuilder(type);
            for (Object[] row : rows) {
                fb.add(row[0]);
                for (int i = 2; i < row.length; i++) {
                    fb.add(row[i]);
                }
                features.add(fb.buildFeature(table + "." + row[1]));
            }
            return features;
        } catch (SQLException | ParseException ex) {
            // GeoTools' DataStore methods report such failures as a checked IOException; this stub
            // wraps SQL and WKB errors in the unchecked IllegalStateException, and a missing table
            // or geometry column surfaces as IllegalArgumentException.
            throw new IllegalStateException("Reading table " + table + " failed: " + ex.getMessage(), ex);
        }
    }

    /** Runs a query on schema public and the given values; closing the result set closes the statement. */
    private ResultSet query(String sql, String... values) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.closeOnCompletion();
        ps.setString(1, SCHEMA);
        for (int i = 0; i < values.length; i++) {
            ps.setString(i + 2, values[i]);
        }
        try {
            return ps.executeQuery();
        } catch (SQLException ex) {
            ps.close();
            throw ex;
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static Class<?> binding(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | RuntimeException ex) {
            return Object.class;
        }
    }

    /** The JTS class named by geometry_columns, else the one class all rows share, else Geometry. */
    private static Class<?> geometryBinding(String geomType, List<Object[]> rows) {
        Class<?>[] classes = { Point.class, MultiPoint.class, LineString.class, MultiLineString.class,
            Polygon.class, MultiPolygon.class, GeometryCollection.class };
        for (Class<?> c : classes) {
            if (c.getSimpleName().equalsIgnoreCase(geomType)) {
                return c;
            }
        }
        Class<?> common = null;
        for (Object[] row : rows) {
            if (row[0] != null) {
                if (common != null && common != row[0].getClass()) {
                    return Geometry.class;
                }
                common = row[0].getClass();
            }
        }
        return common == null ? Geometry.class : common;
    }

    /** WGS84 for 4326, else parsed from spatial_ref_sys; null for no SRID or an unreadable one. */
    private CoordinateReferenceSystem crs(int srid) throws SQLException {
        if (srid == 4326) {
            return DefaultGeographicCRS.WGS84;
        }
        if (srid <= 0) {
            return null;
        }
        try (PreparedStatement ps = con.prepareStatement("SELECT srtext FROM spatial_ref_sys WHERE srid = ?")) {
            ps.setInt(1, srid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? CRS.parseWKT(rs.getString(1)) : null;
            }
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
