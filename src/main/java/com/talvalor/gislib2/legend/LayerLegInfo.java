/*
 * Holds how one map layer is themed: the attribute that drives colors, its type, a no-data value,
 * a label attribute and a MapLayerLegend that maps values to legend entries. Instances are built
 * in code or parsed from an LLINFO XML element and written back with toXml or toJson. As a
 * GeoTools expression, evaluate reads the attribute from a feature and returns the fill color of
 * the legend entry matched by that value, so the object can serve as a per-feature color
 * expression.
 */
package com.talvalor.gislib2.legend;

import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.Utils;

import java.awt.Color;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.filter.DefaultExpression;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;
import org.opengis.filter.expression.ExpressionVisitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LayerLegInfo extends DefaultExpression implements Expression {
    private String layerID = null;
    /**
     * toXml and toJson omit the layer type only when it is -1.
     */
    private int    layerType = GisUtils.LTYPE_UNKNOWN;
    private String attrName = null;
    /**
     * -1 marks the type as unset; toXml and toJson skip it then.
     */
    private int attrType = -1;
    /**
     * NaN marks no value; toXml writes it as "NaN", which Double.parseDouble reads back as NaN.
     */
    private double noDataValue = Double.NaN;
    private String labelAttrName = null;
    /**
     * While null, evaluate returns white and toXml and toJson write no legend.
     */
    private MapLayerLegend layerLegend = null;

    public LayerLegInfo(int layerType, MapLayerLegend layerLegend) {
        this.layerType = layerType;
        this.layerLegend = layerLegend;
    }

    public LayerLegInfo(int layerType, MapLayerLegend layerLegend, 
                        String attrName, int attrType) {
        this.layerType = layerType;
        this.layerLegend = layerLegend;
        this.attrName = attrName;
        this.attrType = attrType;    
    }

    /**
     * A failure such as a non-numeric LTYPE is logged and toDefaults resets every field, so fields
     * read before the failure are not kept.
     */
    public LayerLegInfo(String xml) {
       try {
          parseLayerLegInfo(xml);
       } catch(Exception ex) {
         System.err.println("LayerLegInfo.LayerLegInfo - " + ex.toString());
         toDefaults();
       }
    }

    public LayerLegInfo(Element parentElem) {
       try {
          parseLayerLegInfo(parentElem);
       } catch(Exception ex) {
         System.err.println("LayerLegInfo.LayerLegInfo - " + ex.toString());
         toDefaults();
       }
    }

    /**
     * Only the first LLINFO element in the string is read.
     */
    private void parseLayerLegInfo(String xml) throws Exception {
       Document doc = Utils.loadXMLFromString(xml);
       NodeList nodes = doc.getElementsByTagName("LLINFO");
       Element element = (Element)nodes.item(0);
       parseLayerLegInfo(element);
    }

    /**
     * Each child value is applied only when non-null, so a value the lookup returns as null leaves
     * that field at its initializer.
     */
    private void parseLayerLegInfo(Element parentElem) throws Exception {
       String str = Utils.getSimpleElemValueAsStr(parentElem,"LID");
       if(str != null) {
          setLayerID(str);
       }
       str = Utils.getSimpleElemValueAsStr(parentElem,"LTYPE");
       if(str != null) {
          setLayerType(Integer.parseInt(str));
       }
       str = Utils.getSimpleElemValueAsStr(parentElem,"ATTRNAME");
       if(str != null) {
          setAttrName(str);
       }
       str = Utils.getSimpleElemValueAsStr(parentElem,"ATTRTYPE");
       if(str != null) {
          setAttrType(Integer.parseInt(str));
       }
       str = Utils.getSimpleElemValueAsStr(parentElem,"NODATAV");
       if(str != null) {
          setNoDataValue(Double.parseDouble(str));
       }
       str = Utils.getSimpleElemValueAsStr(parentElem,"TLATTRNAME");
       if(str != null) {
          setLabelAttrName(str);
       }

       // getElementsByTagName searches all descendants, so the first MAPLEG anywhere under the
       // element becomes the legend.
       NodeList legNodes = parentElem.getElementsByTagName("MAPLEG");
       if(legNodes.getLength() > 0) {
          setLayerLegend(new MapLayerLegend((Element)legNodes.item(0)));
       }
    }

    private void toDefaults() {
       layerID = null;
       layerType = GisUtils.LTYPE_UNKNOWN;
       attrName = null;
       // Defaults set attrType to GisUtils.UNKNOWN, unlike the field initializer of -1, so toXml writes an
       // ATTRTYPE after a failed parse.
       attrType = GisUtils.UNKNOWN;
       noDataValue = Double.NaN;
       labelAttrName = null;
       layerLegend = null;
    }

    public String getLayerID() {
       return layerID;
    }

    public void setLayerID(String id) {
       layerID = id;
    }

    public int getLayerType() {
       return layerType;
    }

    public void setLayerType(int layerType) {
       this.layerType = layerType;
    }

    public String getAttrName() {
       return attrName;
    }

    public void setAttrName(String attrName) {
       this.attrName = attrName;
    }

    public int getAttrType() {
       return attrType;
    }
    
    public void setAttrType(int attrType) {
       this.attrType = attrType;
    }

    public double getNoDataValue() {
      return noDataValue;
    }

    public void setNoDataValue(double noData) {
      noDataValue = noData;
    }

    public String getLabelAttrName() {
       return labelAttrName;
    }
    
    public void setLabelAttrName(String attrName) {
       labelAttrName = attrName;
    }

    public MapLayerLegend getLayerLegend() {
       return layerLegend;
    }
    
    public void setLayerLegend(MapLayerLegend legend) {
       layerLegend = legend;
    }

    /**
     * Produces the element layout parseLayerLegInfo reads; text fields pass through
     * LegElem.xmlText so markup characters survive a round trip, and NODATAV is always written.
     */
    public String toXml() {
       String xml = "<LLINFO>";
       
       if(layerID != null) {
         xml += "<LID>" + LegElem.xmlText(layerID) + "</LID>";
       }
       if( layerType != -1 ) {
          xml += "<LTYPE>" + layerType + "</LTYPE>";
       }
       if( attrName != null ) {
          xml += "<ATTRNAME>" + LegElem.xmlText(attrName) + "</ATTRNAME>";
       }
       if(attrType != -1) {
          xml += "<ATTRTYPE>" + attrType + "</ATTRTYPE>";
       }
       xml += "<NODATAV>" + noDataValue + "</NODATAV>";
       if( labelAttrName != null ) {
          xml += "<TLATTRNAME>" + LegElem.xmlText(labelAttrName) + "</TLATTRNAME>";
       }
       if( layerLegend != null ) {
          xml += layerLegend.toXml();
       }

       xml += "</LLINFO>";
       return xml;
    }
    
    /**
     * Optional fields before noDataValue end with a comma and those after start with one, and
     * noDataValue is always written, so commas always separate fields; with layerType and attrType
     * -1 and only attrName "pop" set, the result is {"attrName":"pop","noDataValue":null}.
     */
    public String toJson() {
       String json = "{";

       if(layerID != null) {
         json += "\"layerID\":\"" + LegElem.jsonText(layerID) + "\",";
       }
       if( layerType != -1 ) {
          json += "\"layerType\":" + layerType + ",";
       }
       if( attrName != null ) {
          json += "\"attrName\":\"" + LegElem.jsonText(attrName) + "\",";
       }
       if(attrType != -1) {
          json += "\"attrType\":" + attrType + ",";
       }
       // JSON has no NaN, so an unset no-data value is written as null.
       json += "\"noDataValue\":" + (Double.isNaN(noDataValue) ? "null" : noDataValue);
       if( labelAttrName != null ) {
          json += ",\"labelAttrName\":\"" + LegElem.jsonText(labelAttrName) + "\"";
       }
       if( layerLegend != null ) {
          json += ",\"layerLegend\":" + layerLegend.toJson();
       }
       json += "}";
       return json;
    }

	@Override
	public Object evaluate(Object feature) {
	     // White is returned when attrName or layerLegend is null; otherwise a property expression
	     // built on each call reads the attribute, and the fill color of the entry getElemByValue
	     // finds for that value is returned.
	     Color fillColor = Color.WHITE;
	     
	     if(attrName != null) {
			FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(null);
			Expression expr = ff.property(getAttrName());
			Object attrValue = expr.evaluate(feature);
			
			if( layerLegend != null ) {
			     fillColor = getLayerLegend().getElemByValue(attrValue).getFillColor();
			}
	     }
	     return fillColor;
	}       

	@Override
	public Object accept(ExpressionVisitor visitor, Object extraData) {
		// The visitor is given a property expression for attrName rather than this object, its
		// return value is dropped, and this is returned.
		FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(null);
		visitor.visit(ff.property(getAttrName()), extraData);
		return this;
	}   
	
}
