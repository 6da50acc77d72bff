package com.talvalor.gislib2.function;

import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.opengis.feature.Feature;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.postgis.Geometry;
import org.postgis.PGgeometry;

/**
 * Class for creating buffer zone of a vector dataset using postgis
 * 
 * There may be fixed and varied width buffer
 *
 */
public class PostgisVecBufferCreator{
	
	//number of tries when creating buffer
	private static final int TRIES_COUNT = 10;
	
	//number of digits, which will be saved from the original buffer width 
	private static final int SAVE_DIGITS_COUNT = 8;
	
	private Connection con = null;
	
	private int mapDimension = 2;
	private int epsgCode = -1;
	
	private String geomType = "MULTIPOLYGON";
	private String bufferDescr = "unknown";
	
	/**
	 * Creates a new buffer creator
	 * @param con Database connection
	 */
	public PostgisVecBufferCreator(Connection  con){
		this.con = con;
	}
	
	/**
	 * Returns an inaccuracy for the given buffer width
	 * @param width Input buffer width
	 * @return Inaccuracy for the buffer width
	 */
	private static double getInaccuracy(double width){
		// A zero width returns 0 because log10(0) is negative infinity and would give a
		// meaningless order.
		if(width == 0){
			return 0;
		}
		// Keeps the decimal order of the width and scales it down by SAVE_DIGITS_COUNT, e.g. width
		// 250 gives log10 2.39, truncated to 2, so 10^(2-8) = 1e-6.
		double order = Math.log10(width);
		// The cast truncates toward zero, so for widths below 1 (e.g. 0.05, log10 -1.3) the order
		// becomes -1, not -2.
		order = (int)order;
		order = Math.pow(10, order - SAVE_DIGITS_COUNT);
		return order;
	}
	
	/**
	 * Fills input buffer table storing buffering parameters for each feature
	 * @param nseg Polygon quality of each buffers
	 * @param width Width of all buffers
	 * @param accuracy Inaccuracy of width
	 * @param features Buffered features
	 * @return Name of created table
	 * @throws SQLException
	 */
	private String fillInputBufferTable(int nseg, double width, double accuracy, FeatureCollection features) throws SQLException{
		Statement s = con.createStatement();
		String tableName = "buffer_" + Utils.genUniqueID();
		
		//first we create input buffer table
		s.executeUpdate(
				" CREATE TABLE " + tableName + " ( id serial NOT NULL," +
				"   the_geom geometry," +
				"   descr character varying(64)," +
				"   CONSTRAINT pk_" + tableName + " PRIMARY KEY(id), " +
				"   CONSTRAINT enforce_dims_the_geom CHECK (ndims(the_geom) = 2)," +
				"   CONSTRAINT enforce_geotype_the_geom CHECK (geometrytype(the_geom) = 'MULTIPOLYGON'::text OR the_geom IS NULL)," +
				"   CONSTRAINT enforce_srid_the_geom CHECK (srid(the_geom) = " + epsgCode + "));");
		
		// The SRID and description are inlined into the SQL text, so only the geometry, width and
		// segment count are bound per row.
		String ins = " INSERT INTO " + tableName + " (the_geom, descr) VALUES (ST_SetSRID(ST_Multi(ST_Buffer(?,?,?)), " +
				epsgCode + "), '" + bufferDescr + "')";
		
		PreparedStatement pst = con.prepareStatement(ins);
		// Width and segment count are bound once up front; the width is rebound per feature below.
		pst.setDouble(2, width);
		pst.setInt(3, nseg);
		
		double acc = accuracy;
		
		FeatureIterator fitr = null;
		try{
			fitr = features.features();
			while(fitr.hasNext()){
				// The value -1 is a sentinel meaning no jitter, so every feature is buffered with
				// exactly the given width.
				if(acc != -1){
					//if we need accurate buffer width,
					//we add to each feature's width its own small random offset of the given accuracy
					//this value is rather small for the feature's width not to change much,
					//and rather big for the buffer width values for different features not to be the same
					//on the other hand, if we don't need such accuracy, -1 is passed as inaccuracy argument
					//and we initially buffer all features with width parameter
					acc = accuracy * (1 + Math.random());
				}
				
				Feature f = fitr.next();
				Geometry geom = FunctionUtils.geometryFromFeature(f);
				// The geometry is bound as Types.OTHER so the driver passes the PGgeometry through
				// as a PostGIS value.
				pst.setObject(1, new PGgeometry(geom), Types.OTHER);
				if(acc != -1){
					pst.setDouble(2, width + acc); 
				}else{
					pst.setDouble(2, width); 
				}
				pst.executeUpdate();
			}
		}catch(Exception ex){
			throw new SQLException(ex);
		}finally{
			// The iterator and the statements are closed even when an insert fails, releasing the
			// underlying feature reader.
			if(fitr!=null){
				fitr.close();
			}
			pst.close();
			s.close();
		}
		return tableName;
	}
	
	/**
	 * Forms a buffer table using previously created input table
	 * @param inputTable Name of input table
	 * @return Name of created buffer table
	 * @throws SQLException
	 */
	private String formBufferTable(String inputTable) throws SQLException{
		Statement s = con.createStatement();
		String tableName = "buffer_" + Utils.genUniqueID();
		
		//first we create buffer table and add information about it into GEOMETRY_COLUMNS table
		s.executeUpdate(
				" CREATE TABLE " + tableName + " ( id serial NOT NULL," +
				"   the_geom geometry," +
				"   descr character varying(64)," +
				"   CONSTRAINT pk_" + tableName + " PRIMARY KEY(id)," +
				"   CONSTRAINT enforce_dims_the_geom CHECK (ndims(the_geom) = 2)," +
				"   CONSTRAINT enforce_geotype_the_geom CHECK (geometrytype(the_geom) = 'MULTIPOLYGON'::text OR the_geom IS NULL)," +
				"   CONSTRAINT enforce_srid_the_geom CHECK (srid(the_geom) = " + epsgCode + "));");
		
		// Registers the new table in geometry_columns with the current dimension, SRID and
		// geometry type so PostGIS clients can discover it.
		s.executeUpdate(
				" INSERT INTO geometry_columns  " +
				"(f_table_catalog, f_table_schema, f_table_name, f_geometry_column, coord_dimension, srid, \"type\")  " +
				"VALUES ('', 'public', '" + tableName + "', 'the_geom', " + mapDimension + ", " + epsgCode + ", '" + geomType + "');");
		
		//then we actually form a new buffer and save it into newly created buffer table
		s.executeUpdate(
				" INSERT INTO " + tableName + " (the_geom, descr) " +
				" SELECT ST_SetSRID(ST_Multi(ST_Union(t.the_geom)), " + epsgCode + "), min(t.descr)" +
				" FROM " + inputTable + " AS t");
		
		// ANALYZE refreshes planner statistics for the freshly filled table.
		s.executeUpdate(" ANALYZE " + tableName + ";");
		
		s.close();
		return tableName;
	}
	
	/**
	 * Builds a table of the geometric difference A minus B; both inputs are expected to hold one
	 * row each, otherwise the cross join yields one row per pair.
	 */
	private String formBufferDifferenceTable(String inputTableA, String inputTableB) throws SQLException{
		Statement s = con.createStatement();
		String tableName = "buffer_" + Utils.genUniqueID();
		
		//first we create buffer table and add information about it into GEOMETRY_COLUMNS table
		s.executeUpdate(
				" CREATE TABLE " + tableName + " ( id serial NOT NULL," +
				"   the_geom geometry," +
				"   descr character varying(64)," +
				"   CONSTRAINT pk_" + tableName + " PRIMARY KEY(id)," +
				"   CONSTRAINT enforce_dims_the_geom CHECK (ndims(the_geom) = 2)," +
				"   CONSTRAINT enforce_geotype_the_geom CHECK (geometrytype(the_geom) = 'MULTIPOLYGON'::text OR the_geom IS NULL)," +
				"   CONSTRAINT enforce_srid_the_geom CHECK (srid(the_geom) = " + epsgCode + "));");
		
		s.executeUpdate(
				" INSERT INTO geometry_columns  " +
				"(f_table_catalog, f_table_schema, f_table_name, f_geometry_column, coord_dimension, srid, \"type\")  " +
				"VALUES ('', 'public', '" + tableName + "', 'the_geom', " + mapDimension + ", " + epsgCode + ", '" + geomType + "');");
		
		//then we actually form a difference between two input tables
		s.executeUpdate(
				" INSERT INTO " + tableName + " (the_geom, descr) " +
				" SELECT ST_SetSRID(ST_Multi(ST_Difference(a.the_geom, b.the_geom)), " + epsgCode + "), a.descr " +
				" FROM " + inputTableA + " AS a, " + inputTableB + " AS b;"
				);
		
		s.executeUpdate(" ANALYZE " + tableName + ";");
		
		s.close();
		return tableName;
	}
	
	/**
	 * Forms fixed-width buffer zone from features
	 * @param nseg Polygon quality of each buffer
	 * @param width Width of all buffers
	 * @param features Buffered features
	 * @return Name of created buffer table
	 */
	private String createBufferFromFeatures(int nseg, double width, FeatureCollection features){
		Statement s = null;
		try{
			s = con.createStatement();
			// The whole retry loop runs inside one explicit transaction, so a failed attempt can
			// be rolled back, removing its partially created tables.
			s.executeUpdate("start transaction;");
			String inputTable = "";
			String bufferTable = "";
			double accr = getInaccuracy(width);
			int tries = 0;
			boolean success = false;
			while(!success && tries < TRIES_COUNT){
				try{
					// The first attempt uses the exact width; later attempts add small per-feature
					// offsets, which vary the widths between features in the hope that the buffer
					// succeeds on a retry.
					if(tries == 0){
						inputTable = fillInputBufferTable(nseg, width, -1, features);
					}else{
						inputTable = fillInputBufferTable(nseg, width, accr, features);
					}
					bufferTable = formBufferTable(inputTable);
					success = true;
				}catch(Exception e){
					System.err.println("PostgisVecBufferCreator.createBufferFromFeatures - " + e.toString());
					// Rolling back and restarting discards the failed attempt's tables before the
					// next try.
					s.executeUpdate("rollback;");
					s.executeUpdate("start transaction;");
					tries++;
					success = false;
				}
			}
			if(!success){
				throw new Exception("PostgisVecBufferCreator.createBufferFromfeatures - Error creating buffer table!");
			}
			// Only the input table is dropped; the buffer table survives the commit and its name
			// is returned.
			s.executeUpdate("DROP TABLE " + inputTable + ";");
			s.executeUpdate("commit;");
			s.close();
			return bufferTable;
		}catch(Exception e){
			try{
				if(s!=null){
					s.executeUpdate("rollback;");
					s.close();
				}
			}catch(SQLException er){
				System.err.println("PostgisVecBufferCreator.createBufferFromFeatures - " + er.toString());
			}
			System.err.println("PostgisVecBufferCreator.createBufferFromFeatures - " + e.toString());
			// Returns null on any failure after rolling back the transaction.
			return null;
		}
	}
	
	/**
	 * Forms veri-width buffer zone from features
	 * @param nseg Polygon quality of each buffer
	 * @param minWidth Minimal width of buffer
	 * @param maxWidth Maximal width of buffer
	 * @param features Buffered feautes
	 * @return Name of created buffer table
	 */
	private String createCircleBufferFromFeatures(int nseg, double minWidth, double maxWidth, FeatureCollection features){
		Statement s = null;
		try{
			s = con.createStatement();
			s.executeUpdate("start transaction;");
			// The offset scale is derived from the smaller width and is used for both the min and
			// max inputs.
			double accr = getInaccuracy(minWidth);
			String inputMinTable = "";
			String inputMaxTable = "";
			String bufferMinTable = "";
			String bufferMaxTable = "";
			String resultBufferTable = "";
			int tries = 0;
			boolean success = false;
			while(!success && tries < TRIES_COUNT){
				try{
					if(tries == 0){
						inputMinTable = fillInputBufferTable(nseg, minWidth, -1, features);
						inputMaxTable = fillInputBufferTable(nseg, maxWidth, -1, features);
					}else{
						inputMinTable = fillInputBufferTable(nseg, minWidth, accr, features);
						inputMaxTable = fillInputBufferTable(nseg, maxWidth, accr, features);
					}
					bufferMinTable = formBufferTable(inputMinTable);
					bufferMaxTable = formBufferTable(inputMaxTable);
					// Subtracting the min-width buffer from the max-width one leaves a ring
					// between the two widths.
					resultBufferTable = formBufferDifferenceTable(bufferMaxTable, bufferMinTable);
					success = true;
				}catch(Exception e){
					System.err.println("PostgisBufferCreator.createCircleBufferFromFeatures - " + e.toString());
					s.executeUpdate("rollback;");
					s.executeUpdate("start transaction;");
					tries++;
					success = false;
				}
			}
			if(!success){
				throw new Exception("PostgisVecBufferCreator.createCircleBufferFromFeatures - Error creating buffer table!");
			}
			// The four intermediate tables are dropped inside the same transaction, so only the
			// difference table remains after commit.
			s.executeUpdate("DROP TABLE " + inputMinTable + ";");
			s.executeUpdate("DROP TABLE " + bufferMinTable + ";");
			s.executeUpdate("DROP TABLE " + inputMaxTable + ";");
			s.executeUpdate("DROP TABLE " + bufferMaxTable + ";");
			s.executeUpdate("commit;");
			s.close();
			return resultBufferTable;
		}catch(Exception e){
			try{
				if(s!=null){
					s.executeUpdate("rollback;");
					s.close();
				}
			}catch(SQLException er){
				System.err.println("PostgisCircleBufferCreator.createCircleBufferFromFeatures - " + er.toString());
			}
			System.err.println("PostgisVecBufferCreator.createCircleBufferFromFeatures - " + e.toString());
			return null;
		}
	}
	
	/**
	 * Creates a buffer zone of specified width for the given features
	 * @param nseg Quality of polygon vertexes
	 * @param width Buffer width
	 * @param features Features to be buffered
	 * @return Name of a table, having a buffer zone
	 */
	public String createBuffer(int nseg, double width, FeatureCollection features){
		// Non-positive widths are rejected and null is returned instead of a table name.
		if(features == null || width <= 0){
			return null;
		}
		// A non-positive segment count falls back to 3.
		if(nseg <= 0){
			nseg = 3;
		}
		//we get map's dimension and epsg code from feature's coord system
		CoordinateReferenceSystem crs = features.getSchema().getCoordinateReferenceSystem();
		// Without a CRS the dimension defaults to 2, matching the table's ndims check.
		if(crs != null){
			mapDimension = crs.getCoordinateSystem().getDimension();
		}else{
			mapDimension = 2;
		}
        // These fields are instance state read by the table builders, so one creator must not run
        // two buffers concurrently.
        epsgCode = GisUtils.getCrsEpsgCode(crs);
        bufferDescr = "Buffer width is " + width;
		return createBufferFromFeatures(nseg, width, features);
	}
	
	/**
	 * Creates a buffer zone of variable width for the given features
	 * @param nseg Quality of polygon vertexes
	 * @param min Minimal buffer width
	 * @param max Maximal buffer width
	 * @param features Features to be buffered
	 * @return Name of a table, having a buffer zone
	 */
	public String createCircleBuffer(int nseg, double min, double max, FeatureCollection features){
		// Equal widths would give an empty ring, so null is returned.
		if(features == null || min == max){
			return null;
		}
		// Widths are swapped so min is always the smaller one.
		if(min > max){
			double temp = max;
			max = min;
			min = temp;
		}
		// A non-positive inner width degrades to an ordinary buffer of the outer width.
		if(min <= 0){
			return createBuffer(nseg, max, features);
		}
		if(nseg <= 0){
			nseg = 3;
		}
		
		//we get map's dimension and epsg code from feature's coord system
		CoordinateReferenceSystem crs = features.getSchema().getCoordinateReferenceSystem();
		if(crs != null){
			mapDimension = crs.getCoordinateSystem().getDimension();
		}else{
			mapDimension = 2;
		}
		epsgCode = GisUtils.getCrsEpsgCode(crs);
		bufferDescr = "buffer width from " + min + " to " + max;
		return createCircleBufferFromFeatures(nseg, min, max, features);
	}
	
}
