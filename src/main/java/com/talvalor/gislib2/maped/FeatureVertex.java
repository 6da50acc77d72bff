/*
 * Holds one vertex being edited on a map: its initial position (x0, y0), a target position (x1,
 * y1), the coordinates of linked neighbouring vertices, the ids of features that own it, and a
 * geometry class. GeometryEditor's edit methods use these values together: they match geometry
 * coordinates exactly against the initial position and replace them with the target position. The
 * neighbour and owner lists are created on first add, keep out duplicates, and go back to null
 * when cleared.
 */
package com.talvalor.gislib2.maped;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Vector;

public class FeatureVertex  {
    //**************************************************************************
    private double x0 = Double.NaN;
    /**
     * The initial position x0/y0 is matched exactly against geometry coordinates. NaN means unset,
     * and isCoordNearlyVertex and isInitialPosEqualTo then always return false.
     */
    private double y0 = Double.NaN;
    /**
     * The target position x1/y1 stays NaN until setXY1 or the single setters run. Edits in
     * GeometryEditor copy it unchanged into new coordinates, so it must be set before any edit
     * method is called.
     */
    private double x1 = Double.NaN;
    private double y1 = Double.NaN;
    /**
     * This list is null until the first addLinkedNeighbour call, so callers of getLinkedNeighbour
     * must handle null.
     */
    private Vector<Coordinate> linkedNeighbour = null;
    private Vector<String> fidOfOwner = null;
    private Class geomType = null;
    //**************************************************************************
    public FeatureVertex(double x, double y) {
        super();
        // Only the initial position is set here; the target position keeps its NaN default.
        x0 = x;
        y0 = y;
    }
//**************************************************************************
    public double getX0() {
        return x0;
    }
//**************************************************************************
    public void setX0(double x) {
        this.x0 = x;
    }
//**************************************************************************
    public double getY0() {
        return y0;
    }
//**************************************************************************
    public void setY0(double y) {
        this.y0 = y;
    }
//**************************************************************************
    public void setXY0(double x, double y) {
        x0 = x;
        y0 = y;       
    }
//**************************************************************************
    public double getX1() {
        return x1;
    }
//**************************************************************************
    public void setX1(double x) {
        this.x1 = x;
    }
//**************************************************************************
    public double getY1() {
        return y1;
    }
//**************************************************************************
    public void setY1(double y) {
        this.y1 = y;
    }
//**************************************************************************
    public void setXY1(double x, double y) {
        x1 = x;
        y1 = y;
    }
//**************************************************************************
    public Vector<Coordinate> getLinkedNeighbour() {
        return linkedNeighbour;
    }
//**************************************************************************
    public void addLinkedNeighbour(Coordinate coord) {
        if (coord == null)
            return;
        if (linkedNeighbour == null) {
            linkedNeighbour = new Vector<Coordinate>();
            linkedNeighbour.addElement(coord);
            return;
        }
        // Duplicates are detected by exact x and y equality only; z is ignored, so (1,2,0) and
        // (1,2,5) count as the same neighbour.
        for (Coordinate lcoord : linkedNeighbour) {
          if (lcoord.x == coord.x && lcoord.y == coord.y)
            return;
        }
        linkedNeighbour.addElement(coord);
    }
//**************************************************************************
    public void clearLinkedNeighbour() {
        if (linkedNeighbour != null) {
            linkedNeighbour.clear();
            // The list is reset to null rather than left empty, so after clearing, the getter
            // returns null exactly as it does for a new vertex.
            linkedNeighbour = null;
        }
    }
//**************************************************************************
    public Vector<String> getFidOfOwner() {
        return fidOfOwner;
    }
//**************************************************************************
    public void addFidOfOwner(String fid) {
        // A null or empty id is ignored.
        if (fid == null || fid.length() <= 0)
            return;
        if (fidOfOwner == null) {
            fidOfOwner = new Vector<String>();
            fidOfOwner.addElement(fid);
        }
        // When the list was just created, this loop finds the id added above and returns, so the
        // id is stored once. The comparison ignores case, so "F.1" and "f.1" count as one owner.
        for (String fidow:fidOfOwner) {
          if (fidow.equalsIgnoreCase(fid))
            return;
        }
        fidOfOwner.addElement(fid);
    }
//**************************************************************************
    public void clearFidOfOwner() {
        if (fidOfOwner != null) {
            fidOfOwner.removeAllElements();
            fidOfOwner = null;
        }
    }
//**************************************************************************
    public Class getGeomType() {
        return geomType;
    }
//**************************************************************************
    public void setGeomType(Class gt) {
        this.geomType = gt;
    }
//**************************************************************************
    public boolean isInitialPosEqualTo(double x, double y) {
        // A NaN argument gives false. A NaN initial position also gives false, because NaN never
        // compares equal.
        if (Double.isNaN(x) || Double.isNaN(y))
          return false;
        if (x0 == x && y0 == y)
          return true;
        return false;
    }
//**************************************************************************
    public boolean isCoordNearlyVertex(double x, double y, double r) {
        if (Double.isNaN(x) || Double.isNaN(y))
            return false;
        if (Double.isNaN(x0) || Double.isNaN(y0))
            return false;
        // This is a square test, not a circle: each axis is checked inclusively against x0 ± r.
        // For example, with x0 = 10 and r = 2, x = 12 passes and x = 12.1 fails.
        if ((x < (x0 - r)) || (x > (x0 + r))) 
            return false;
        if ((y < (y0 - r)) || (y > (y0 + r)))
            return false;
        return true;
    }
//**************************************************************************    
}
