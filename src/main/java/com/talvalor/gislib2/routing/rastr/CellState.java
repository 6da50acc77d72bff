/*
 * Holds one node of a grid path search: a cell, the cell it was reached from, the cost so far and
 * an estimate of the remaining cost. Their sum ranks nodes for expansion. All fields are mutable
 * and nothing is validated.
 */
package com.talvalor.gislib2.routing.rastr;

import java.awt.Point;

public class CellState {

	private Point cellID = null;
	/**
	 * A null parent marks the start cell, and walking back through parents stops there.
	 */
	private Point parentCellID = null;
	private int costFromStart = 0;
	private int costToDest = 0;
	public CellState() {
		this.cellID = null;
		this.parentCellID = null;
		this.costFromStart = 0;
		this.costToDest = 0;
	}
	public CellState(Point cellID, Point parentCellID, int costFromStart, int costToDest) {
		this.cellID = cellID;
		this.parentCellID = parentCellID;
		this.costFromStart = costFromStart;
		this.costToDest = costToDest;
	}
	public Point getCellID() {
		return cellID;
	}
	/**
	 * Stores the given reference, so later changes to that Point show here. The int overload
	 * builds a new Point instead.
	 */
	public void setCellID(Point cellID) {
		this.cellID = cellID;
	}
	public void setCellID(int x, int y) {
		this.cellID = new Point(x, y);
	}
	public Point getParentCellID() {
		return parentCellID;
	}
	public void setParentCellID(Point parentCellID) {
		this.parentCellID = parentCellID;
	}
	public void setParentCellID(int x, int y) {
		this.parentCellID = new Point(x, y);
	}
	public int getCostFromStart() {
		return costFromStart;
	}
	public void setCostFromStart(int cost) {
		this.costFromStart = cost;
	}
	public int getCostToDest() {
		return this.costToDest;
	}
	public void setCostToDest(int cost) {
		this.costToDest = cost;
	}
	/**
	 * For example, costFromStart 25 and costToDest 30 give 55.
	 */
	public int getSumCost() {
		return this.costFromStart + this.costToDest; 
	}
	@Override
	public String toString() {
		// Null cell ids are left out, while both costs are always printed.
		String str = "";
		if (this.cellID != null) {
			str = str + "cellID=" + this.cellID + "; ";
		}
		if (this.parentCellID != null) {
			str = str + "parentCellID=" + this.parentCellID + "; ";
		}
		str = str + "costFromStart=" + this.costFromStart + "; costToDest=" + this.costToDest;
		return str;
	}
}
