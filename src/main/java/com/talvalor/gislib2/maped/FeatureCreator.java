package com.talvalor.gislib2.maped;

import com.talvalor.gislib2.MapController;
import com.talvalor.gislib2.maped.undo.AddFeatureEdit;
import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.type.GeometryTypeImpl;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * Allows to create simple feature by clicks on the map view.
 */
public class FeatureCreator {

	/**
	 * Shared by all instances. Markers have an outer diameter of 2*r and a fill inset by 1 px; r =
	 * 2 gives a 4 px ring around a 2 px fill.
	 */
	public static int pointRadius = 2;

	// parent edit object
	private MapController mapController = null;

	// feature creation flag
	private boolean geometryReady = false;

	// current geometry along active layer
	private Vector<java.awt.Point> vecPoints = new Vector<java.awt.Point>();

	// last edited layer ID
	private String lastEditedLid = null;

	/**
	 * Create FeatureCreator with reference to parent MapController
	 *
	 * @param mapController
	 */
	public FeatureCreator(MapController mapController) {
		this.mapController = mapController;
	}

	/**
	 * Determine current active layer type
	 * @return  layer type
	 */
	private int getMapLayerType() {
		// Without a controller there is no layer type.
		if (mapController == null) return GisUtils.LTYPE_UNKNOWN;

		String lid = mapController.getActiveLayerName();
		MapLayer mapLayer = mapController.getMapData().getMapLayerByID(lid);
		return GisUtils.getMapLayerType(mapLayer);
	}

	private void renderPoint(Graphics2D ig, java.awt.Point pt) {
		ig.setColor(Color.RED);
		ig.drawOval(pt.x - pointRadius, pt.y - pointRadius, 2 * pointRadius, 2 * pointRadius);

		ig.setColor(Color.YELLOW);
		ig.fillOval(pt.x - pointRadius + 1, pt.y - pointRadius + 1, 2 * pointRadius - 2, 2 * pointRadius - 2);
	}

	private void renderLine(Graphics2D ig, Vector<java.awt.Point> pts, java.awt.Point curpt) {
		java.awt.Point pt0, pt1;

		ig.setColor(Color.RED);
		ig.setStroke(new BasicStroke(2));
		// Draws each segment and the marker at its start. The last vertex is marked after the loop
		// so that it sits above the cursor line.
		for (int i = 0; i < pts.size(); i++) {
			if (i > 0) {
				pt0 = pts.get(i - 1);
				pt1 = pts.get(i);
				ig.drawLine(pt0.x, pt0.y, pt1.x, pt1.y);

				ig.drawOval(pt0.x - pointRadius, pt0.y - pointRadius, 2 * pointRadius, 2 * pointRadius);
				ig.fillOval(pt0.x - pointRadius + 1, pt0.y - pointRadius + 1, 2 * pointRadius - 2, 2 * pointRadius - 2);
			}
		}

		// Requires at least one collected point.
		java.awt.Point lastpt = vecPoints.get(vecPoints.size() - 1);
		if (curpt != null) {
			// draw line from last point to current mouse position
			ig.drawLine(lastpt.x, lastpt.y, curpt.x, curpt.y);
		}

		ig.drawOval(lastpt.x - pointRadius, lastpt.y - pointRadius, 2 * pointRadius, 2 * pointRadius);
		ig.fillOval(lastpt.x - pointRadius + 1, lastpt.y - pointRadius + 1, 2 * pointRadius - 2, 2 * pointRadius - 2);
	}

	private void renderPolygon(Graphics2D ig, Vector<java.awt.Point> pts, java.awt.Point curpt) {
		// The cursor position becomes an extra, last vertex. drawPolygon closes the shape back to
		// the first point.
		int nPoints = vecPoints.size();
		if (curpt != null) {
			nPoints++;
		}

		int xPoints[] = new int[nPoints];
		int yPoints[] = new int[nPoints];

		java.awt.Point pt;
		for (int i = 0; i < pts.size(); i++) {
			pt = vecPoints.get(i);
			xPoints[i] = pt.x;
			yPoints[i] = pt.y;
		}

		if (curpt != null) {
			xPoints[nPoints-1] = curpt.x;
			yPoints[nPoints-1] = curpt.y;
		}

		ig.setColor(Color.YELLOW);
		ig.fillPolygon(xPoints, yPoints, nPoints);

		ig.setColor(Color.RED);
		ig.setStroke(new BasicStroke(2));
		ig.drawPolygon(xPoints, yPoints, nPoints);
	}

	/*
		Build simple feature geometry from the collected points.
		Geometry type returned will match geometry type of the active layer.

		Return: geometry objects being inserted into the Map Layer Feature Source
	*/
	private SimpleFeature buildSimpleFeature() throws Exception {

		// Returns null if there are no points, the shape is not marked ready, the layer type is
		// not a vector type, or the schema's geometry binding matches neither the single nor the multi
		// type.
		if (vecPoints != null && vecPoints.size() > 0) {

			// geometry still not ready
			if (!isGeometryReady()) return null;

			// get active layer, feature type and geometry type
			String lid = mapController.getActiveLayerName();
			MapLayer mapLayer = mapController.getMapData().getMapLayerByID(lid);
			SimpleFeatureType featureType = (SimpleFeatureType)mapLayer.getFeatureSource().getSchema();
			SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(featureType);

			Geometry geom = null;
			Class geomType = featureType.getGeometryDescriptor().getType().getBinding();
			// The factories below stamp this EPSG code as the SRID on the new geometry.
			int srid = GisUtils.getCrsEpsgCode(featureType.getCoordinateReferenceSystem());
			int layerType = getMapLayerType();
			switch(layerType) {
				case GisUtils.LTYPE_POINTS:
					geom = buildPointGeometry(geomType, srid, vecPoints.get(0));
					break;

				case GisUtils.LTYPE_LINES:
					geom = buildLineGeometry(geomType, srid, vecPoints);
					break;

				case GisUtils.LTYPE_POLYGONS:
					geom = buildPolygonGeometry(geomType, srid, vecPoints);
					break;
			}

			if (geom == null) return null;

			// setup feature attributes
			// store the geometry and default values for all other attributes
			int attrsCount = featureType.getAttributeCount();
			// Values are added by position, so the geometry fills the geometry attribute's slot
			// and every non-geometry attribute gets its schema default.
			for (int i = 0; i < attrsCount; i++) {
				if (!(featureType.getAttributeDescriptors().get(i).getType() instanceof GeometryTypeImpl)) {
					featureBuilder.add(featureType.getAttributeDescriptors().get(i).getDefaultValue());
				} else {
					featureBuilder.add(geom);
				}
			}

			// build new simple feature
			SimpleFeature newsf = featureBuilder.buildFeature(null);
			newsf.setDefaultGeometry(geom);
			return newsf;

		} else {
			// Simple feature cannot be created due to geometry was not
			// initialized properly
		}
		return null;
	}

	/**
	 * Only the first collected point is used. A binding such as plain Geometry yields null.
	 */
	private Geometry buildPointGeometry(Class geomType, int srid, java.awt.Point screenpt) {
		Point2D mappt = this.mapController.getCoordTransformer().screenToMap_Point(screenpt.x, screenpt.y);

		Geometry geom = null;
		GeometryFactory gf = new GeometryFactory(new PrecisionModel(), srid);

		if (com.vividsolutions.jts.geom.Point.class.isAssignableFrom(geomType)) {
			Coordinate coord = new Coordinate(mappt.getX(), mappt.getY());
			geom = gf.createPoint(coord);
		}
		else if (MultiPoint.class.isAssignableFrom(geomType)) {
			Coordinate coords[] = new Coordinate[1];
			coords[0] = new Coordinate(mappt.getX(), mappt.getY());
			geom = gf.createMultiPoint(coords);
		}

		return geom;
	}

	private Geometry buildLineGeometry(Class geomType, int srid, Vector<java.awt.Point> screenpts) {
		Point2D pt;

		Coordinate coordinates[] = new Coordinate[screenpts.size()];
		for (int i = 0; i < screenpts.size(); i++) {
			pt = mapController.getCoordTransformer().screenToMap_Point(screenpts.get(i));
			coordinates[i] = new Coordinate(pt.getX(), pt.getY());
		}

		Geometry geom = null;
		GeometryFactory gf = new GeometryFactory(new PrecisionModel(), srid);

		if (LineString.class.isAssignableFrom(geomType)) {
			geom = gf.createLineString(coordinates);
		}
		else if (MultiLineString.class.isAssignableFrom(geomType)) {
			LineString strings[] = new LineString[1];
			strings[0] = gf.createLineString(coordinates);
			geom = gf.createMultiLineString(strings);
		}
		return geom;
	}

	private Geometry buildPolygonGeometry(Class geomType, int srid, Vector<java.awt.Point> screenpts) {
		int sz = screenpts.size();
		java.awt.Point first = screenpts.get(0);
		java.awt.Point last = screenpts.get(screenpts.size()-1);
		// Closes the ring in screen pixels: if the last click differs from the first, the first is
		// appended. Three clicks give 4 coordinates.
		if (first.x != last.x || first.y != last.y) {
			sz++;
		}
		Coordinate coordinates[] = new Coordinate[sz];

		Point2D pt;
		for (int i = 0; i < screenpts.size(); i++) {
			pt = mapController.getCoordTransformer().screenToMap_Point(screenpts.get(i));
			coordinates[i] = new Coordinate(pt.getX(), pt.getY());
		}

		if (screenpts.size() != sz) {
			pt = mapController.getCoordTransformer().screenToMap_Point(first);
			coordinates[sz-1] = new Coordinate(pt.getX(), pt.getY());
		}

		Geometry geom = null;
		GeometryFactory gf = new GeometryFactory(new PrecisionModel(), srid);

		// JTS rejects a ring that is not closed or has fewer than 4 coordinates. That exception
		// propagates to createFeatureAndAddToLayer.
		LinearRing shell = gf.createLinearRing(coordinates);

		if (Polygon.class.isAssignableFrom(geomType)) {
			geom = gf.createPolygon(shell, null);
		}
		else if (MultiPolygon.class.isAssignableFrom(geomType)) {
			Polygon polygons[] = new Polygon[1];
			polygons[0] = gf.createPolygon(shell, null);
			geom = gf.createMultiPolygon(polygons);
		}
		return geom;
	}

	/**
	 * Returns status of the created geometry (incomplete/ready)
	 *
	 * @return  true if geometry fully prepared and ready to be added to the active Map layer;
	 *          false otherwise
	 */
	public boolean isGeometryReady() {
		return geometryReady;
	}

	/**
	 * Set geometry status flag
	 *
	 * @param geometryReady
	 */
	public void setGeometryReady(boolean geometryReady) {
		// The flag is accepted only with enough points: at least 2 for lines and at least 3 for
		// polygons. Other types accept it at any count.
		this.geometryReady = geometryReady;

		if (geometryReady) {
			// check is there enough points already collected
			int layerType = getMapLayerType();

			// line geometry must contain atleast 2 points
			if (layerType == GisUtils.LTYPE_LINES) {
				if (vecPoints == null || vecPoints.size() <= 1) {
					this.geometryReady = false;
				}
			} else

			// polygon geometry must contain atleast 3 points
			if (layerType == GisUtils.LTYPE_POLYGONS) {
				if (vecPoints == null || vecPoints.size() <= 2) {
					this.geometryReady = false;
				}
			}
		}
	}

	/**
	 * Return ID of the last edited layer
	 *
	 * @return
	 */
	public String getLastEditedLid() {
		return lastEditedLid;
	}

	/**
	 * Add point to the feature geometry collected previously.
	 * Value of the active layer type used to define how to collect
	 * feature geometry.
	 *
	 * If geometry flag set to true then no points added. You need to
	 * reset geometry flag to false first using setGeometryReady whenever
	 * want to start over.
	 *
	 * @param x
	 * @param y
	 */
	public void addPointToGeometry(int x, int y) {
		// Negative values are the "no cursor" marker, so they are never stored.
		if (x < 0 || y < 0) return;
		// Once ready, clicks are ignored until setGeometryReady(false) or reset().
		if (isGeometryReady()) return;

		vecPoints.addElement(new java.awt.Point(x, y));

		// check geometry status immediately on some conditions
		int layerType = getMapLayerType();
		// A point layer finishes on the first click.
		if (layerType == GisUtils.LTYPE_POINTS) {
			// set geometry ready status on for any point
			setGeometryReady(true);
		}
	}

	/**
	 * Render current state of the feature geometry being created.
	 * Render all previous points as well as current line/polygon shape.
	 * Point brushed as a circle with border. Line brushed using 2px width
	 * stroke and polygon using border and interior fill. Always last point
	 * will render to the curPoint from the last point render procedure.
	 *
	 * curPoint will be ignored if geometryReady flag setup using setGeometryReady method.
	 *
	 * @param w picture width
	 * @param h picture height
	 * @param curx current mouse x position (-1 if none)
	 * @param cury current mouse y position (-1 if none)
	 * @return buffered image of specified size with a rendered current geometry
	 *         state (if any) or null if nothing to render
	 */
	public BufferedImage renderFeatureGeometry(int w, int h, final int curx, final int cury) {
		if (vecPoints == null || vecPoints.size() <= 0) return null;

		int curx2 = curx;
		int cury2 = cury;

		// if geometry already finalized then enforce current mouse position
		// in curPoint to null (even if it prepared before)
		if (geometryReady) {
			curx2 = -1;
			cury2 = -1;
		}

		// The transparent ARGB background lets the sketch be overlaid on the map.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = (Graphics2D) img.getGraphics();
		java.awt.Point pt0, curpt;

		int layerType = getMapLayerType();
		switch(layerType) {
			case GisUtils.LTYPE_POINTS:
				// point geometry, draw just a point upon first point collected
				if (vecPoints.size() > 0) {
					pt0 = vecPoints.get(0);
					renderPoint(ig, pt0);
				}
				break;

			case GisUtils.LTYPE_LINES:
				curpt = null;
				// -1 in either coordinate means no cursor, so no rubber-band segment is drawn.
				if (curx2 > -1 && cury2 > -1) {
					curpt = new java.awt.Point(curx, cury);
				}
				if (vecPoints.size() > 0) {
					renderLine(ig, vecPoints, curpt);
				}
				break;

			case GisUtils.LTYPE_POLYGONS:
				curpt = null;
				if (curx2 > -1 && cury2 > -1) {
					curpt = new java.awt.Point(curx, cury);
				}
				if (vecPoints.size() > 0) {
					renderPolygon(ig, vecPoints, curpt);
				}
				break;
		}

		ig.dispose();
		// With no layer type nothing is drawn, so null is returned. Raster types return an empty
		// transparent image.
		if (layerType == GisUtils.LTYPE_UNKNOWN) {
			img = null;
		}
		return img;
	}

	/**
	 * Add collected geometry representing by series of points, lines or polygon
	 * to the active Map Layer
	 *
	 * @return IDs of the added features, or null on failure
	 */
	public Vector<String> createFeatureAndAddToLayer() {
		Vector<String> fids = null;
		try {
			// build simple feature for the geometry being created
			String lid = mapController.getActiveLayerName();
			MapLayer mapLayer = mapController.getMapData().getMapLayerByID(lid);
			SimpleFeature simpleFeature = buildSimpleFeature();

			Vector<SimpleFeature> vecf = new Vector<SimpleFeature>();
			vecf.addElement(simpleFeature);

			// The layer ID and the undo record are kept only after the features are added. Any
			// exception skips both and is reported as a null result.
			fids = LayerEditorUtils.addFeatures(mapLayer, vecf);

			// remember Layer ID being edited
			this.lastEditedLid = lid;

			// add history record
			AddFeatureEdit uedit = new AddFeatureEdit(mapController, lid, fids, vecf);
			// The edit keeps the layer ID, feature IDs and features so that the addition can be
			// undone later.
			mapController.getMapData().postUndoableEdit(uedit);

			return fids;
		} catch (Exception ex) {
			System.err.println("FeatureCreator.createFeatureAndAddToLayer - " + ex.toString());
			return null;
		}
	}

	/**
	 * Clears the collected points and the ready flag, and also forgets the last edited layer.
	 */
	public void reset() {
		vecPoints.clear();
		geometryReady = false;
		lastEditedLid = null;
	}
}
