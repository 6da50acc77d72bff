package com.talvalor.gislib2.routing.rastr;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Vector;

import org.geotools.map.MapLayer;

/**
 * Wraps RastrAStarImpl to route between world-coordinate points and return world-coordinate
 * vertexes.
 */
public class RastrRouteBuilder {

	private RastrAStarImpl rastrAstarImpl = null;
	
	public RastrRouteBuilder(MapLayer mapLayer) throws Exception {
		this.rastrAstarImpl = new RastrAStarImpl(mapLayer);
	}
	// -----------------------------------------------------------------------------------------
	private Vector<Point2D> calcRouteInWorldCoords(Point start, Point end) {
		// A failed cell lookup gives a null point here: there is no route then.
		if (start == null || end == null) return null;
		Vector<Point> longRoute = this.rastrAstarImpl.calculateRoute(start, end);
		Vector<Point> reducedRoute = this.rastrAstarImpl.reduceRoute(longRoute);
		Vector<Point2D> route = null;
	
		if (reducedRoute != null) {
			route = new Vector<Point2D>();
			// Cells that cannot be converted back are dropped, so the result may have fewer
			// vertexes than the reduced route.
			for(Point pt : reducedRoute) {
				Point2D ptx = this.rastrAstarImpl.getCoordsByCell(pt);
				if (ptx != null) {
					route.addElement(ptx);
				}
			}
			if (route.size() <= 0) route = null;
		}
		return route;
	}
	// Public interface stuff...
	public void setMinCellValue(double minv) {
		this.rastrAstarImpl.setMinCellValue(minv);
	}

	/**
	 * The result runs from destination to source: calculateRoute returns cells in reverse order.
	 */
	public Vector<Point2D> calcRouteVertexes(Point2D source, Point2D destination) {
		// Returns vector of vertexes, where the route could be passed from 'source' to the 'destination' point...
		// Returned vector is null, if  not route is available!!!
		if (source == null || destination == null) return null;
		Point start = this.rastrAstarImpl.getCellByCoords(source.getX(), source.getY());
		Point end = this.rastrAstarImpl.getCellByCoords(destination.getX(), destination.getY());
		Vector<Point2D> vec = calcRouteInWorldCoords(start, end);
		if (vec != null) {
			// The end vertexes are replaced by the exact input points, since cell centres differ
			// from them; a single-vertex route ends up holding only the destination.
			vec.set(vec.size()-1, source);
			vec.set(0, destination);
		}
		return vec;
	}

	/**
	 * Each destination gets its own full A* search from the same source cell.
	 */
	public Vector<Vector<Point2D>> calcRouteVertexes(Point2D source, Vector<Point2D> destination) {
		// Returns vector of vertexes, where the route could be passed from 'source' to the every point from 'destination' vector
		// Returned vector of vectors is null, if not routes are available!!!
		// Destinations without a route are skipped, so the returned vector may be shorter than 'destination'.
		if (source == null) return null;
		if (destination == null || destination.size() <= 0) return null;
		Vector<Vector<Point2D>> routes = new Vector<Vector<Point2D>>();
	
		Point start = this.rastrAstarImpl.getCellByCoords(source.getX(), source.getY());
		for(int i=0; i<destination.size(); i++) {
			Point2D dpt = destination.get(i);
			Point end = this.rastrAstarImpl.getCellByCoords(dpt.getX(), dpt.getY());
			Vector<Point2D> vec = calcRouteInWorldCoords(start, end);
			if (vec != null) {
				vec.set(vec.size()-1, source);
				vec.set(0, dpt);
				routes.addElement(vec);
			}
		}
		if (routes.size() <= 0) {
			// there are no routes between source point and any point from 'destination' vector of points...
			return null;
		}
		return routes;
	}

	/**
	 * Runs one search for every source-destination pair, so work grows with the product of both
	 * sizes.
	 */
	public Vector<Vector<Point2D>> calcRouteVertexes(Vector<Point2D> source, Vector<Point2D> destination) {
		// Returns vector of vertexes, where the route could be passed from every point of 'source' vector to the every point from 'destination' vector
		// Returned vector of vectors is null, if not routes are available!!!
		// Pairs without a route are skipped.
		if (source == null || source.size() <= 0) return null;
		if (destination == null || destination.size() <= 0) return null;
		Vector<Vector<Point2D>> routes = new Vector<Vector<Point2D>>();
		for(int i=0; i<source.size(); i++) {
			Point2D ptx1 = source.get(i);
			Point start = this.rastrAstarImpl.getCellByCoords(ptx1.getX(), ptx1.getY());
			for(int j=0; j<destination.size(); j++) {
                                Point2D ptx2 = destination.get(j);
				Point end = this.rastrAstarImpl.getCellByCoords(ptx2.getX(), ptx2.getY());
				Vector<Point2D> vec = calcRouteInWorldCoords(start, end);
				if (vec != null) {
					// Copies are stored at the ends so later changes to the caller's points do not
					// alter the routes.
					vec.set(vec.size()-1, new Point2D.Double(ptx1.getX(), ptx1.getY()));
					vec.set(0, new Point2D.Double(ptx2.getX(), ptx2.getY()));
					routes.addElement(vec);
				}
			}
		}
		if (routes.size() <= 0) {
			return null;
		}
		return routes;
	}

}
