package com.talvalor.gislib2.utils;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.measure.converter.ConversionException;
import javax.measure.converter.UnitConverter;
import javax.measure.unit.Unit;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <p>Title: GIS Library</p>
 * <p>Description: GIS Library</p>
 * Common Utils
 */
public class Utils {
	public Utils() {
	}


	  /**
	   * Rounds double values.
	   * @value - double value.
	   * @fraction - the number of decimal places.
	   * @saveZero - if TRUE trailing zeros will be included in the return string.
	   * @return - string represented rounded double value.
	   **/
	  public static String roundValue(double value, int fraction, boolean saveZero) {
	    // Zero is accepted and yields a pattern with no decimal part.
	    if (fraction < 0) {
	      throw new IllegalArgumentException("Fraction must be > 0! Now fraction = " + fraction);
	    }
	    // Capacity is one integer digit plus, when fraction > 0, a separator and fraction zeros;
	    // for fraction 2 the pattern is "0.00" of length 4.
	    StringBuffer pattern = new StringBuffer(1 + (fraction == 0 ? 0 : fraction + 1));
	    String result = "";
	    NumberFormat numberFormat = null;
	    pattern.append('0');
	    if (fraction > 0) {
	      pattern.append('.');
	      for (int i = 0; i < fraction; i++) {
	        pattern.append('0');
	      }
	    }
	    numberFormat = new DecimalFormat(pattern.toString());
	    result = numberFormat.format(value);
	    if (!saveZero && result.length() > 0) {
	      // Drop the fraction part if it consists of zeros only
	      int index = result.length();
	      while ((result.charAt(--index) == '0') && (index > 0));
	      // The scan stops at the last non-zero character or at index 0; only a decimal separator
	      // (comma or dot, by locale) there triggers trimming, so "12.50" keeps its trailing zero
	      // and "12,00" or "12.00" becomes "12".
	      if (result.charAt(index) == ',' || result.charAt(index) == '.') {
	        --index;
	        result = result.substring(0, (index + 1));
	      }
	    }
	    //Set dot instead of comma
	    result = result.replace(',', '.');
	    return result;
	  }


	  // Returns values that divide interval [0, value] to appropriate portions
	  // Example : value = 630, return values would be:
	  // 200, 400
	  public static double[] computeFineValues(double value) {
	    double[] res = null;
	    // Values under 10, including zero and negatives, return a single element holding the value
	    // itself.
	    if (value < 10) {
	      res = new double[] {
	          value
	      };
	    }
	    else {
	      double tst = value;
	      double pow = 1;
	      // Scales the value into (0.1, 1] while pow tracks the matching power of ten; for 630,
	      // tst ends near 0.63 and pow is 1000.
	      while (tst > 1) {
	        tst = 0.1 * tst;
	        pow = 10 * pow;
	      }
	      // For 630, tst 0.63 picks {0.2, 0.4}, scaled to 200 and 400; for 350, tst 0.35 picks
	      // 0.1..0.3, giving 100, 200 and 300.
	      if (tst > 0.4) {
	        res = new double[] {
	            0.2, 0.4};
	      }
	      else if (tst > 0.3) {
	        res = new double[] {
	            0.1, 0.2, 0.3};
	      }
	      else {
	        res = new double[] {
	            0.1, 0.2};
	      }

	      for (int i = 0; i < res.length; i++) {
	        res[i] *= pow;
	      }
	    }
	    return res;
	  }

	  /**
	   * Converts specified distance from meters to appropriate dimension.
	   * @param distance - distance in meters.
	   * @param digits - the number of decimal places.
	   * @return - string represented converted distance value with label (m, mm, cm, km).
	   **/
	  public static String getDistanceAsStr(double distance, int digits) {
	    String suffix = " m";
	    // Thresholds are in meters: 0.005 gives "5 mm", 0.5 gives "50 cm", 2500 gives "2.5 km";
	    // negative distances fall into the millimeter branch.
	    if (distance < 0.01) {
	      distance = distance * 1000;
	      suffix = " mm";
	    }
	    else if (distance < 1) {
	      distance = distance * 100;
	      suffix = " cm";
	    }
	    else if (distance >= 1000) {
	      distance = distance * 0.001;
	      suffix = " km";
	    }
	    return roundValue(distance, digits, false) + suffix;
	  }

	  private static final java.util.concurrent.atomic.AtomicLong uniqueIDCount =
	      new java.util.concurrent.atomic.AtomicLong();

	  /**
	   * Generates unique ID.
	   * @return - unique ID.
	   **/
	  public static String genUniqueID() {
	    String id = "id";
	    java.util.Date date = new java.util.Date();
	    java.util.Calendar calendar = java.util.Calendar.getInstance();
	    calendar.setTime(date);
	    id += calendar.get(java.util.Calendar.YEAR);
	    // Calendar.MONTH is zero-based and fields are not padded, so different dates can
	    // concatenate to the same digits; uniqueness within the process rests on the count added
	    // last, after an underscore so that it cannot run into the digits before it.
	    id += calendar.get(java.util.Calendar.MONTH);
	    id += calendar.get(java.util.Calendar.DATE);
	    id += calendar.get(java.util.Calendar.HOUR_OF_DAY);
	    id += calendar.get(java.util.Calendar.MINUTE);
	    id += calendar.get(java.util.Calendar.SECOND);
	    // Math.random() is below 1, so this adds 0 to 999.
	    id += (int) (Math.random() * 1000);
	    id += "_" + uniqueIDCount.incrementAndGet();
	    return (id);
	  }

//-------------------------------------------------------------------------------------
	  /**
	   * Gets distance (as sum of edges) between defined pixel points.
	   * @param vecPoints - vector of points.
	   * @return  distance in pixels.
	   */
	  public static double getDistanceOnPlane(Vector<Point2D> vecPoints) {
	    double distance = 0.0d;
	    // Null or empty input gives 0; a single point also gives 0, since no edge is formed.
	    if (vecPoints == null || vecPoints.size() <= 0)
	      return distance;

	    Point2D startPt = null;
	    for (Point2D pt : vecPoints) {
	      if (startPt == null)
	        startPt = pt;
	      else {
	        // Edges are summed between consecutive points in vector order, so reordering points
	        // changes the result.
	        distance += getDistanceOnPlane(startPt, pt);
	        startPt = pt;
	      }
	    }
	    return distance;
	  }


	  /**
	   * Gets euclidean distance between specified pixel points on the plane.
	   * @param pt1 - first point.
	   * @param pt2 - second point.
	   * @return  distance in pixels.
	   */
	  public static double getDistanceOnPlane(Point2D pt1, Point2D pt2) {
	    double width = Math.abs(pt2.getX() - pt1.getX());
	    double height = Math.abs(pt2.getY() - pt1.getY());
	    return Math.sqrt(width * width + height * height);
	  }

//-------------------------------------------------------------------------------------
	  /**
	   * Converts measures from source units into destination units.
	   * @param src - source units.
	   * @param dest - destination units.
	   * @param value - measures in source units.
	   * @return measures in specified destination units.
	   * @throws ConversionException
	   */
	  public static double convertUnits(Unit src, Unit dest, double value) throws
	      ConversionException {
	    // Throws ConversionException when the units are not compatible.
	    UnitConverter converter = src.getConverterTo(dest);
	    return converter.convert(value);
	  }

	  /**
	   * Returns the current datetime string.
	   *
	   * @return the current datetime string based on <i>dd/MM/yyyy</i> default pattern.
	   */
	  public static String getDateTime(String format) {
	      // A null format falls back to day/month/year; other patterns go straight to
	      // SimpleDateFormat and may throw on invalid syntax.
	      if(format==null) {
	    	  format = new String("dd/MM/yyyy");
	      }
		  DateFormat sdf = new SimpleDateFormat(format);
	      Date currentTime = new Date();
	      return sdf.format(currentTime);
	  }
	  
	  /**
			 * Gets file name from path name.
			 * @param pathname - file pathname.
			 * @return file name.
			 */
			public static String getFileName(String pathname){
				try {
					File f = new File(pathname);
					String name = f.getName();
					// An empty name, as for a root path, falls back to the input path.
					if (name == null || name.length() <= 0)
						return pathname;
					return name;
				} catch (Exception ex) {
					return pathname;
				}
			}

		  /**
		   * Returns the text with encoded XML symbols.
		   * @param text - unformatted text.
		   * @return formatted text.
		   */
		  public static String getXmlFormattedText(String text) {
		    // Null or blank text is returned unchanged, not escaped.
		    if (text == null || text.trim().length() <= 0) {
		      return text;
		    }

		    // Ampersands are replaced with the word " and " rather than an entity, so running this
		    // twice does not double-escape them; it must run before the other replacements, which
		    // introduce '&'.
		    text = text.replaceAll("&", " and ");
		    text = text.replaceAll("<", "&lt;");
		    text = text.replaceAll(">", "&gt;");
		    text = text.replaceAll("'", "&apos;");
		    text = text.replaceAll("\"", "&quot;");

		    return text;
		  }

		  public static Document loadXMLFromString(String xml) throws Exception {
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // Do not resolve external entities or DTDs
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    factory.setExpandEntityReferences(false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    InputSource is = new InputSource(new StringReader(xml));
		    return builder.parse(is);
		  }

		  /**
		   * Gets string stored in XML element
		   * @param e - XML element.
		   * @return string stored in XML element, or null if something is wrong.
		   */
		  public static String getCharacterDataFromElement(Element e) {
		    // Only the first child is read; an element whose first child is a comment or another
		    // element yields null, and text split across several nodes is truncated.
		    Node child = e.getFirstChild();
		    if (child instanceof CharacterData) {
		      CharacterData cd = (CharacterData) child;
		      return cd.getData();
		    }
		    else
		      return null;
		  }

		  public static String getSimpleElemValueAsStr(Element parentElem, String nodeName) {
		    String res = null;
		    try {
		      NodeList nlist = parentElem.getElementsByTagName(nodeName);
		      if (nlist != null && nlist.getLength() > 0) {
		        // Only the first matching descendant at any depth is used.
		        res = getCharacterDataFromElement((Element)nlist.item(0));
		      }
		    }
		    catch (Exception ex) {
		      System.err.println("Utils.getSimpleElemValueAsStr - " + ex.toString());
		      return null;
		  }
		  return res;
		}

		  /**
		   * Returns the text with removed invalid symbols for DB.
		   * @param text - formatted text.
		   * @return clean text, or null if nothing remains.
		   */
		  public static String getDbFormattedText(String text) {
		    // Both blank input and input made only of quotes return null, so callers must handle
		    // null.
		    if (text == null || text.trim().length() <= 0) {
		      return null;
		    }

		    text = text.replaceAll("'", "");
		    text = text.replaceAll("\"", "");

		    if (text.trim().length() <= 0)
		      text = null;
		    return text;
		  }
		  
		  /**
	 * Returns primary key field name for specified table in specified database.
	 * @param dbCon - database connection.
	 * @param schema - database schema
	 * @param tableName - table name.
	 * @return vector of key field names.
	 */
	public static Vector<String> getTablePKFieldName(Connection dbCon,
			String schema, String tableName) {
		try {
			// A null schema defaults to "public".
			if (schema == null)
				schema = new String("public");

			Vector<String> pk = new Vector<String>();
			DatabaseMetaData meta = dbCon.getMetaData();
			// A null catalog means the catalog is not used to narrow the search.
			ResultSet rs = meta.getPrimaryKeys(null, schema, tableName);
			while (rs.next()) {
				String colName = rs.getString("COLUMN_NAME");
				pk.addElement(colName);
			}
			rs.close();

			// A table without a primary key yields null rather than an empty vector, as does any
			// database error.
			if (pk.size() > 0)
				return pk;
			return null;
		} catch (Exception ex) {
			System.err.println("Utils.getTablePKFieldName - " + ex.toString());
			return null;
		}
	}
}
