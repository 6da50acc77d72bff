/*
 * Converts a feature's default JTS geometry into the matching PostGIS geometry by re-parsing its
 * well-known text, and parses a numeric feature id from an id string whose number follows the last
 * dot.
 */
package com.talvalor.gislib2.function;

import org.opengis.feature.Feature;
import org.postgis.Geometry;

/**
 * FunctionUtils 
 * This class provide some utilities functions for Map Functions
 */
public class FunctionUtils 
{
	/**
	 * Tests the runtime class against the six JTS types in turn, passing the trimmed text from
	 * toString to the PostGIS constructor, and returns null for any other class, such as a plain
	 * GeometryCollection.
	 */
	public static Geometry geometryFromFeature(Feature feature) throws Exception
	{
		com.vividsolutions.jts.geom.Geometry geom =  ((com.vividsolutions.jts.geom.Geometry) 
														feature.getDefaultGeometryProperty().getValue());
		
		final Class geomType = geom.getClass();
		if (com.vividsolutions.jts.geom.Point.class.isAssignableFrom(geomType) == true)
			return new org.postgis.Point(geom.toString().trim());
		else if (com.vividsolutions.jts.geom.MultiPoint.class.isAssignableFrom(geomType) == true)
			return new org.postgis.MultiPoint(geom.toString().trim());
		else if (com.vividsolutions.jts.geom.LineString.class.isAssignableFrom(geomType) == true)
			return new org.postgis.LineString(geom.toString().trim());
		else if (com.vividsolutions.jts.geom.MultiLineString.class.isAssignableFrom(geomType) == true)
			return new org.postgis.MultiLineString(geom.toString().trim());
		else if (com.vividsolutions.jts.geom.Polygon.class.isAssignableFrom(geomType) == true)
			return new org.postgis.Polygon(geom.toString().trim());
		else if (com.vividsolutions.jts.geom.MultiPolygon.class.isAssignableFrom(geomType) == true)
			return new org.postgis.MultiPolygon(geom.toString().trim());
		else return null;
	}
	
	/**
	 * Returns -1 for null, empty or non-numeric input; for example "roads.42" and "42" both yield
	 * 42, while "roads." leaves an empty string that fails to parse.
	 */
	public static int extractFeatureId(String id)
	{
		if (id == null || id.length() <= 0) return -1;
		
		try
		{
			String strID = null;
			int indx = id.lastIndexOf('.');
			if (indx >= 0)
			{
				strID = new String(id.substring(indx+1).trim());
			}
			else
			{
				strID = new String(id.trim());
			}
			
			return Integer.parseInt(strID);
		}
		catch(Exception ex)
		{
			System.err.println("FunctionUtils.extractFeatureId - " + ex.toString());
			return -1;
		}
	}		
}
// end of FunctionUtils.java
