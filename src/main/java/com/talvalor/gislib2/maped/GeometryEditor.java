/*
 * Finds where a map point falls on a geometry's boundary, inserts a new vertex there, and moves
 * existing vertices. isPointOnLineString is the core test; the polygon, multi-geometry and
 * insertion methods all call it on each line or ring. Moving a vertex works the other way: the
 * edit methods rebuild every coordinate, replacing those exactly equal to a FeatureVertex's
 * initial position with its target position. Each method builds a new geometry with a floating
 * precision model and the source geometry's SRID, and leaves the input geometry as it was.
 */
package com.talvalor.gislib2.maped;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.awt.geom.Point2D;

public class GeometryEditor {
    //**************************************************************************
    public GeometryEditor() {
        super();
    }
//**************************************************************************
    private Geometry addVertexToLineString(LineString ls, Point2D ptx, int index) {
        // A new factory with a default (floating) PrecisionModel and the line's SRID, so the
        // result keeps the source SRID. Every method below does the same.
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), ls.getSRID());
        
        int sz = ls.getCoordinates().length;
        Coordinate coords[] = new Coordinate[sz + 1];
        
        // Coordinates before index are copied, the new point goes into slot index, and the rest
        // shift up by one. With index 1 and (0,0),(10,0),(10,10), inserting (5,0.5) gives
        // (0,0),(5,0.5),(10,0),(10,10). index must be between 1 and sz-1, which is what
        // isPointOnLineString returns for a segment hit.
        for (int i=0; i<sz; i++) {  
          Coordinate coord = ls.getCoordinateN(i);
          if (i < index) { 
            coords[i] = new Coordinate(coord.x, coord.y);  
          } else {
            if (i == index) {
              coords[i] = new Coordinate(ptx.getX(), ptx.getY());
              coords[i + 1] = new Coordinate(coord.x, coord.y);                   
            } else 
                coords[i + 1] = new Coordinate(coord.x, coord.y);
          }
        }    
          
        return gf.createLineString(coords);
    }
  //**************************************************************************
    public int isPointOnLineString(LineString lineString, Point2D ptx, double r) {
        Coordinate coord0 = null;
        Coordinate coord1 = null; 
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), lineString.getSRID());
        
        // A JTS Point is needed so that Geometry.distance can measure from ptx to each segment.
        Point point = gf.createPoint(new Coordinate(ptx.getX(), ptx.getY()));
        
        Coordinate[] coords = lineString.getCoordinates();  

        // For each i, the box around vertex i is tested first, then the segment from i-1 to i.
        // Example: with (0,0),(10,0),(10,10), ptx (5,0.5) and r 1, vertex 0 and vertex 1 miss,
        // then segment 0–1 is 0.5 away, so the result is 1. The result is the end index of that
        // segment.
        for (int i=0; i<coords.length; i++) {            
            coord1 = coords[i];
            // A hit on any vertex box, inclusive on both axes, returns 0 whichever vertex it was.
            // Callers therefore cannot tell a vertex hit from which vertex, and the insert methods
            // treat 0 as "do not insert".
            if (ptx.getX() >= coord1.x - r && ptx.getX() <= coord1.x + r
                && ptx.getY() >= coord1.y - r && ptx.getY() <= coord1.y + r)
              return 0; // because this point is given in this coordinate
            // The first coordinate only starts the first segment; no segment test happens for i =
            // 0.
            if (i <= 0) {
                coord0 = coord1;
            } else {
                LineString ls = gf.createLineString(new Coordinate[]{coord0, coord1});
                double distance = ls.distance(point);
                if (distance <= r)
                  return i;
                coord0 = coord1;  // next step
            }
        }
        // -1 means neither a vertex nor a segment is within r. This includes a line with no
        // coordinates.
        return -1;
    }
//**************************************************************************
    public int isPointOnPolygonBoundary(Polygon pl, Point2D ptx, double r) {
        
        // The exterior ring is tested first, then each hole in order, and the first non-negative
        // result wins. The index returned is relative to whichever ring matched, and the ring is
        // not reported.
        LineString lst = pl.getExteriorRing();
        int res = isPointOnLineString(lst, ptx, r);
        
        if (res >= 0)
          return res;
        
        int sz = pl.getNumInteriorRing();
        for (int i=0; i<sz; i++) {
          lst = pl.getInteriorRingN(i);
          res = isPointOnLineString(lst, ptx, r);
          if (res >= 0)
              return res;
        }
        
        return -1;
    }
//**************************************************************************    
    public int isPointOnGeomBoundary(Geometry geom, Point2D ptx, double r) {
        if (geom == null || ptx == null)
            return -1;
        // Point geometries have no segments, so they always report -1.
        if (geom instanceof Point ||  geom instanceof MultiPoint)
          return -1; //this feature have no sides...
       
        if (geom instanceof LineString) {
          LineString lst = (LineString)geom;
          return isPointOnLineString(lst, ptx, r);
        } else 
            if (geom instanceof MultiLineString) {
                MultiLineString mlst = (MultiLineString)geom;
                int sz = mlst.getNumGeometries();
                // The first component that gives a hit decides the result, and later components
                // are not tested.
                for (int j=0; j<sz; j++) {
                  LineString lst = (LineString)mlst.getGeometryN(j);
                  int res = isPointOnLineString(lst, ptx, r);
                  if (res >= 0)
                    return res;
                }
            } else
                if (geom instanceof Polygon) {
                    Polygon pl = (Polygon)geom;
                    return isPointOnPolygonBoundary(pl, ptx, r);
                } else
                    if (geom instanceof MultiPolygon) {
                        MultiPolygon mpl = (MultiPolygon)geom;
                        int sz = mpl.getNumGeometries();
                        for (int j=0; j<sz; j++) {
                          Polygon pl = (Polygon)mpl.getGeometryN(j);
                          int res = isPointOnPolygonBoundary(pl, ptx, r);
                          if (res >= 0)
                            return res;
                        }                        
                    } 
        // Other geometry types, such as a GeometryCollection, and multi-geometries where no
        // component hits, end here with -1.
        return -1;                        
    }
//**************************************************************************    
    public Geometry addVertexToLineString(LineString ls, Point2D ptx, double r) {
        int index = isPointOnLineString(ls, ptx, r);
        // Both a vertex hit (0) and a miss (-1) give null. A vertex is inserted only when the
        // point lies near a segment and not within r of a vertex box tested before that segment.
        if (index <= 0)
            return null;
        return addVertexToLineString(ls, ptx, index);
    }
//**************************************************************************
    public Geometry addVertexToMultiLineString(MultiLineString mls, Point2D ptx, double r) {
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), mls.getSRID());
        
        int sz = mls.getNumGeometries();
        LineString[] lineStrings = new LineString[sz];
        for (int i=0; i<sz; i++) {
           LineString ls = (LineString)mls.getGeometryN(i);
           int res = isPointOnLineString(ls, ptx, r);
           // Every component line that the point hits gets a new vertex, not just the first one.
           // Lines with no hit are copied, so the method returns a new MultiLineString even when
           // nothing changed.
           if (res > 0)
             lineStrings[i] = (LineString)addVertexToLineString(ls, ptx, res);
           else
             lineStrings[i] = gf.createLineString(ls.getCoordinates()); 
        }
        
        return gf.createMultiLineString(lineStrings);        
    }
 //**************************************************************************
    public Geometry addVertexToPolygon(Polygon pl, Point2D ptx, double r) {
      
       GeometryFactory gf = new GeometryFactory(new PrecisionModel(), pl.getSRID());
       LinearRing exlr = null;
      
       LineString shell = pl.getExteriorRing();
       int res = isPointOnLineString(shell, ptx, r);
       // Inserting at an index from 1 to n-1 keeps the first and last coordinates in place. A ring
       // stays closed, so createLinearRing accepts it.
       if (res > 0) {
           LineString ls = (LineString)addVertexToLineString(shell, ptx, res); 
           exlr = gf.createLinearRing(ls.getCoordinates());
       } else
           exlr = gf.createLinearRing(shell.getCoordinates());
       
       int sz = pl.getNumInteriorRing();
       LinearRing[] inlrs = new LinearRing[sz];
       for (int i=0; i<sz; i++) {
           LineString inlr = pl.getInteriorRingN(i);
           // Each hole is tested on its own, so a point within r of several rings gets a vertex in
           // each of them.
           res = isPointOnLineString(inlr, ptx, r);
           if (res > 0) {
             LineString ls = (LineString)addVertexToLineString(inlr, ptx, res);    
             inlrs[i] = gf.createLinearRing(ls.getCoordinates());
           } else
               inlrs[i] = gf.createLinearRing(inlr.getCoordinates());
       }
       
       return gf.createPolygon(exlr, inlrs);         
        
    }     
    
//**************************************************************************
    public Geometry addVertexToMultiPolygon(MultiPolygon mpl, Point2D ptx, double r) {
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), mpl.getSRID());
       
        int sz = mpl.getNumGeometries();
        Polygon[] polygons = new Polygon[sz];
       
        // Each polygon goes through addVertexToPolygon, which never returns null. Polygons the
        // point does not touch come back as rebuilt copies.
        for (int i=0; i<sz; i++) {
           Polygon pl = (Polygon)mpl.getGeometryN(i);   
           polygons[i] = (Polygon)addVertexToPolygon(pl, ptx, r);      
        }
        
        return gf.createMultiPolygon(polygons);          
    }    
//**************************************************************************    
    public Geometry editPointVertex(Point pt, FeatureVertex fv) {
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), pt.getSRID());

        // The point's own coordinates and the vertex's initial position are not checked; the
        // result is always a point at the target position.
        return gf.createPoint(new Coordinate(fv.getX1(), fv.getY1()));
    }
//**************************************************************************
    public Geometry editMultiPointVertex(MultiPoint mpt, FeatureVertex fv) {
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), mpt.getSRID());
        
        int sz = mpt.getCoordinates().length;
        Coordinate[] coords = new Coordinate[sz];
        for (int i=0; i<sz; i++) {
          Coordinate coord = mpt.getCoordinates()[i];
          // Matching uses exact double equality with the initial position, and every matching
          // point is moved. With x0,y0 = (1,1), the points (1,1),(2,2),(1,1) become
          // (x1,y1),(2,2),(x1,y1).
          if (coord.x == fv.getX0() && coord.y == fv.getY0())
              coords[i] = new Coordinate(fv.getX1(), fv.getY1());
          else
              coords[i] = new Coordinate(coord.x, coord.y);
        }
        
        return gf.createMultiPoint(coords);        
    }
//**************************************************************************
    public Geometry editLineStringVertex(LineString ls, FeatureVertex fv) {
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), ls.getSRID());
         
        int sz = ls.getCoordinates().length;
        Coordinate coords[] = new Coordinate[sz];
        for (int i=0; i<sz; i++) {
          Coordinate coord = ls.getCoordinateN(i);
          // Every coordinate equal to the initial position is replaced. For a closed ring whose
          // start vertex is moved, both the first and the last coordinate change, so the ring
          // stays closed.
          if (coord.x == fv.getX0() && coord.y == fv.getY0())
            coords[i] = new Coordinate(fv.getX1(), fv.getY1());
          else  
            coords[i] = new Coordinate(coord.x, coord.y);
        }
          
        return gf.createLineString(coords);    
    }
  //**************************************************************************
    public Geometry editMultiLineStringVertex(MultiLineString mls, FeatureVertex fv) {
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), mls.getSRID());

        int sz = mls.getNumGeometries();
        LineString[] lineStrings = new LineString[sz];
        for (int i=0; i<sz; i++) {
           LineString ls = (LineString)mls.getGeometryN(i);
           // The same vertex is moved in every component line that contains it, so lines sharing
           // that coordinate move together.
           lineStrings[i] = (LineString)editLineStringVertex(ls, fv);
        }
        
        return gf.createMultiLineString(lineStrings);         
    }
  //**************************************************************************
    public Geometry editPolygonVertex(Polygon pl, FeatureVertex fv) {
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), pl.getSRID());
      
        // The shell and each hole are edited with the same vertex, so a coordinate shared between
        // rings moves in all of them.
        LineString shell = (LineString)editLineStringVertex(pl.getExteriorRing(), fv);
        LinearRing exlr = gf.createLinearRing(shell.getCoordinates());
         
        int sz = pl.getNumInteriorRing();
        LinearRing[] inlrs = new LinearRing[sz];
        for (int i=0; i<sz; i++) {
          LineString ls = (LineString)editLineStringVertex(pl.getInteriorRingN(i), fv);
          inlrs[i] = gf.createLinearRing(ls.getCoordinates());
        }
          
        return gf.createPolygon(exlr, inlrs);         
    }   
//**************************************************************************    
    public Geometry editMultiPolygonVertex(MultiPolygon mpl, FeatureVertex fv) {
      
        GeometryFactory gf = new GeometryFactory(new PrecisionModel(), mpl.getSRID());
      
        int sz = mpl.getNumGeometries();
        Polygon[] polygons = new Polygon[sz];
         
        for (int i=0; i<sz; i++) {
          Polygon pl = (Polygon)mpl.getGeometryN(i);   
          // Each polygon is rebuilt through editPolygonVertex; polygons without the vertex come
          // back as unchanged copies.
          polygons[i] = (Polygon)editPolygonVertex(pl, fv);      
        }
        
        return gf.createMultiPolygon(polygons);          
    }       
//************************************************************************** 
}
