/*
 * One legend entry: a label, the attribute values it stands for, line and fill colors, a fill type
 * and an optional fill image. Values are strings or DoubleRange bounds kept in a vector and stored
 * as comma-separated LEVALUE text, the format shared by parseVecValue, toXml and toJson. getPaint
 * gives the image as a pattern when one is set, otherwise the fill color; clone builds an entry
 * with its own value vector and colors but the same image.
 */
package com.talvalor.gislib2.legend;

import com.talvalor.gislib2.utils.ImgUtils;
import com.talvalor.gislib2.utils.Utils;

import java.awt.Color;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LegElem {
   private String  textLabel = null;          // "label". I.e. a text description for a group of features and/or attrubute values
   private Vector<Object> vecValue = null;              // "mapping", i.e. a numerical or string value of the corresponding attribute value
   private Color   lineColor = Color.BLACK;   
   /**
    * Copied through XML, JSON and clone; nothing in this class reads it otherwise.
    */
   private int     fillType = 0;
   private Color   fillColor = Color.WHITE;
   /**
    * Set only through setFillImage and written by neither toXml nor toJson, so it does not survive
    * serialization.
    */
   private BufferedImage image = null;

   public LegElem() {
   }

   /**
    * A failure such as a non-numeric FILLTYPE or a bad range in LEVALUE is logged and every field
    * is reset by toDefaults.
    */
   public LegElem(String xml) {
      try {
        parseLegElem(xml);
      } catch(Exception ex) {
        System.err.println("LegElem.LegElem - " + ex.toString());
        toDefaults();
      }
   }

   public LegElem(Element parentNode) {
      try {
        parseLegElem(parentNode);
      } catch(Exception ex) {
        System.err.println("LegElem.LegElem - " + ex.toString());
        toDefaults();
      }
   }

   private void parseLegElem(String xml) throws Exception {
      Document doc = Utils.loadXMLFromString(xml);
      // Only the first LEGELEM element in the string is read.
      NodeList nodes = doc.getElementsByTagName("LEGELEM");
      Element element = (Element)nodes.item(0);
      parseLegElem(element);
   }

   private void parseLegElem(Element parentNode) throws Exception {
      String str = Utils.getSimpleElemValueAsStr(parentNode,"TLABEL");
      if(str != null) {
         setTextLabel(str);
      }
      str = Utils.getSimpleElemValueAsStr(parentNode,"LEVALUE");
      if(str != null) {
         setVecValue(parseVecValue(str));
      }

      str = Utils.getSimpleElemValueAsStr(parentNode,"LINECOLOR");
      if(str != null) {
         setLineColor(ImgUtils.strToColor(str));
      }
      str = Utils.getSimpleElemValueAsStr(parentNode,"FILLTYPE");
      if(str != null) {
         setFillType(Integer.parseInt(str));
      }
      str = Utils.getSimpleElemValueAsStr(parentNode,"FILLCOLOR");
      if(str != null) {
         setFillColor(ImgUtils.strToColor(str));
      }
   }

   // Comma-separated values; a "min:max" token becomes a DoubleRange
   private Vector<Object> parseVecValue(String str) throws Exception {
       // Empty text gives null, the same as no values; "0:10,abc" gives [DoubleRange 0.0 : 10.0,
       // "abc"], and a number without a colon stays a String, so "3" is read back as "3".
       if(str == null || str.length() <= 0) {
           return null;
       }
       
       String[] tokens = str.split(",");
       if(tokens == null || tokens.length <= 0) {
           return null;
       }
       
      Vector <Object> vec = new Vector <Object> ();
      for(int i = 0; i < tokens.length; i++) {
        String token = tokens[i];
        String[] s = token.split(":");
        // Double.parseDouble trims spaces, so "0.0 : 10.0" written by DoubleRange.toString parses;
        // a pair like "5:5" or "a:b" throws, and the caller's catch resets the whole entry.
        if( s != null && s.length > 1 ) {
            double min = Double.parseDouble(s[0]);
            double max = Double.parseDouble(s[1]);
            DoubleRange dr = new DoubleRange(min, max);
            vec.addElement(dr);
        } else {
            vec.addElement(token);
        }
      }

      return vec;
   }

   private void toDefaults() {
      textLabel = null;
      vecValue = null;
      lineColor = Color.BLACK;
      fillType = 0;
      fillColor = Color.WHITE;
      image = null;
   }
 
   public void setTextLabel(String label) {
      textLabel = label;
   }
 
   public String getTextLabel() {
      return textLabel;
   }
 
   /**
    * An empty vector is stored as null, so getVecValue returns null rather than an empty vector.
    */
   public void setVecValue(Vector<Object> vecValue) {
     if(vecValue != null && vecValue.size() > 0) {
        this.vecValue = vecValue;
     } else {
        this.vecValue = null;
     }
   }
 
   /**
    * Creates the vector on first use; duplicates are not checked.
    */
   public void addValue(Object value) {
     if(vecValue == null) {
        vecValue = new Vector <Object> ();
     }
     vecValue.addElement(value);
   }
 
   /**
    * Returns the stored vector itself, so changes to it change this entry.
    */
   public Vector<Object> getVecValue() {
      return vecValue;
   }
 
   public void setLineColor(Color color) {
      lineColor = color;
   }
 
   public Color getLineColor() {
      return lineColor;
   }
 
   public void setFillType(int type) {
      fillType = type;
   }
 
   public int getFillType() {
      return fillType;
   }
 
   public void setFillColor(Color color) {
      fillColor = color;
   }
 
   public Color getFillColor() {
      return fillColor;
   }
 
   /**
    * A set image takes priority over fillColor, which is then ignored for painting.
    */
   public Paint getPaint() { 
      if(image == null) {
         return fillColor;
      }
      return ImgUtils.createPaint(image);
   }
 
   public BufferedImage getFillImage() {
      return image;
   }
 
   public void setFillImage(BufferedImage image) {
      this.image = image;
   }
   
   public LegElem clone() {
       LegElem legElem = new LegElem();
       if(textLabel != null) {
           legElem.setTextLabel(new String(textLabel));
       }
       // Integer and String values get new objects and DoubleRange values are cloned; values of
       // any other type are shared with the original.
       if(vecValue != null && vecValue.size() > 0) {
           Vector <Object> vv = new Vector <Object> ();
           for(Object v : vecValue) {
               if(v instanceof Integer) {
                   vv.addElement(new Integer(((Integer)v).intValue()));
               } else if(v instanceof String) {
                   vv.addElement(new String((String)v));
               } else if(v instanceof DoubleRange) {
                   vv.addElement(((DoubleRange)v).clone());
               } else {
                   vv.addElement(v);
               }
           }
           legElem.setVecValue(vv);
       }
       // New Color objects with the same RGBA channels, alpha included.
       Color lcolor = new Color(lineColor.getRed(), lineColor.getGreen(), 
                                lineColor.getBlue(), lineColor.getAlpha());
       legElem.setLineColor(lcolor);
       legElem.setFillType(fillType);
       Color fcolor = new Color(fillColor.getRed(), fillColor.getGreen(), 
                                fillColor.getBlue(), fillColor.getAlpha());
       legElem.setFillColor(fcolor);
       // The image is the same object as the original's, not a copy.
       legElem.setFillImage(image);
       
       return legElem;
   }
       
   public String toXml() {
     String xml = "<LEGELEM>";

      if( textLabel != null ) {
         xml += "<TLABEL>" + Utils.getXmlFormattedText(textLabel) + "</TLABEL>";
      }
      // Values are joined with commas using toString and split on commas and colons by
      // parseVecValue, so a round trip keeps them only when no string value holds a comma or
      // colon; an Integer 3 comes back as the String "3".
      if( vecValue != null && vecValue.size() > 0 ) {
         String str = "";
         for(int i = 0; i < vecValue.size(); i++) {
            if(i > 0) {
               str += ",";
            }
            str += vecValue.get(i).toString();
         }
         xml += "<LEVALUE>" + xmlText(str) + "</LEVALUE>";
      }

      // Both colors and the fill type are always written, so a parsed entry gets all three even
      // when they are the defaults.
      xml += "<LINECOLOR>" + ImgUtils.colorToStr(lineColor) + "</LINECOLOR>";
      xml += "<FILLTYPE>" + fillType + "</FILLTYPE>";
      xml += "<FILLCOLOR>" + ImgUtils.colorToStr(fillColor) + "</FILLCOLOR>";
      xml += "</LEGELEM>";

      return xml;
   }
   
   public String toJson() {
     String json = "{";
     
     if( textLabel != null ) {
        json += "\"textLabel\":\"" + jsonText(textLabel) + "\",";
     }
     // Numbers go unquoted, strings quoted and escaped, and ranges as {"min":..,"max":..} objects.
     if( vecValue != null && vecValue.size() > 0 ) {
        String str = "";
        for(int i = 0; i < vecValue.size(); i++) {
           if(i > 0) {
              str += ",";
           }
           Object obj = vecValue.get(i);
           // Only Number, String and DoubleRange values are written; other types are skipped and
           // leave a stray comma in the array.
           if(obj instanceof Number) {
               str += obj.toString();
           } else if(obj instanceof String) {
               str += "\"" + jsonText(obj.toString()) + "\"";        
           } else if(obj instanceof DoubleRange) {
               str += ((DoubleRange)obj).toJson();       
           }
        }
        json += "\"vecValue\":[" + str + "],";
     }
     // The color text from ImgUtils.colorToStr is wrapped in square brackets as a JSON array.
     json += "\"lineColor\":[" + ImgUtils.colorToStr(lineColor) + "],";
     json += "\"fillType\":" + fillType + ",";
     json += "\"fillColor\":[" + ImgUtils.colorToStr(fillColor) + "]";
     json += "}";
     
     return json;
  }

   // XML element text: & < > and " become entities, which the XML parser reads back as they were.
   static String xmlText(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   // JSON string content: quotes, backslashes and control characters are escaped.
   static String jsonText(String text) {
      StringBuilder sb = new StringBuilder();
      for(char c : text.toCharArray()) {
         if(c == '"' || c == '\\') {
            sb.append('\\').append(c);
         } else if(c < 0x20) {
            sb.append(String.format("\\u%04x", (int)c));
         } else {
            sb.append(c);
         }
      }
      return sb.toString();
   }
    
}
