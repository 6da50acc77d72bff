package com.talvalor.gislib2.function;

import com.talvalor.gislib2.utils.Utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.geotools.data.DataAccess;
import org.geotools.data.FeatureSource;
import org.geotools.feature.NameImpl;
import org.geotools.map.MapLayer;

public class PostgisOpExecutor 
{
	private Connection dbCon = null;
	private String geomColName = "the_geom";
	private String geomColType = "MULTIPOLYGON";
	
	public PostgisOpExecutor(Connection con)
		throws IllegalArgumentException
	{
		if (con == null) throw new IllegalArgumentException("PostgisOpExecutor.PosgisOpExecutor - DB connection is not initialized!");
		
		dbCon = con;
	}

	private String makeVecOverlay(PostgisVecOverlayCreator ovlCreator, MapLayer layerA, MapLayer layerB, int op) throws Exception
	{
		String tableName = null;
		
		// 0 - intersection, 1 - join, 2 - substruction
		switch(op)
		{
		case 0:
			tableName = ovlCreator.createLayerIntersection(layerA.getFeatureSource().getFeatures(), layerB.getFeatureSource().getFeatures());
			break;
		case 1:
			tableName = ovlCreator.createLayerJoin(layerA.getFeatureSource().getFeatures(), layerB.getFeatureSource().getFeatures());
			break;
		case 2:
			tableName = ovlCreator.createLayerSubstruction(layerA.getFeatureSource().getFeatures(), layerB.getFeatureSource().getFeatures());
			break;
		}
		
		return tableName;
	}
	
	private String[] getAttrTypesAsStr(String tableName, String[] attrNames) throws Exception
	{
		String[] attrTypes = new String[attrNames.length];
		
		for (int i=0; i< attrNames.length; i++)
		{
			try
			{
				// Columns are looked up only in the "public" schema, and only the first match is
				// used.
				ResultSet rs = dbCon.getMetaData().getColumns(null, "public", tableName, attrNames[i]);
				if (rs.next() == true)
				{
					int size = 0;
					int dataType = rs.getInt("DATA_TYPE");
					//check for types with a length: array, binary, bit and character types
					if (dataType == Types.ARRAY || dataType == Types.BINARY || dataType == Types.VARBINARY ||
						dataType == Types.BIT || dataType == Types.CHAR || dataType == Types.NCHAR ||
						dataType == Types.VARCHAR || dataType == Types.NVARCHAR)
					{
						size = rs.getInt("COLUMN_SIZE");
					}
					String strType = rs.getString("TYPE_NAME");
					if (size > 0)
						strType += "(" + size + ")";
					
					attrTypes[i] = strType;
				}
				else
				{
					// A null type marks a column the later SQL builders skip, keeping all four
					// column lists aligned.
					attrTypes[i] = null;
				}
				
				rs.close();
			}
			catch(Exception ex) 
			{
				attrTypes[i] = null;
			}
		}
		
		return attrTypes;
	}
	
	private static String quoteIdentifier(String name)
	{
		// Embedded double quotes are doubled, so a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	private String genSQL_CreateTable(String tableName, String[] attrsA, String[] attrsB, 
										String[] attrsTypeA, String[] attrsTypeB)
	{
		String sql = "CREATE TABLE " + tableName + " (";
		//add PK
		sql += "id serial NOT NULL, ";
		//add the_geom
		sql += geomColName + " geometry";
		//add layerA attributes
		for (int i=0; i<attrsA.length; i++)
		{
			String type = attrsTypeA[i];
			if (type != null)
			{
				// The suffix holds the 1-based index, so "name" from layer A at index 0 becomes
				// name_la1; this keeps same-named A and B columns distinct.
				String name = quoteIdentifier(attrsA[i] + "_la" + (i+1));
				sql += ", " + name + " " + type;
			}
		}
		//add layerB attributes
		for (int i=0; i<attrsB.length; i++)
		{
			String type = attrsTypeB[i];
			if (type != null)
			{
				String name = quoteIdentifier(attrsB[i] + "_lb" + (i+1));
				sql += ", " + name + " " + type;
			}
		}
		//add PK info
		sql += ", ";
		sql += "CONSTRAINT pk_" + tableName + " PRIMARY KEY (id), ";
		//add geometry constraints
		sql += "CONSTRAINT enforce_geotype_the_geom CHECK (geometrytype(" + geomColName + ") = '" + geomColType + "'::text OR the_geom IS NULL)";
		
		sql += ");";
		
		return sql;
	}
	
	private String genSQL_UpdateGeomColumns(String tableName, String geomName, int dim, int srid, String geomType)
	{
		String sql = "INSERT INTO geometry_columns " +
					" (f_table_catalog, f_table_schema, f_table_name, f_geometry_column, coord_dimension, srid, \"type\") " + 
					" VALUES ('', 'public', '" + tableName + "', '" + geomName + "', " + dim + ", " + srid + ", '" + geomType + "');";
		return sql;
	}
	
	private String genSQL_RetriveData(String tableNameA, String tableNameB, String overlayTableName, 
										String[] attrsA, String[] attrsB, String[] attrsTypeA, String[] attrsTypeB) throws Exception
	{
		// Only the first primary key column of each input table is used for the join.
		String pkA = Utils.getTablePKFieldName(dbCon, "public", tableNameA).get(0);
		String pkB = Utils.getTablePKFieldName(dbCon, "public", tableNameB).get(0);
				
		String sql = "SELECT ";
		sql += "ovl.the_geom";
		//layer A attributes
		for (int i=0; i< attrsA.length; i++)
		{
			if (attrsTypeA[i] != null)
				sql += ", ta." + quoteIdentifier(attrsA[i]);
		}
		//layer B attributes
		for (int i=0; i< attrsB.length; i++)
		{
			if (attrsTypeB[i] != null)
				sql += ", tb." + quoteIdentifier(attrsB[i]);
		}
		sql += " from ";
		// Left joins keep overlay rows whose gid_a or gid_b has no match, with null attributes.
		sql += overlayTableName + " ovl left join " + tableNameA + " ta on ovl.gid_a=ta.\"" + pkA + "\"";
		sql += " left join " + tableNameB + " tb on ovl.gid_b=tb.\"" + pkB + "\"";
				
		return sql;
	}
	
	private String genSQL_InsertData(String tableName, String[] attrsA, String[] attrsB, 
										String[] attrsTypeA, String[] attrsTypeB, String sqlRetriveData)
	{
		String sql = "INSERT INTO " + tableName + " (";
		//geom info
		sql += geomColName;
		//layer A attributes info
		for (int i=0; i< attrsA.length; i++)
		{
			String type = attrsTypeA[i];
			// The skip rule and suffixes must match genSQL_CreateTable and genSQL_RetriveData so
			// the insert columns line up with the selected values.
			if (type != null)
				sql += ", " + quoteIdentifier(attrsA[i] + "_la" + (i+1));
		}
		//layer B attributes
		for (int i=0; i< attrsB.length; i++)
		{
			String type = attrsTypeB[i];
			if (type != null)
				sql += ", " + quoteIdentifier(attrsB[i] + "_lb" + (i+1));
		}
		sql += ") ";
				
		// The select is wrapped in parentheses as the data source of the insert.
		sql += "( " + sqlRetriveData + " );";
		
		return sql;
	}
	
	/**
	 * Creates a vector geometry buffer of the specified size around the layer content
	 * @param minBufSize - the minimal buffer size, the minimal buffer size is 'inner buffer' 
	 * @param maxBufSize - the maximal buffer size, the maximal buffer size is 'outer buffer'
	 * @param mapLayer - the mapLayer to create buffer 
	 * @param dataStore - the data store to load the created buffer table from
	 * @return the vector buffer of the specified size, if operation vas successful, null - otherwise
	 */
	public MapLayer createVecBuffer(double minBufSize, double maxBufSize, MapLayer mapLayer, DataAccess dataStore)
	{
		try
		{
			PostgisVecBufferCreator bufCreator = new PostgisVecBufferCreator(dbCon);
			// buffer type 3 - inner and outer buffer
			String tableName = bufCreator.createCircleBuffer(3, 
													minBufSize, maxBufSize, mapLayer.getFeatureSource().getFeatures());
			
			FeatureSource featureSource = dataStore.getFeatureSource(new NameImpl(tableName));
			return new MapLayer(featureSource, null);
		}
		catch (Exception ex)
		{
			System.err.println("PostgisOpExecutor.createVecBuffer - " + ex.toString());
			return null;
		}
	}
	
	public MapLayer createPolyLayersOverlay(MapLayer layerA, MapLayer layerB, 
											String[] attrsA, String[] attrsB, int op, DataAccess dataStore)
	{
		//first of all, create the overlay temp table with the unique names of atrributes (geoms, ids ...)
		
		try
		{
			//create the geometry overlay
			PostgisVecOverlayCreator ovlCreator = new PostgisVecOverlayCreator(dbCon);
			String tableName = makeVecOverlay(ovlCreator, layerA, layerB, op);
			
			//create the destination table to store the overlay
			//get dimension and EPSG code
			int mapDimension = ovlCreator.getMapDimension();
			int epsgCode     = ovlCreator.getEpsgCode();
			//generat the unique table name to save the overlay result
			String newTableName = "overlay_" + Utils.genUniqueID();
			
			//get layers table names
			String inTableA = layerA.getFeatureSource().getName().getLocalPart();
			String inTableB = layerB.getFeatureSource().getName().getLocalPart();
			//get attributes types
			String[] attrsTypeA = getAttrTypesAsStr(inTableA, attrsA);
			String[] attrsTypeB = getAttrTypesAsStr(inTableB, attrsB);
			//generate SQL for existence result table create, inserting geometries register, and fill the table data
			String sqlCreateGeomTbl 			= genSQL_CreateTable(newTableName, attrsA, attrsB, attrsTypeA, attrsTypeB);
			// The coordinate dimension and EPSG code are read after the overlay is built, from the
			// same creator.
			String sqlUpdateGeomColumns 		= genSQL_UpdateGeomColumns(newTableName, geomColName, mapDimension, epsgCode, geomColType); 
			
			boolean success = false;
			//retrive the data from the created earlier overlay temporary table and move it to the output table
			Statement statement = null;
			try
			{
				statement = dbCon.createStatement();
				// Table creation, registration, fill and drop of the overlay table run as one
				// unit, so a failure leaves none of them.
				statement.executeUpdate("start transaction;");
				//create the target result table
				statement.executeUpdate(sqlCreateGeomTbl);
				//update geometry columns info
				statement.executeUpdate(sqlUpdateGeomColumns);
				
				String sqlRetriveData				= genSQL_RetriveData(inTableA, inTableB, tableName, attrsA, attrsB, attrsTypeA, attrsTypeB);
				String sqlInsertData 				= genSQL_InsertData(newTableName, attrsA, attrsB, attrsTypeA, attrsTypeB, sqlRetriveData);
				
				statement.executeUpdate(sqlInsertData);
				
				statement.executeUpdate("ANALYZE " + newTableName + ";");
				//drop the source overlay temporary table
				statement.executeQuery("SELECT DropGeometryTable('" + tableName + "');");
				
				statement.executeUpdate("commit;");
				success = true;
			}
			catch(Exception ex)
			{
				System.err.println(ex.toString());
				// The rollback here can itself throw, and that reaches the outer handler, which
				// returns null.
				statement.executeUpdate("rollback;");
			}
			finally
			{
				// Closing the statement also closes the result of the drop query.
				if (statement != null) statement.close();
			}
			
			FeatureSource featureSource = null;
			if (success == true)
			{
				featureSource = dataStore.getFeatureSource(new NameImpl(newTableName));
			}
			else
			{
				// On failure the raw overlay table is returned instead, since the rollback kept
				// it.
				featureSource = dataStore.getFeatureSource(new NameImpl(tableName));
			}
			
			return new MapLayer(featureSource, null);
		}
		catch (Exception ex)
		{
			System.err.println("PostgisOpExecutor.createPolyLayersOverlay - " + ex.toString());
			return null;
		}
	}
}
// end of PostgisOpExecutor.java
