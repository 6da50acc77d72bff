package com.talvalor.gislib2.routing.rastr;

import com.talvalor.gislib2.utils.GisUtils;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Vector;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.ViewType;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.geometry.DirectPosition2D;
import org.geotools.map.MapLayer;

public class RastrAStarImpl {

	private MapLayer raster = null;
	private double minCellValue = 0.0;
	private int lineWeight = 10;
	private int diagonalWeight = 15;

	private Vector<CellState> opennedList = new Vector<CellState>(); 
	private Vector<CellState> closedList = new Vector<CellState>();

	// Grid derivatives...
	private AbstractGridCoverage2DReader reader = null;
	private GridCoverage2D coverage = null;
	private double noDataValue = Double.NaN;

	// A* specific variables...
	private Point endPoint = null;
	private CellState destinationCell = null;

	/**
	 * Only grid raster layers are accepted; anything else, null included,
	 * fails here before any reading.
	 */
	public RastrAStarImpl(MapLayer raster) throws Exception {
		int ltype = GisUtils.getMapLayerType(raster);
		if (ltype != GisUtils.LTYPE_RASTER_GRID) {
			// this is not a raster layer
			throw new IllegalArgumentException("Raster layer is not correct, has wrong type or null!");
		}
		this.raster = raster;
		reader = GisUtils.getGridCoverageReader(raster);
		// Costs are compared against geophysical values, so noData and minCellValue are in the
		// raster's real units.
		coverage = reader.read(null).view(ViewType.GEOPHYSICS);
		noDataValue = GisUtils.getNoDataValue(raster);
	}

	/**
	 * Returns null for noData cells, cells below minCellValue, or any cell whose value cannot be
	 * read (off-grid cells included), so callers treat null as impassable.
	 */
	private CellState setupCellState(int x, int y, CellState parentCell) {
		try {
			// First of all do the point aproppriate in the terms of cell value...
			double v = coverage.evaluate(new GridCoordinates2D(x, y), (double [])null)[0];
			// A NaN noData value never compares equal, so NaN cells only drop out if they fail the
			// minimum test.
			if (v == this.noDataValue || v < this.minCellValue) {
				return null; // value for the current point is not allowable!!
			}
			CellState curCellState = new CellState();
			curCellState.setCellID(new Point(x, y));
			// --------------------------------------------
			if (parentCell != null) {
				Point parentCellID = parentCell.getCellID();
				curCellState.setParentCellID(new Point(parentCellID));
				// Straight steps cost lineWeight (10), diagonal steps diagonalWeight (15), roughly
				// 10 times 1 and 10 times the square root of 2.
				int delta = this.lineWeight;
				if (x != parentCellID.x && y != parentCellID.y) {
					delta = this.diagonalWeight; // that means that we changed the tile by both X & Y!
				}
				curCellState.setCostFromStart(parentCell.getCostFromStart() + delta);
			} else {
				curCellState.setParentCellID(null);
				curCellState.setCostFromStart(0);
			}
			// --------------------------------------------
			curCellState.setCostToDest((Math.abs(this.endPoint.x - x) + Math.abs(this.endPoint.y - y)) * this.lineWeight);
			return curCellState;
		}
		catch(Exception ex) {
			// whatever happened with the value retrieving will lead to incorrect value of the CellState...
			return null;
		}
	}

	/**
	 * Linear scan by coordinates, so each lookup costs O(list size).
	 */
	private int getCellIndexInList(Point cellID, Vector<CellState> list) {
		if (cellID == null || list == null) return -1;
		for(int i=0; i<list.size(); i++) {
			CellState cellState = list.get(i);
			Point cid = cellState.getCellID();
			if (cellID.x == cid.x && cellID.y == cid.y) return i;
		}
		return -1;
	}

	/**
	 * Expands one cell; returns true when the search should stop (open list empty or destination
	 * picked next).
	 */
	private boolean doSearchStep() {
		// the search always continues from the cell of the openned list with the lowest sum cost
		int startCellIndex = 0;
		for(int i=1; i<opennedList.size(); i++) {
			if (opennedList.get(i).getSumCost() < opennedList.get(startCellIndex).getSumCost()) startCellIndex = i;
		}
		if (startCellIndex >= opennedList.size()) return true;
		CellState startCell = opennedList.get(startCellIndex);
		if(startCell.getCostToDest() <= 0) {
			// we have found the destination CellState!!!
			// we retreat this cell from the openned list...
			opennedList.remove(startCellIndex);  
			if (this.destinationCell == null) {
				this.destinationCell = startCell;
			}
			else if (this.destinationCell.getSumCost() > startCell.getSumCost()) {
				this.destinationCell = startCell;
			}
			return true;
		}
		for(int i=-1; i<=1; i++) {
			for(int j=-1; j<=1; j++) {
				if(i== 0 && j== 0) continue;
				Point startptID = startCell.getCellID();
				Point curptID = new Point(startptID.x + i, startptID.y + j);
				// A closed cell is reopened when a cheaper path to it turns up.
				int index = getCellIndexInList(curptID, this.closedList);
				CellState curCellState = setupCellState(curptID.x, curptID.y, startCell);
				if(curCellState == null) continue;
				if (index >= 0) {
					if (this.closedList.get(index).getSumCost() <= curCellState.getSumCost()) continue;
					this.closedList.remove(index);
				}
				// ----------------------------------------------------------------
				index = getCellIndexInList(curptID, this.opennedList);
				if (index < 0) {
					// OK, this is a point, that is still not checked...
					this.opennedList.addElement(curCellState);
				}
				else if(this.opennedList.get(index).getSumCost() > curCellState.getSumCost()) {
					// Better way is found to arrive to this cell...
					this.opennedList.set(index, curCellState);
				}
			}
		}
		// ----------------------------------------------------------------
		// And finally retreat the currentStartCell from openned list and place to the closed one...
		this.closedList.addElement(startCell);
		opennedList.remove(startCellIndex);
		// Any destination entry that reached the open list is taken out here so it is never
		// expanded; only the cheapest seen is kept.
		for(int i=0; i<opennedList.size(); i++) {
			CellState cs = opennedList.get(i);
			if(cs.getCostToDest() <= 0) {
				// we have found the destination CellState!!!
				// we retreat this cell from the openned list...
				opennedList.remove(i);  
				if (this.destinationCell == null) {
					this.destinationCell = cs;
				}
				else if (this.destinationCell.getSumCost() > cs.getSumCost()) {
					this.destinationCell = cs;
				}
			}
		}
		// The loop in calculateRoute keeps going until the open list empties, not when a
		// destination is first recorded.
		return false;
	}

	public MapLayer getRaster() {
		return this.raster;
	}

	public double getMinCellValue() {
		return this.minCellValue;
	}

	public void setMinCellValue(double cv) {
		this.minCellValue = cv;
	}

	/**
	 * Both points are grid cells; the route runs from destination back to start. Returns null for
	 * equal points, an impassable start or no route found.
	 */
	public Vector<Point> calculateRoute(Point start, Point end) {
		// Here the 'start' and 'end' means the cells of the raster grid
		// !!!Returns the route, that is represented by the cells of the raster grid!!!
		this.endPoint = end;
		// initial back data checkup...
		opennedList.removeAllElements();
		closedList.removeAllElements();
		this.destinationCell = null;
		if(start.x == end.x && start.y == end.y) {
			// 'start' and 'end' points coincide so we suppose, that no route is needed
			return null;
		}
		CellState startCellState = setupCellState(start.x, start.y, null);
		if(startCellState == null) {
			// the search is impossible here, because the source point is not lying at the allowable area!!!
			return null;
		}

		// Place the starting point in openned list...
		this.opennedList.addElement(startCellState);

		boolean finished = false;
		while(!finished && opennedList.size() > 0) {
			finished = doSearchStep();
		}

		if (this.destinationCell == null) {
			return null;
		}

		Vector<Point> route = new Vector<Point>();
		route.addElement(new Point(destinationCell.getCellID()));
		Point parentCellID = this.destinationCell.getParentCellID();

		// From this point we will go in the reversed order of the closedList...
		for(int i=closedList.size()-1; i>=0; i--) {
			CellState cs = closedList.get(i);
			if(cs.getCellID().x == parentCellID.x && cs.getCellID().y == parentCellID.y) {
				// Retreat from route here...
				parentCellID = cs.getParentCellID();
				route.addElement(new Point(cs.getCellID()));
				if (parentCellID == null) {
					// this point is the start point...
					break;
				}
			}
		}
		if (route.size() <= 0) {
			return null;
		}
		return route;
	}

	/**
	 * Keeps only the corner points: consecutive points on one horizontal, vertical or 45-degree
	 * line collapse to their ends. A route of (0,0),(1,1),(2,2),(3,2) becomes (0,0),(2,2),(3,2).
	 */
	public Vector<Point> reduceRoute(Vector<Point> route) {
		// This function actually reduces the amount of vertexes that are needed to decribe the route and by far it is not optimal
		// Notice, that here we are passing into this function the huge route, calculated by the A* algorithm and
		// looking that if we can simplify the situation by the following way:
		// instead of the big amount of points, that describes the route we can use only start & end points if they lie on the same
		// horizontal, vertical or diagonal lines
		if (route == null || route.size() <= 0) return null;
		Vector<Point> newRoute = new Vector<Point>();
		Point startpt = route.get(0); // start point
		Point endpt = null;
		newRoute.addElement(startpt);
		for(int i=1; i<route.size(); i++) {
			Point pt = route.get(i);
			// d is zero when the x and y offsets are equal, i.e. the point is on a diagonal
			// through startpt.
			int d = Math.abs(startpt.x - pt.x) - Math.abs(startpt.y - pt.y);
			if(startpt.x == pt.x || startpt.y == pt.y  || d == 0) {
				// the pt lies on the horisontal or vertical or diagonal line (if it's diagonal, d==0) with the startpt
				if (endpt == null) {
					endpt = pt;
				}
				else {
                                        int d2 = Math.abs(endpt.x - pt.x) - Math.abs(endpt.y - pt.y);
					if ((startpt.x == pt.x && endpt.x == pt.x) || (startpt.y == pt.y && endpt.y == pt.y) || (d == 0 && d2 == 0)) {
						// Start- and endpoints lie on the same vertical, horizontal or diagonal line, e.g. they give correct output...
						endpt = pt;
					}
					else {
						// Start- and endpoints output is not correct, because they are not lying in the same direction with pt!
						newRoute.addElement(endpt);
						startpt = endpt;
						endpt = pt;
					}
				}
			}
			else {
				// the pt is not on the horisontal or vertical or diagonal line with the startpt; the endpoint is kept as a vertex
				// and a new segment starts from it
				newRoute.addElement(endpt);
				startpt = endpt;
				endpt = pt;
			}
		}
		if (endpt != null) {
			newRoute.addElement(endpt);
		}
		if (newRoute.size() <= 0) return null;
		return newRoute;
	}

	/**
	 * Maps world coordinates in the layer's CRS to a (column,row) cell; returns null if the
	 * transform fails.
	 */
	public Point getCellByCoords(double x, double y) {
		try {
			DirectPosition2D dpos = new DirectPosition2D(raster.getFeatureSource().getSchema().getCoordinateReferenceSystem(), x, y);
			GridCoordinates2D gridCoord = this.coverage.getGridGeometry().worldToGrid(dpos);
			int col = gridCoord.getCoordinateValue(0);
			int row = gridCoord.getCoordinateValue(1);
			return new Point(col, row);
		}
		catch(Exception ex) {
			System.err.println("RastrAStarImpl.getCellByCoords - " + ex.toString());
		}
		return null;
	}

	/**
	 * Inverse of getCellByCoords; returns null on failure.
	 */
	public Point2D getCoordsByCell(Point pt) {
		try {
			GridCoordinates2D gcoord = new GridCoordinates2D(pt);
			DirectPosition2D dpos = (DirectPosition2D) this.coverage.getGridGeometry().gridToWorld(gcoord);
			return dpos.toPoint2D();
		}
		catch(Exception ex) {
			System.err.println("RastrAStarImpl.getCoordsByCell - " + ex.toString());
		}
		return null;
	}
}
