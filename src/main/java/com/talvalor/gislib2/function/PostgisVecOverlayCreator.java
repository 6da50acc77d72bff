/*
 * Builds polygon overlays of two GeoTools feature collections in a PostGIS database: intersection,
 * the difference of A minus B, and a join made of the intersection plus both differences. Each
 * public operation copies both layers into temporary input tables, runs the overlay SQL into a new
 * result table, and counts result geometries that are not polygonal. If that count is not zero, it
 * rebuilds the inputs with each geometry buffered by a small random distance and tries again. It
 * keeps a bounded number of candidate tables and picks the one with the lowest count. The
 * dimension, SRID and geometry-type fields are set at the start of every public call and read by
 * every table-building method. All work for one call runs in one transaction on the shared
 * connection, which ends in a commit or a rollback.
 */
package com.talvalor.gislib2.function;

import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.util.MapEntry;
import org.opengis.feature.Feature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.postgis.Geometry;
import org.postgis.GeometryCollection;
import org.postgis.PGgeometry;
import org.postgis.Point;

/**
 * Basic class contains main methods for creating vector overlay operations (intersection, substruction & join).
 * Uses PostGIS database and standard java classes.
 */
public class PostgisVecOverlayCreator {

    /**
     * Only failed attempts, those that throw, count toward this limit. Attempts that build a table
     * with a nonzero count do not.
     */
    private static final int TRIES_COUNT = 10;         // count of tries for bulding perfect overlay
    /**
     * The retry loops stop once this many candidate tables exist, even if none has a zero count.
     */
    private static final int RESULT_TABLES_COUNT = 5;  // count of results to build best fixing
    /**
     * Used as the exponent offset in getInaccuracy. For example, if the smallest coordinate order
     * is 5, the base buffer is 10^(5-8) = 0.001.
     */
    private static final int SAVE_DIGITS_COUNT = 8;    // count of digits for safe inaccuracy params
    /**
     * Scales the random extra growth. With 1.0 the buffer distance falls in [base, 2·base).
     */
    private static final double GROW_WEIGHT = 1.0;     // weight of inaccuracy grow

    /**
     * Owned by the caller. This class only creates statements on it and sends its own
     * start/commit/rollback commands.
     */
    private Connection con = null;  // DB connection

    /**
     * Replaced by the CRS dimension in initGeoParams. It is written into geometry_columns for
     * every result table.
     */
    private int mapDimension = 2;
    /**
     * Stays -1 until the first public call sets it. It is used in every table's SRID constraint
     * and in every ST_SetSRID call.
     */
    private int epsgCode = -1;
    /**
     * Every table's type constraint accepts only this type or NULL, which is why each insert wraps
     * its geometry in ST_Multi.
     */
    private String geomType = "MULTIPOLYGON";

    /**
     * Constructor with DB connection.
     *
     * @param con - DB connection
     */
    public PostgisVecOverlayCreator(Connection con) {
        this.con = con;
    }

    /**
     * Method initializes that params used for creating geometries.
     *
     * @param crs - coordinate reference system
     */
    private void initGeoParams(CoordinateReferenceSystem crs) {
        // A null CRS falls back to two dimensions. The SRID is still looked up through GisUtils
        // with the same argument.
        if (crs != null)
            mapDimension = crs.getCoordinateSystem().getDimension();
        else
            mapDimension = 2;
        epsgCode = GisUtils.getCrsEpsgCode(crs);
    }

    /**
     * Method calculates inaccuracy for given geometry.
     *
     * @param g - geometry
     * @return inaccuracy value
     */
    private static double getInaccuracy(Geometry g) {
        // Finds the smallest base-10 order of magnitude among all nonzero X and Y values. For
        // points (350000, 6100000), log10 gives 5.54 and 6.79, so the order is 5.54.
        int count = g.numPoints();
        double order = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            Point p = g.getPoint(i);
            // Zero coordinates are skipped because log10(0) is negative infinity.
            if (p.getX() != 0) {
                double tmp = Math.log10(Math.abs(p.getX()));
                // The order is taken from the coordinate's magnitude, so negative coordinates
                // count too; infinite values fail this test and are skipped.
                if ((Math.abs(tmp) < 10000) && (order > tmp)) {
                    order = tmp;
                }
            }
            if (p.getY() != 0) {
                double tmp = Math.log10(Math.abs(p.getY()));
                if ((Math.abs(tmp) < 10000) && (order > tmp)) {
                    order = tmp;
                }
            }
        }
        // Truncation goes toward zero, so 5.54 becomes 5 but a coordinate of 0.05 (log10 = -1.30)
        // becomes -1, giving 10^(-9). With no points or only zero coordinates, order stays
        // +infinity, the cast yields Integer.MAX_VALUE and the result is infinite.
        order = (int) order;
        order = Math.pow(10, order - SAVE_DIGITS_COUNT);
        return order;
    }

    /**
     * Method creates and fill table for overlay operations.
     *
     * @param features  - feature collection
     * @param inaccuracy - flag: grow objects or not
     * @return table name
     * @throws java.sql.SQLException
     */
    private String fillInputOverlayTable(FeatureCollection features, boolean inaccuracy) throws SQLException {
        // Creates a new uniquely named table holding one row per feature: the geometry and the
        // integer id parsed from the feature identifier. Its constraints require 2D, MULTIPOLYGON
        // or NULL, and the current SRID. Unlike the result tables, it is not registered in
        // geometry_columns.
        Statement s = con.createStatement();
        String tableName = "overlay_" + Utils.genUniqueID();
        s.executeUpdate(
                " CREATE TABLE " + tableName + " ( id serial NOT NULL, " +
                        "   the_geom geometry, " +
                        "   gid integer, " +

                        "   CONSTRAINT pk_" + tableName + " PRIMARY KEY(id)," +
                        "   CONSTRAINT enforce_dims_the_geom CHECK (ndims(the_geom) = 2)," +
                        "   CONSTRAINT enforce_geotype_the_geom CHECK (geometrytype(the_geom) = '" + this.geomType + "'::text OR the_geom IS NULL)," +
                        "   CONSTRAINT enforce_srid_the_geom CHECK (srid(the_geom) = " + this.epsgCode + "));"
        );

        String ins;
        if (inaccuracy) {
            // Parameter order is geometry, buffer distance, gid. ST_Buffer grows the shape before
            // ST_Multi and ST_SetSRID make it fit the constraints.
            ins = " INSERT INTO " + tableName + " (the_geom,gid) VALUES (ST_SetSRID(ST_Multi(ST_Buffer(?,?)), " + epsgCode + "),?)";
        } else {
            // Parameter order is geometry, gid. The geometry is stored unchanged apart from
            // multi-conversion and SRID.
            ins = " INSERT INTO " + tableName + " (the_geom,gid) VALUES (ST_SetSRID(ST_Multi(?), " + epsgCode + "),?)";
        }
        PreparedStatement pst = con.prepareStatement(ins);


        double accValue = 0.0;
        Geometry geom = null;

        FeatureIterator fitr = null;
        try {
            fitr = features.features();
            while (fitr.hasNext()) {
                Feature f = fitr.next();

                // A negative id aborts the whole fill, because gid is the only link from result
                // rows back to source features.
                int id = FunctionUtils.extractFeatureId(f.getIdentifier().getID());
                if (id < 0) {
                    throw new SQLException("Wrong feature identifier!");
                }

                geom = FunctionUtils.geometryFromFeature(f);
                if (inaccuracy) {
                    accValue = getInaccuracy(geom);
                    // Math.random() is in [0,1), so each buffered attempt gets a different
                    // distance. With base 0.001 the distance lies between 0.001 and 0.002.
                    accValue = accValue + accValue * GROW_WEIGHT * Math.random();
                }

                // Types.OTHER lets the driver send the PGgeometry as a
                // PostGIS geometry.
                pst.setObject(1, new PGgeometry(geom), Types.OTHER);
                // The gid parameter index shifts from 3 to 2 when there is no buffer distance.
                if (inaccuracy) {
                    pst.setDouble(2, accValue);
                    pst.setInt(3, id);
                } else {
                    pst.setInt(2, id);
                }
                pst.executeUpdate();
            }
        } catch (Exception ex) {
            // Any failure, including runtime exceptions from feature parsing, reaches callers as
            // SQLException, which their retry branch catches.
            throw new SQLException(ex);
        } finally {
            // The iterator and both statements are closed on success and on failure alike.
            if (fitr != null) fitr.close();
            pst.close();
            s.close();
        }
        return tableName;
    }

    /**
     * Method creates intersection table.
     *
     * @param inputTableA - layer A
     * @param inputTableB - layer B
     * @return intersection table name
     * @throws java.sql.SQLException
     */
    private String formIntersectionTable(String inputTableA, String inputTableB) throws SQLException {
        // Builds a registered result table with one row per intersecting pair of input rows,
        // carrying both source ids.
        Statement s = con.createStatement();
        String tableName = "overlay_" + Utils.genUniqueID();

        s.executeUpdate(
                " CREATE TABLE " + tableName + " ( id serial NOT NULL, " +
                        "   the_geom geometry, " +
                        "   gid_a integer, " +
                        "   gid_b integer, " +

                        "   CONSTRAINT pk_" + tableName + " PRIMARY KEY(id)," +
                        "   CONSTRAINT enforce_dims_the_geom CHECK (ndims(the_geom) = 2)," +
                        "   CONSTRAINT enforce_geotype_the_geom CHECK (geometrytype(the_geom) = '" + this.geomType + "'::text OR the_geom IS NULL)," +
                        "   CONSTRAINT enforce_srid_the_geom CHECK (srid(the_geom) = " + this.epsgCode + "));"
        );

        // Registers the table in the public schema with the current dimension, SRID and type, so
        // it can be read as a spatial layer.
        s.executeUpdate(" INSERT INTO geometry_columns  (f_table_catalog, f_table_schema, f_table_name, " +
                "f_geometry_column, " +
                "coord_dimension, srid, \"type\")  VALUES ('', 'public', '" + tableName + "', 'the_geom', " +
                this.mapDimension + ", " + this.epsgCode + ", '" + this.geomType + "');");


        // ST_Intersects limits the work to touching pairs. A pair whose intersection, after
        // ST_Multi, is not a MULTIPOLYGON (for example, a collection holding a shared edge) breaks
        // the type constraint, so this statement throws and the caller takes its retry branch.
        s.executeUpdate(
                " INSERT INTO " + tableName + " (the_geom,gid_a,gid_b) " +
                        " SELECT ST_SetSRID(ST_Multi(ST_Intersection(a.the_geom,b.the_geom)), " + epsgCode + "), a.gid, b.gid " +
                        " FROM " + inputTableA + " AS a, " + inputTableB + " AS b" +
                        " WHERE ST_Intersects(a.the_geom, b.the_geom);"
        );
        // Refreshes the planner statistics for the new table before later queries read it.
        s.executeUpdate(" ANALYZE " + tableName + ";");
        s.close();
        return tableName;
    }

    /**
     * Method creates substruction table.
     *
     * @param inputTableA - layer A
     * @param inputTableB - layer B
     * @param reverse     - from A to B or reverse
     * @return substruction table name
     * @throws java.sql.SQLException
     */
    private String formSubstructionTable(String inputTableA, String inputTableB, boolean reverse) throws SQLException {
        // Builds a registered table of the minuend layer's features with every intersecting
        // polygonal feature of the other layer cut away. When reverse is false, A is the minuend
        // and gid_a is filled; when true, B is the minuend and gid_b is filled.
        Statement s = con.createStatement();
        String tableName = "overlay_" + Utils.genUniqueID();
        s.executeUpdate(
                " CREATE TABLE " + tableName + " ( id serial NOT NULL, " +
                        "   the_geom geometry, " +
                        "   gid_a integer, " +
                        "   gid_b integer, " +

                        "   CONSTRAINT pk_" + tableName + " PRIMARY KEY(id)," +
                        "   CONSTRAINT enforce_dims_the_geom CHECK (ndims(the_geom) = 2)," +
                        "   CONSTRAINT enforce_geotype_the_geom CHECK (geometrytype(the_geom) = '" + this.geomType + "'::text OR the_geom IS NULL)," +
                        "   CONSTRAINT enforce_srid_the_geom CHECK (srid(the_geom) = " + this.epsgCode + "));"
        );

        s.executeUpdate(" INSERT INTO geometry_columns  (f_table_catalog, f_table_schema, f_table_name, " +
                "f_geometry_column, " +
                "coord_dimension, srid, \"type\")  VALUES ('', 'public', '" + tableName + "', 'the_geom', " +
                this.mapDimension + ", " + this.epsgCode + ", '" + this.geomType + "');");

        // Covers minuend features that touch at least one polygonal feature. GROUP BY on geometry
        // and gid makes ST_Union merge all touching features per minuend row. For example, A
        // feature 7 touching B features 2 and 5 gives one row, A7 minus (B2 ∪ B5), with gid 7.
        if (reverse)
            s.executeUpdate(
                    " INSERT INTO " + tableName + " (the_geom,gid_b) " +
                            " SELECT ST_SetSRID(ST_Multi(ST_Difference(b.the_geom,ST_Union(a.the_geom))), " + epsgCode + "), b.gid " +
                            " FROM " + inputTableA + " AS a, " + inputTableB + " AS b" +
                            " WHERE ST_Intersects(b.the_geom, a.the_geom) AND ( GeometryType(a.the_geom) = 'POLYGON' OR GeometryType(a.the_geom) = 'MULTIPOLYGON') " +
                            " GROUP BY b.the_geom, b.gid;"
            );
        else
            s.executeUpdate(
                    " INSERT INTO " + tableName + " (the_geom,gid_a) " +
                            " SELECT ST_SetSRID(ST_Multi(ST_Difference(a.the_geom,ST_Union(b.the_geom))), " + epsgCode + "), a.gid " +
                            " FROM " + inputTableA + " AS a, " + inputTableB + " AS b" +
                            " WHERE ST_Intersects(a.the_geom, b.the_geom) AND ( GeometryType(b.the_geom) = 'POLYGON' OR GeometryType(b.the_geom) = 'MULTIPOLYGON') " +
                            " GROUP BY a.the_geom, a.gid;"
            );

        // Copies unchanged every minuend feature whose count of touching polygonal features is
        // zero. Because this test is the exact opposite of the first statement's, each minuend
        // feature is handled by only one of the two statements.
        if (reverse)
            s.executeUpdate(
                    " INSERT INTO " + tableName + " (the_geom,gid_b) " +
                            " SELECT ST_SetSRID(ST_Multi(b.the_geom), " + epsgCode + "), b.gid " +
                            " FROM " + inputTableB + " AS b " +
                            " WHERE (SELECT COUNT(a.id) FROM " + inputTableA + " AS a " +
                            " WHERE (GeometryType(a.the_geom) = 'POLYGON' OR GeometryType(a.the_geom) = 'MULTIPOLYGON') " +
                            "AND ST_Intersects(b.the_geom,a.the_geom)) = 0;"
            );
        else
            s.executeUpdate(
                    " INSERT INTO " + tableName + " (the_geom,gid_a) " +
                            " SELECT ST_SetSRID(ST_Multi(a.the_geom), " + epsgCode + "), a.gid " +
                            " FROM " + inputTableA + " AS a " +
                            " WHERE (SELECT COUNT(b.id) FROM " + inputTableB + " AS b " +
                            " WHERE (GeometryType(b.the_geom) = 'POLYGON' OR GeometryType(b.the_geom) = 'MULTIPOLYGON') " +
                            "AND ST_Intersects(a.the_geom,b.the_geom)) = 0;"
            );
        s.executeUpdate(" ANALYZE " + tableName + ";");
        s.close();
        return tableName;
    }

    /**
     * Method creates join table.
     *
     * @param table1 - first table name
     * @param table2 - second table name
     * @param table3 - third table name
     * @return join table name
     * @throws java.sql.SQLException
     */
    private String formJoinTable(String table1, String table2, String table3) throws SQLException {
       // Concatenates the three given tables into one new registered table. Rows from the
       // intersection carry both ids, and rows from a difference carry one id with the other NULL.
       Statement s = con.createStatement();
        String tableName = "overlay_" + Utils.genUniqueID();

        s.executeUpdate(
                " CREATE TABLE " + tableName + " ( id serial NOT NULL, " +
                        "   the_geom geometry, " +
                        "   gid_a integer, " +
                        "   gid_b integer, " +

                        "   CONSTRAINT pk_" + tableName + " PRIMARY KEY(id)," +
                        "   CONSTRAINT enforce_dims_the_geom CHECK (ndims(the_geom) = 2)," +
                        "   CONSTRAINT enforce_geotype_the_geom CHECK (geometrytype(the_geom) = '" + this.geomType + "'::text OR the_geom IS NULL)," +
                        "   CONSTRAINT enforce_srid_the_geom CHECK (srid(the_geom) = " + this.epsgCode + "));"
        );

        s.executeUpdate(" INSERT INTO geometry_columns  (f_table_catalog, f_table_schema, f_table_name, " +
                "f_geometry_column, " +
                "coord_dimension, srid, \"type\")  VALUES ('', 'public', '" + tableName + "', 'the_geom', " +
                this.mapDimension + ", " + this.epsgCode + ", '" + this.geomType + "');");

        // The tables are copied in argument order, so serial ids number the first table's rows
        // first.
        s.executeUpdate(
                " INSERT INTO " + tableName + " (the_geom, gid_a, gid_b) " +
                        " SELECT ST_SetSRID(ST_Multi(the_geom), " + epsgCode + "), gid_a, gid_b FROM " + table1 + ";"
        );

        s.executeUpdate(
                " INSERT INTO " + tableName + " (the_geom, gid_a, gid_b) " +
                        " SELECT ST_SetSRID(ST_Multi(the_geom), " + epsgCode + "), gid_a, gid_b FROM " + table2 + ";"
        );
        s.executeUpdate(
                " INSERT INTO " + tableName + " (the_geom, gid_a, gid_b) " +
                        " SELECT ST_SetSRID(ST_Multi(the_geom), " + epsgCode + "), gid_a, gid_b FROM " + table3 + ";"
        );

        // Statistics are refreshed for the join table, as for the other result tables.
        s.executeUpdate(" ANALYZE " + tableName + ";");
        s.close();
        return tableName;
    }

    /**
     * MEthod for failure detection.
     *
     * @param tableName - table name
     * @return trash rate
     * @throws java.sql.SQLException
     */
    private int getTrashRate(String tableName) throws SQLException {
        // Returns the number of non-polygonal pieces in a table. A row adds 1 if its geometry is
        // neither POLYGON, MULTIPOLYGON nor GEOMETRYCOLLECTION. A collection adds 1 per member
        // that is neither POLYGON nor MULTIPOLYGON. Example: rows POLYGON, LINESTRING and
        // COLLECTION(POLYGON, POINT, LINESTRING) give 0 + 1 + 2 = 3.
        PreparedStatement pst = con.prepareStatement("SELECT the_geom FROM " + tableName);
        Geometry g = null;
        ResultSet rsGeoms = pst.executeQuery();
        int trashRate = 0;

        while (rsGeoms.next()) {

            // Relies on the driver returning PostGIS geometry values as PGgeometry objects.
            PGgeometry pgg = (PGgeometry) rsGeoms.getObject(1);
            g = pgg.getGeometry();

            if ((g.getType() != Geometry.POLYGON) && (g.getType() != Geometry.MULTIPOLYGON) && (g.getType() != Geometry.GEOMETRYCOLLECTION)) {
                trashRate++;
            } else if (g.getType() == Geometry.GEOMETRYCOLLECTION) {
                Geometry[] geometries = ((GeometryCollection) g).getGeometries();
                for (int i = 0; i < geometries.length; i++) {
                    // Only the first level of collection members is checked, and each member adds
                    // at most 1.
                    if ((geometries[i].getType() != Geometry.POLYGON) && (geometries[i].getType() != Geometry.MULTIPOLYGON)) {
                        trashRate++;
                    }
                }
            }
        }
        rsGeoms.close();
        pst.close();
        return trashRate;
    }

    /**
     * Method choose best result to build overlay table.
     *
     * @param resultMap - map of results
     * @return name of best result table
     */
    private String getBestResult(HashMap<String, Integer> resultMap) {
        // Returns the key with the lowest rate, or null for an empty map. The strict comparison
        // keeps the first of several tied entries, and HashMap iteration order decides which entry
        // comes first.
        Iterator<Map.Entry<String, Integer>> i = resultMap.entrySet().iterator();
        String tableName = null;
        int bestRate = Integer.MAX_VALUE;
        while (i.hasNext()) {
            Map.Entry<String, Integer> entry = i.next();
            if (entry.getValue() < bestRate) {
                tableName = entry.getKey();
                bestRate = entry.getValue();
            }
        }
        return tableName;
    }

    /**
     * Method choose best result to build overlay table.
     *
     * @param resultVec - vector of results
     * @return index of best result
     */
    private int getBestResult(Vector<Map.Entry<String, Integer>> resultVec) {
        // Returns the index of the lowest rate, keeping the earliest on ties. It returns -1 for an
        // empty vector.
        int index = -1;
        int bestRate = Integer.MAX_VALUE;
        for (int i = 0; i < resultVec.size(); i++) {
            Map.Entry<String, Integer> entry = resultVec.get(i);
            if (entry.getValue() < bestRate) {
                index = i;
                bestRate = entry.getValue();
            }
        }
        return index;
    }

    /**
     * Method returns map dimension.
     *
     * @return map dimension
     */
    public int getMapDimension() {
        // Holds the value set by the most recent public overlay call.
        return mapDimension;
    }

    /**
     * Method returns map epsg code.
     *
     * @return epsg code
     */
    public int getEpsgCode() {
        // Returns -1 until a public overlay call has run.
        return epsgCode;
    }

    /**
     * Method creates intersection layer and returns it name.
     *
     * @param layerA - first layer
     * @param layerB - second layer
     * @return intersection layer name
     */
    public String createLayerIntersection(FeatureCollection layerA, FeatureCollection layerB) {
        Statement s = null;
        try {
            // Only layer A's CRS sets dimension and SRID. Layer B's geometries are stamped with
            // the same SRID by ST_SetSRID, not reprojected.
            initGeoParams(layerA.getSchema().getCoordinateReferenceSystem());

            s = con.createStatement();
            // All tables created below live in this one transaction and are committed or discarded
            // together.
            s.executeUpdate("start transaction;");

            String inputTableA = "";
            String inputTableB = "";
            String intersectionTable = "";
            HashMap<String,Integer> resultTables = new HashMap<String,Integer>();
            int tries = 0;
            int trashRate = 0;
            boolean success = false;
            boolean first = true;

            // Stops on the first zero-count table, on the fifth candidate, or after ten thrown
            // attempts. If every attempt succeeds with a nonzero count, the loop runs five times.
            while ((resultTables.size() < RESULT_TABLES_COUNT) && !success && (tries < TRIES_COUNT)) {
                try {
                    // The first attempt uses the exact geometries. Each later one uses new
                    // buffered copies with new random distances.
                    if (first) {
                        first = false;
                        inputTableA = fillInputOverlayTable(layerA, false);
                        inputTableB = fillInputOverlayTable(layerB, false);
                    } else {
                        inputTableA = fillInputOverlayTable(layerA, true);
                        inputTableB = fillInputOverlayTable(layerB, true);
                    }
                    intersectionTable = formIntersectionTable(inputTableA, inputTableB);
                    trashRate = getTrashRate(intersectionTable);
                    // Only attempts that get this far add a candidate, so failed attempts never
                    // enter the map.
                    resultTables.put(intersectionTable, trashRate);
                    if (trashRate == 0) success = true;
                } catch (Exception e) {
                    System.err.println("PostgisVecOverlayCreator.createLayerIntersection - " + e.toString());
                    // In PostgreSQL an error aborts the open transaction; ROLLBACK ends it, so new
                    // statements can run after it.
                    s.executeUpdate("rollback");
                    s.executeUpdate("start transaction;");
                    // Counts failures toward TRIES_COUNT.
                    tries++;
                    success = false;
                } finally {
                    // Input tables are dropped after every attempt. IF EXISTS keeps this from
                    // failing when a table is already gone.
                    if (inputTableA.length() != 0)
                        s.executeUpdate("DROP TABLE IF EXISTS " + inputTableA + " ;");
                    if (inputTableB.length() != 0)
                        s.executeUpdate("DROP TABLE IF EXISTS " + inputTableB + " ;");
                }
            }
            // When a zero-count table was found, it is the last one built and is already in
            // intersectionTable. Otherwise, the lowest-count candidate is chosen.
            if (!success) intersectionTable = getBestResult(resultTables);
            // An empty map means every attempt threw. The exception sends control to the outer
            // catch, which rolls back and returns null.
            if (resultTables.size() == 0) {
                throw new Exception("Layer Intersection Failed");
            }

            // Drops every candidate except the chosen one, comparing names without regard to case.
            String tblName = null;
            Iterator<String> i = resultTables.keySet().iterator();
            while (i.hasNext()) {
                tblName = i.next();
                if ((tblName.length() > 0) && (!tblName.equalsIgnoreCase(intersectionTable)))
                    s.executeUpdate("DROP TABLE IF EXISTS " + tblName + " ;");
            }

            // Makes the chosen table and its geometry_columns row permanent.
            s.executeUpdate("commit");
            s.close();
            return intersectionTable;
        } catch (Exception e) {
            // Any failure, including one inside the retry branch, rolls back the whole
            // transaction. The error is printed to stderr, not rethrown, and callers see null.
            try {
                if (s != null) {
                    s.executeUpdate("rollback");
                    s.close();
                }
            } catch (SQLException er) {
                System.err.println("PostgisVecOverlayCreator.createLayerIntersection - " + er.toString());
            }
            System.err.println("PostgisVecOverlayCreator.createLayerIntersection - " + e.toString());
            return null;
        }
    }

    /**
     * Method creates substruction layer and returns it name.
     *
     * @param layerA - first layer
     * @param layerB - second layer
     * @return substruction layer name
     */
    public String createLayerSubstruction(FeatureCollection layerA, FeatureCollection layerB) {
        Statement s = null;
        try {
            initGeoParams(layerA.getSchema().getCoordinateReferenceSystem());

            s = con.createStatement();
            s.executeUpdate("start transaction;");

            HashMap<String,Integer> resultTables = new HashMap<String,Integer>();
            String inputTableA = "";
            String inputTableB = "";
            String substructionTable = "";
            int tries = 0;
            int trashRate = 0;
            boolean first = true;
            boolean success = false;

            // Same retry and selection scheme as createLayerIntersection, with a candidate rate
            // taken from the A-minus-B table.
            while ((resultTables.size() < RESULT_TABLES_COUNT) && !success && (tries < TRIES_COUNT)) {
                try {
                    if (first) {
                        first = false;
                        inputTableA = fillInputOverlayTable(layerA, false);
                        inputTableB = fillInputOverlayTable(layerB, false);
                    } else {
                        inputTableA = fillInputOverlayTable(layerA, true);
                        inputTableB = fillInputOverlayTable(layerB, true);
                    }
                    // A false reverse flag makes A the minuend, so rows carry gid_a only.
                    substructionTable = formSubstructionTable(inputTableA, inputTableB, false);
                    trashRate = getTrashRate(substructionTable);
                    resultTables.put(substructionTable, trashRate);
                    if (trashRate == 0) success = true;
                } catch (Exception e) {
                    System.err.println("PostgisVecOverlayCreator.createLayerSubstruction - " + e.toString());
                    s.executeUpdate("rollback");
                    s.executeUpdate("start transaction;");
                    tries++;
                    success = false;
                } finally {
                    if (inputTableA.length() != 0)
                        s.executeUpdate("DROP TABLE IF EXISTS " + inputTableA + " ;");
                    if (inputTableB.length() != 0)
                        s.executeUpdate("DROP TABLE IF EXISTS " + inputTableB + " ;");
                }
            }

            // Falls back to the lowest-count candidate when no zero-count table was built.
            if (!success) substructionTable = getBestResult(resultTables);
            if (resultTables.size() == 0) {
                throw new Exception("Layer Substruction Failed");
            }

            String tblName = null;
            Iterator<String> i = resultTables.keySet().iterator();
            while (i.hasNext()) {
                tblName = i.next();
                if ((tblName.length() > 0) && (!tblName.equalsIgnoreCase(substructionTable)))
                    s.executeUpdate("DROP TABLE IF EXISTS " + tblName + " ;");
            }

            // Commits the chosen difference table together with its registration.
            s.executeUpdate("commit");
            s.close();
            return substructionTable;
        } catch (Exception e) {
            try {
                if (s != null) {
                    s.executeUpdate("rollback");
                    s.close();
                }
            } catch (SQLException er) {
                System.err.println("PostgisBufferCreator.createLayerSubstruction - " + er.toString());
            }
            System.err.println("PostgisVecOverlayCreator.createLayerSubstruction - " + e.toString());
            return null;
        }
    }

    /**
     * Method creates join layer and returns it name.
     *
     * @param layerA - first layer
     * @param layerB - second layer
     * @return join layer name
     */
    public String createLayerJoin(FeatureCollection layerA, FeatureCollection layerB) {
        Statement s = null;
        try {
            initGeoParams(layerA.getSchema().getCoordinateReferenceSystem());

            s = con.createStatement();
            s.executeUpdate("start transaction;");

            Vector<Map.Entry<String, Integer>> vecIntersectAB = new Vector<Map.Entry<String, Integer>>();
            Vector<Map.Entry<String, Integer>> vecSubstructAB = new Vector<Map.Entry<String, Integer>>();
            Vector<Map.Entry<String, Integer>> vecSubstructBA = new Vector<Map.Entry<String, Integer>>();
            String inputTableA = "";
            String inputTableB = "";
            String intersectionTable = "";
            String substructionTableFromA = "";
            String substructionTableFromB = "";
            int tries = 0;
            int trashRate1;
            int trashRate2;
            int trashRate3;
            boolean first = true;
            boolean success = false;

            // All three vectors gain one entry per successful attempt, added only after all three
            // tables are built. Their sizes stay equal, so the loop effectively stops at five
            // successful attempts, on success, or after ten failures.
            while (((vecIntersectAB.size() < RESULT_TABLES_COUNT) || (vecSubstructAB.size() < RESULT_TABLES_COUNT) || (vecSubstructBA.size() < RESULT_TABLES_COUNT)) && !success && (tries < TRIES_COUNT)) {
                try {
                    if (first) {
                        first = false;
                        inputTableA = fillInputOverlayTable(layerA, false);
                        inputTableB = fillInputOverlayTable(layerB, false);
                    } else {
                        inputTableA = fillInputOverlayTable(layerA, true);
                        inputTableB = fillInputOverlayTable(layerB, true);
                    }
                    // All three parts are built from the same pair of input tables, so one
                    // attempt's pieces share the same buffering.
                    intersectionTable = formIntersectionTable(inputTableA, inputTableB);
                    trashRate1 = getTrashRate(intersectionTable);
                    substructionTableFromA = formSubstructionTable(inputTableA, inputTableB, false);
                    trashRate2 = getTrashRate(substructionTableFromA);
                    substructionTableFromB = formSubstructionTable(inputTableA, inputTableB, true);
                    trashRate3 = getTrashRate(substructionTableFromB);
                    // GeoTools MapEntry serves here as a plain name/rate pair.
                    vecIntersectAB.add(new MapEntry(intersectionTable, trashRate1));
                    // Success requires all three counts to be zero. For example, counts 0, 2, 0
                    // leave success false.
                    if (trashRate1 == 0) success = true;
                    vecSubstructAB.add(new MapEntry(substructionTableFromA, trashRate2));
                    if ((trashRate2 == 0) && success) success = true;
                    else success = false;
                    vecSubstructBA.add(new MapEntry(substructionTableFromB, trashRate3));
                    if ((trashRate3 == 0) && success) success = true;
                    else success = false;
                } catch (Exception e) {
                    System.err.println("PostgisVecOverlayCreator.createLayerJoin - " + e.toString());
                    s.executeUpdate("rollback");
                    s.executeUpdate("start transaction;");
                    tries++;
                    success = false;
                } finally {
                    if (inputTableA.length() != 0)
                        s.executeUpdate("DROP TABLE IF EXISTS " + inputTableA + " ;");
                    if (inputTableB.length() != 0)
                        s.executeUpdate("DROP TABLE IF EXISTS " + inputTableB + " ;");
                }
            }

            // The candidate index is chosen by the intersection count alone, and the same index
            // selects both differences so the three pieces match. If every attempt threw, the
            // index is -1 and get throws, which the outer catch turns into a rollback and a null
            // return.
            if (!success) {
                int index = getBestResult(vecIntersectAB);
                intersectionTable = vecIntersectAB.get(index).getKey();
                substructionTableFromA = vecSubstructAB.get(index).getKey();
                substructionTableFromB = vecSubstructBA.get(index).getKey();
            }

            if ((vecIntersectAB.size() == 0) || (vecSubstructAB.size() == 0) || (vecSubstructBA.size() == 0)) {
                throw new Exception("Layer Join Failed");
            }

            // The chosen pieces are copied into the final join table before any candidate is
            // dropped.
            String joinTable = formJoinTable(intersectionTable, substructionTableFromA, substructionTableFromB);

            String tblName;
            // DropGeometryTable removes each table together with its geometry_columns row. Every
            // candidate is dropped, including the chosen three, because their rows now live in the
            // join table.
            for (int i = 0; i < vecIntersectAB.size(); i++) {
                tblName = vecIntersectAB.get(i).getKey();
                if (tblName.length() > 0) {
                    s.executeQuery("SELECT DropGeometryTable('" + tblName + "');");
                }
                tblName = vecSubstructAB.get(i).getKey();
                if (tblName.length() > 0) s.executeQuery("SELECT DropGeometryTable('" + tblName + "');");
                tblName = vecSubstructBA.get(i).getKey();
                if (tblName.length() > 0) s.executeQuery("SELECT DropGeometryTable('" + tblName + "');");
            }
            // Commits the join table. All intermediate tables are gone by this point.
            s.executeUpdate("commit");
            s.close();
            return joinTable;
        } catch (Exception e) {
            try {
                if (s != null) {
                    // Rolls back everything this call created and returns null after printing both
                    // errors.
                    s.executeUpdate("rollback");
                    s.close();
                }
            } catch (SQLException er) {
                System.err.println("PostgisVecOverlayCreator.createLayerJoin - " + er.toString());
            }
            System.err.println("PostgisVecOverlayCreator.createLayerJoin - " + e.toString());
            return null;
        }
    }


}
