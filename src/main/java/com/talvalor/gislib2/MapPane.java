/*
 * Displays a rendered map inside a 6-pixel margin and turns mouse input into map actions that
 * depend on the controller's current map mode: viewing attributes, selecting, zooming, panning,
 * measuring distance, and adding, capturing, vertex-editing or moving vector features. Mouse
 * coordinates are shifted by the margin into "natural" pane coordinates before the controller's
 * coordinate transformer maps them to map units. During a drag, feedback is drawn straight onto
 * the component's graphics, either by composing the rendered map with an overlay in an off-screen
 * buffer or by XOR drawing. Storage work runs on SwingWorker threads. The pane registers as an
 * observer of the controller and repaints when one of the listed map events arrives. Press, drag
 * and release share state through the start and end points, the left-button flag and the selected
 * vertex index, so a drag only acts after a valid left press has set the start point.
 */
package com.talvalor.gislib2;

import com.talvalor.gislib2.maped.FeatureCreator;
import com.talvalor.gislib2.maped.FeaturesCapture;
import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.Utils;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.geotools.map.MapLayer;

/**
 * Observer of the controller; its mouse adapters read and mutate the pane's fields, so all event
 * handling shares one set of drag state.
 */
public class MapPane extends JPanel implements Observer {

  /**
   * Null until a valid controller is set; while null, painting only fills the background and
   * isVectorLayer returns false.
   */
  private MapController                mapController = null;

  /**
   * Background colour for the whole pane and for every off-screen buffer, so the margin around the
   * map always shows it.
   */
  private Color                        fillColor     = new Color(200, 221, 242);

  /**
   * Margin in pixels between the pane edge and the map image; the viewport is the pane size minus
   * twice this value on each axis.
   */
  private int                          indent        = 6;

  /**
   * True while a left-button drag is in progress; a right press leaves it unchanged, which lets
   * right clicks add measuring points while the left button is held.
   */
  private boolean                      isLeftMouseButtonPressed    = false;
  /**
   * Press position in natural coordinates (margin already subtracted); (-1, -1) marks a press
   * outside the map area, and drag and release then do nothing.
   */
  private Point                        startPoint                  = new Point(-1, -1);
  /**
   * Last drag or release position in natural coordinates; (-1, -1) means no segment has been drawn
   * yet, which the measuring drag uses to skip erasing.
   */
  private Point                        endPoint                    = new Point(-1, -1);
  /**
   * Measuring polyline vertices, kept in raw component coordinates (margin included), unlike
   * startPoint and endPoint.
   */
  private Vector<Point>                vecPolyLine     = new Vector<Point>();
  private Color                        selRectColor    = Color.WHITE;
  /**
   * XOR alternation colour for measuring segments; drawing the same segment twice with it restores
   * the pixels underneath.
   */
  private Color                        polyLineColor   = Color.WHITE;
  /**
   * Index of the vertex being dragged in vertex edit mode; -1 means none. Vertex clicks and
   * releases in vertex edit mode depend on this sentinel.
   */
  private int                          selVertexIndex  = -1;
  /**
   * Result of the capture's boundary test at the last mouse move; a value above zero means the
   * cursor is on a boundary and enables a right-press vertex insert.
   */
  private int                          pointOnGeomBoundary = -1; 

  /**
   * No controller and no listeners, so the pane paints only its background until setMapController
   * is called.
   */
  public MapPane() {

  }

  /**
   * Unlike setMapController, this does not check that the controller's map data is valid, and it
   * also adds a resize listener.
   */
  public MapPane(MapController mapController) {
    this.mapController = mapController;
    this.mapController.addObserver(this);
    this.addMouseListener(new MapPaneMouseAdapter());
    this.addMouseMotionListener(new MapPaneMouseMotionAdapter());
    this.addComponentListener(new MapPaneComponentAdapter());
  }

  class MapPaneComponentAdapter extends ComponentAdapter {

    /**
     * Repainting on resize keeps the map in step with the new viewport size that getViewport
     * reports.
     */
    public void componentResized(ComponentEvent ev) {
      repaint();
    }
  }

  class MapPaneMouseAdapter extends MouseAdapter {

    public void mouseClicked(MouseEvent me) {
      // Clicks in the margin are ignored; with a 400-pixel-wide pane only x from 6 to 394 is
      // handled.
      if (me.getPoint().x < indent || me.getPoint().x > getWidth() - indent)
        return;
      if (me.getPoint().y < indent || me.getPoint().y > getHeight() - indent)
        return;
      
      // Note: the coordinate transform works in "natural" coordinates
      // (i.e. top-left corner of viewing pane is O-point)
      double x = me.getPoint().x - indent;
      double y = me.getPoint().y - indent;
      Point2D ptx;
      Point pt1, pt2;
      // Each mode acts only on the button it checks; other buttons fall out of the switch with no
      // effect.
      switch (mapController.getMapMode()) {
      case MapController.MODE_ATTR_VIEWING:
        if (me.getButton() == MouseEvent.BUTTON1) {
          // A click is widened to a 3x3-pixel square, (x-1, y-1) to (x+1, y+1), so it becomes a
          // small map envelope instead of a single point.
          pt1 = new Point((int)x-1, (int)y-1);
          pt2 = new Point((int)x+1, (int)y+1);
          mapController.updateAttrViewArea(mapController.getCoordTransformer().screenToMap_PointRect(pt1, pt2));
        }
        break;
      case MapController.MODE_SELECTING:
        if (me.getButton() == MouseEvent.BUTTON1) {
          pt1 = new Point((int)x-1, (int)y-1);
          pt2 = new Point((int)x+1, (int)y+1);
          // The Ctrl click passes false as the second selectFeatures argument; a plain click
          // passes true, the same flag as the rectangle selection on release.
          if (me.isControlDown()) {
            // custom selection (when selecting multiple features by clicking with mouse, holding Ctrl key)
            mapController.selectFeatures(mapController.getCoordTransformer().screenToMap_PointRect(pt1, pt2), false);
          }
          else {
            // commonly, when clicking 
            mapController.selectFeatures(mapController.getCoordTransformer().screenToMap_PointRect(pt1, pt2), true);
          }
        }
        break;

      case MapController.MODE_MAP_ZOOMING:
        if (me.getButton() == MouseEvent.BUTTON1) {
          // Note: the coordinate transform works in "natural" coordinates
          // (i.e. top-left corner of viewing pane is O-point)
          ptx = mapController.getCoordTransformer().screenToMap_Point(x, y);
          // A plain click zooms in around the clicked map point; a dragged rectangle is handled on
          // release instead.
          mapController.zoomMapIn(ptx.getX(), ptx.getY());
        }
        break;

      case MapController.MODE_MAP_ZOOMING_OUT:
        if (me.getButton() == MouseEvent.BUTTON1) {
          // Note: the coordinate transform works in "natural" coordinates
          // (i.e. top-left corner of viewing pane is O-point)
          ptx = mapController.getCoordTransformer().screenToMap_Point(x, y);
          mapController.zoomMapOut(ptx.getX(), ptx.getY());
        }
        break;

      case MapController.MODE_DIST_MEASURING:
        // Only right clicks made while the left button is still held extend the polyline; the raw
        // point is stored so it matches the other polyline entries.
        if (me.getButton() == MouseEvent.BUTTON3) {
        	if (isLeftMouseButtonPressed) {
        		// add another point to the polyline
        		vecPolyLine.add(me.getPoint());
        	}
        }
        break;
      case MapController.MODE_CAPTURING_FEATURES:
    	  // Only starts a capture on a vector layer and when no vertex drag is pending
    	  // (selVertexIndex == -1).
    	  if (isVectorLayer(mapController.getActiveLayerName()) && me.getButton() == MouseEvent.BUTTON1 && selVertexIndex == -1) {
    		  // Capture uses a 5x5-pixel pick square (±2), wider than the 3x3 square used for
    		  // selection.
    		  pt1 = new Point((int)x-2, (int)y-2);
    		  pt2 = new Point((int)x+2, (int)y+2);
    		  Envelope env = mapController.getCoordTransformer().screenToMap_PointRect(pt1, pt2);
    		  FeaturesCapture fc = mapController.getMapData().getFeaturesCapture();
    		  // destroy previous non-vertex capture instance 
    		  if (fc != null && !fc.isCaptureVertex()) {
    			  // A non-vertex capture is discarded and replaced; an existing vertex capture is
    			  // kept and re-initialised with the new envelope.
    			  fc.clear();
    			  fc = null;
    		  }
    		  // when this is the very first time
    		  if (fc == null) {    			  
    			  // Built with the one-argument constructor, unlike the two-argument form used
    			  // when moving features.
    			  fc = new FeaturesCapture(mapController);
    		  }
    		  // Initialisation runs in the background; the capture is only published to the map
    		  // data once the worker finishes.
    		  setupFeaturesCapture(fc, env, mapController.getActiveLayerName());
    	  }
      default:
        break;
      }
    }

    /**
     * Handles a right press that inserts a vertex while capturing, and records the start of
     * left-button drags for every mode.
     */
    public void mousePressed(MouseEvent me) {
      int mouseButton = me.getButton();
      int x = me.getPoint().x;
      int y = me.getPoint().y;
      
      // Clears the left-button flag before any early return, so a right press in capture mode ends
      // any left drag state.
      if (mouseButton == MouseEvent.BUTTON3 && mapController.getMapMode() == MapController.MODE_CAPTURING_FEATURES) {
      	// in vertex edit mode a right click on a boundary point adds a new vertex
      	isLeftMouseButtonPressed = false;
      	// Nothing is inserted unless the last mouse move found the cursor on a captured geometry's
      	// boundary.
      	if (pointOnGeomBoundary <= 0) return;
        if (!isVectorLayer(mapController.getActiveLayerName())) return;
        FeaturesCapture fc = mapController.getMapData().getFeaturesCapture();
        if (fc == null) return;
      	Point2D ptx = mapController.getCoordTransformer().screenToMap_Point(x - indent, y - indent);
      	// delete hilited vertex first      	
      	fc.renderNewVertex(getGraphics(), null);
      	
      	// The map-unit point is handed to a background write; the removal of the highlight just
      	// above runs first on the event thread.
      	addNewVertex(ptx);
      	return;
      }

      // process here LMC only
      if (!isLeftMouseButtonPressed) {
      	// The flag is only set when currently clear, so a later right press cannot clear a left
      	// drag that is already running.
      	isLeftMouseButtonPressed = (mouseButton == MouseEvent.BUTTON1);
      }
      // Right presses and other buttons end here, leaving the start point from the left press
      // untouched.
      if (!isLeftMouseButtonPressed || mouseButton != MouseEvent.BUTTON1) return;
      
      // A press in the margin marks the start point invalid, so the following drag and release are
      // ignored.
      if (x < indent || x > getWidth() - indent) {
        startPoint.setLocation(-1, -1);
        return;
      }
      if (y < indent || y > getHeight() - indent) {
      	startPoint.setLocation(-1, -1);
        return;
      }
        
      // Note: the coordinate transform works in "natural" coordinates
      // (i.e. top-left corner of viewing pane is O-point)
      startPoint.setLocation(x - indent, y - indent);
      // Resetting the end point tells the measuring drag that no previous segment needs erasing.
      endPoint.setLocation(-1, -1);
      FeaturesCapture fc;
      switch (mapController.getMapMode()) {
      case MapController.MODE_DIST_MEASURING:
      	// A new left press starts a fresh polyline whose first vertex is the raw press point.
      	vecPolyLine.removeAllElements();
      	vecPolyLine.add(me.getPoint()); // will start tracking end point on mouse drag
      	break;
      case MapController.MODE_CAPTURING_FEATURES:
      	if (!isVectorLayer(mapController.getActiveLayerName())) return;
      	fc = mapController.getMapData().getFeaturesCapture();
      	if (fc != null) {
      		Point2D ptx = mapController.getCoordTransformer().screenToMap_Point(startPoint);
      		// Looks for a captured vertex under the press point; the result drives the vertex drag
      		// and the write-back on release.
      		selVertexIndex = fc.findVertexByCoordinate(ptx); 
      		if (selVertexIndex != -1) {
      			// initialize vertex rendering
      			fc.renderVertexMove(getGraphics(), indent, selVertexIndex, null);
      		}
      	}
      	break;
      case MapController.MODE_MOVING_FEATURES:
        if (!isVectorLayer(mapController.getActiveLayerName())) return;
        // Picks features with the same 5x5-pixel square as a capture click, centred on the press
        // point.
        Point pt1 = new Point(startPoint.x - 2, startPoint.y - 2);
        Point pt2 = new Point(startPoint.x + 2, startPoint.y + 2);
        Envelope env = mapController.getCoordTransformer().screenToMap_PointRect(pt1, pt2);
        fc = mapController.getMapData().getFeaturesCapture();
		    // destroy previous vertex capture instance 
		    if (fc != null && fc.isCaptureVertex()) {
			    // A vertex capture is discarded here, the reverse of the capture click, which
			    // discards non-vertex captures.
			    fc.clear();
			    fc = null;
		    }
		    // when this is the very first time
		    if (fc == null) {    			  
			    // false creates a non-vertex capture, the kind the vertex edit click path replaces.
			    fc = new FeaturesCapture(mapController, false);
		    }
        // After the background init, the captured shapes are drawn at offset (indent, indent),
        // their undisplaced position.
        setupFeaturesCaptureAndDrawShapes(fc, env, mapController.getActiveLayerName());
      default:
        break;
      }
    }

    /**
     * Only left releases finish an action; the release point is clamped into the map area before
     * use.
     */
    public void mouseReleased(MouseEvent me) {
      if (me.getButton() != MouseEvent.BUTTON1) {
      	// handle only LMC release
      	return;
      }
      // Cleared first so later drag events stop, even when the press was outside the map.
      isLeftMouseButtonPressed = false;
      // A press in the margin leaves the start point at (-1, -1), so the release does nothing.
      if (startPoint.x < 0 || startPoint.y < 0) return;

      int x = me.getPoint().x;
      int y = me.getPoint().y;
      // Clamping keeps the release inside the map area; with a 400-pixel-wide pane, x = 420
      // becomes 394 and x = 2 becomes 6.
      if (x < indent) {
        x = indent;
      }
      else if (x > getWidth() - indent) {
        x = getWidth() - indent;
      }
      if (y < indent) {
        y = indent;
      }
      else if (y > getHeight() - indent) {
        y = getHeight() - indent;
      }
      
      int mapMode = mapController.getMapMode();
      
      // Feature editing runs before the zero-movement check below, so single clicks still add
      // points and finish vertex drags.
      if (isVectorLayer(mapController.getActiveLayerName())) {
	      // start process adding the new geometry when double click happened
	      if (mapMode == MapController.MODE_ADDING_FEATURES) {
	      	// Adding a feature drops any capture so the new geometry is drawn alone over the map.
	      	FeaturesCapture fcap = mapController.getMapData().getFeaturesCapture();
	      	if (fcap != null) {
	      		fcap.clear();
	      		mapController.getMapData().setFeaturesCapture(null, false);
	      	}
	        FeatureCreator fc = mapController.getMapData().getFeatureCreator();
	        // A release with click count 2 or more only marks the geometry ready; a single release
	        // adds a point, creating the creator on first use.
	        if (me.getClickCount() >= 2 && fc != null) {
	        	fc.setGeometryReady(true);
	        }
	        else {
	        	if (fc == null) {
	    	      fc = new FeatureCreator(mapController);
	        	}
	          // The point is stored in natural coordinates, and the creator is stored in the map
	          // data so mouse moves can draw the rubber band.
	          fc.addPointToGeometry(x - indent, y - indent);
	          renderNewFeature(fc, -1, -1);
		      mapController.getMapData().setFeatureCreator(fc);
	        }
		      // Once marked ready the feature is written in the background; the creator is reset
		      // there only if the write succeeds.
		      if (fc != null && fc.isGeometryReady()) {
		      	addNewFeature();
		      }
	      }
	      
	      if (mapMode == MapController.MODE_CAPTURING_FEATURES) {
	      	FeaturesCapture fc = mapController.getMapData().getFeaturesCapture();
	      	// selVertexIndex is not -1 only when the press hit a captured vertex, so the write
	      	// happens only after a vertex drag.
	      	if (fc != null && selVertexIndex != -1) {
	      		// a vertex drag happened, write shape back to underlying storage 
	      		writeUpdatedFeatures();
	      	}
	      }	
	      else if (mapMode == MapController.MODE_MOVING_FEATURES) {
	      	FeaturesCapture fc = mapController.getMapData().getFeaturesCapture();
	      	if (fc != null) {
	        	// The offset is measured in map units between press and release; a drag of zero
	        	// pixels still produces a move call with zero deltas.
	        	Point2D p2d1 = mapController.getCoordTransformer().screenToMap_Point(startPoint);
	          Point2D p2d2 = mapController.getCoordTransformer().screenToMap_Point(new Point(x - indent, y - indent));
	          double deltaX = p2d2.getX() - p2d1.getX();
	          double deltaY = p2d2.getY() - p2d1.getY();
	      		moveCapturedFeatures(deltaX, deltaY);
	      	}
	      }
      }
      
      // Zero movement means a click, which mouseClicked already handles, so the rectangle, pan and
      // measure actions below are skipped.
      if (startPoint.x == x - indent && startPoint.y == y - indent) {
        return;
      }
      
      // Note: the coordinate transform works in "natural" coordinates
      // (i.e. top-left corner of viewing pane is O-point)
      endPoint.setLocation(x - indent, y - indent);

      switch (mapMode) {
      case MapController.MODE_ATTR_VIEWING:
        Point pt1, pt2;
        // Repainting removes the drawn rectangle before the attribute area is updated with the
        // dragged envelope.
        repaint();
        mapController.updateAttrViewArea(mapController.getCoordTransformer().screenToMap_PointRect(startPoint, endPoint));
        break;

      case MapController.MODE_SELECTING:
        // select all features in selected area 
        pt1 = new Point(startPoint.x + indent, startPoint.y + indent);
        pt2 = new Point(endPoint.x + indent, endPoint.y + indent);
        // Draws the final rectangle once more over a freshly composed map before selecting
        // everything inside its envelope.
        drawXorRectangle(pt1, pt2, selRectColor);
        Envelope env = mapController.getCoordTransformer().screenToMap_PointRect(startPoint, endPoint);
        mapController.selectFeatures(env, true);
        break;

      case MapController.MODE_MAP_ZOOMING:
        // Note: the coordinate transform works in "natural" coordinates
        // (i.e. top-left corner of viewing pane is O-point)
        pt1 = new Point(startPoint.x + indent, startPoint.y + indent);
        pt2 = new Point(endPoint.x + indent, endPoint.y + indent);
        drawXorRectangle(pt1, pt2, selRectColor);
        // The same natural-coordinate rectangle becomes the map envelope that zoomMapIn fits into
        // the view.
        env = mapController.getCoordTransformer().screenToMap_PointRect(startPoint, endPoint);
        mapController.zoomMapIn(env);
        break;

      case MapController.MODE_MAP_PANNING:
        // Note: the coordinate transform works in "natural" coordinates
        // (i.e. top-left corner of viewing pane is O-point)
        Point2D p2d1 = mapController.getCoordTransformer().screenToMap_Point(startPoint);
        Point2D p2d2 = mapController.getCoordTransformer().screenToMap_Point(endPoint);
        // The pan delta is in map units, from the transformed press point to the transformed
        // release point.
        double deltaX = p2d2.getX() - p2d1.getX();
        double deltaY = p2d2.getY() - p2d1.getY();
        mapController.panMap(deltaX, deltaY);
        break;

      case MapController.MODE_DIST_MEASURING:
        // The release point closes the polyline; the distance is computed over all vertices after
        // they are converted to map coordinates.
        vecPolyLine.addElement(me.getPoint());
        showDistanceOnMap(mapController.computeDistance(convertScreenToMapCoords_Points(vecPolyLine)), me.getPoint());
        break;

      default:
        break;
      }
    }
  }

  class MapPaneMouseMotionAdapter extends MouseMotionAdapter {

    /**
     * Mouse moves draw a rubber band while adding features and highlight boundary points while
     * capturing; other modes ignore them.
     */
    public void mouseMoved(MouseEvent me) {
      int x = me.getX();
      int y = me.getY();
    	int mapMode = mapController.getMapMode();
      if (mapMode == MapController.MODE_ADDING_FEATURES) {
        if (!isVectorLayer(mapController.getActiveLayerName())) return;
      	FeatureCreator fc = mapController.getMapData().getFeatureCreator();
        renderNewFeature(fc, x, y);
      }
      else if (mapMode == MapController.MODE_CAPTURING_FEATURES) {
        if (!isVectorLayer(mapController.getActiveLayerName())) return;
      	FeaturesCapture fc = mapController.getMapData().getFeaturesCapture();
      	if (fc != null) {
        	Point2D ptx = mapController.getCoordTransformer().screenToMap_Point(x - indent, y - indent);
          // The stored result gates the vertex insert on the next right press.
          pointOnGeomBoundary = fc.isPointOnGeomBoundary(ptx);
          Point pt = null;
          if (pointOnGeomBoundary > 0) {
          	// highlight selected boundary vertex  
          	pt =  new Point(x, y);
          }
          // A null point removes the highlight, so moving off the boundary clears it.
          fc.renderNewVertex(getGraphics(), pt);
        }
      }
    }

    /**
     * Gives live feedback for the left-button drag started in mousePressed; the drag point is
     * clamped like the release point.
     */
    public void mouseDragged(MouseEvent me) {
      // Ignores drags without a valid left press inside the map area.
      if (!isLeftMouseButtonPressed) return;
      if (startPoint.x < 0 || startPoint.y < 0) return;
      int x = me.getPoint().x;
      // Clamps to the map area, so a rectangle or pan preview never reaches into the margin.
      if (x < indent) {
        x = indent;
      }
      else if (x > getWidth() - indent) {
        x = getWidth() - indent;
      }
      int y = me.getPoint().y;
      if (y < indent) {
        y = indent;
      }
      else if (y > getHeight() - indent) {
        y = getHeight() - indent;
      }
      int deltaX, deltaY;
      FeaturesCapture fc;
      Graphics g;
      switch (mapController.getMapMode()) {
      case MapController.MODE_ATTR_VIEWING:
      case MapController.MODE_SELECTING:
      case MapController.MODE_MAP_ZOOMING:
        // The rectangle is drawn in component coordinates, so the margin is added back to the
        // stored start point.
        Point pt1 = new Point(startPoint.x + indent, startPoint.y + indent);
        endPoint.setLocation(x - indent, y - indent);
        drawXorRectangle(pt1, new Point(x, y), selRectColor);
        break;

      case MapController.MODE_MAP_PANNING:
        // Press at (106, 56) gives startPoint (100, 50); dragging to (130, 56) gives deltaX = 30,
        // which is the margin plus 24 pixels of movement, matching where paintComponent draws the
        // map.
        deltaX = x - startPoint.x;
        deltaY = y - startPoint.y;
        g = getGraphics();
        // draw on empty background
        g.drawImage(getPanImage(deltaX, deltaY), 0, 0, null);
        g.dispose();
        break;

      case MapController.MODE_DIST_MEASURING:
      	// Each drag redraws only the last segment, starting from the last polyline vertex.
      	if (vecPolyLine.size() > 0) {
    			int sz = vecPolyLine.size();
    			// XOR drawing the old segment a second time restores the pixels it covered; this
    			// is skipped when no segment has been drawn since the press.
    			if (endPoint.x >= 0 && endPoint.y >= 0) {
    				// erase the previously drawn segment
    				drawXorLine(vecPolyLine.get(sz - 1), 
    						new Point(endPoint.x + indent, endPoint.y + indent), polyLineColor);
    			}
    			// a segment is in progress, so starting point is the start of the *last* line
    			drawXorLine(vecPolyLine.get(sz - 1), new Point(x, y), polyLineColor);
					// Stored in natural coordinates so the next drag event can erase exactly this
					// segment.
					endPoint.setLocation(x - indent, y - indent);
      	}
      	break;
      case MapController.MODE_CAPTURING_FEATURES:
        if (!isVectorLayer(mapController.getActiveLayerName())) return;
      	fc = mapController.getMapData().getFeaturesCapture();
      	if (fc != null) {
        	// Moves the selected vertex preview to the drag point in map units; the capture draws
        	// it with the margin passed in.
        	Point2D ptx = mapController.getCoordTransformer().screenToMap_Point(new Point(x - indent, y - indent));
      		fc.renderVertexMove(getGraphics(), indent, selVertexIndex, ptx);
      	}
      	break;
      case MapController.MODE_MOVING_FEATURES:
        if (!isVectorLayer(mapController.getActiveLayerName())) return;
      	fc = mapController.getMapData().getFeaturesCapture();
      	if (fc != null) {
      	  // Like panning, the offset includes the margin, so an unmoved drag places the shapes at
      	  // (indent, indent).
      	  deltaX = x - startPoint.x;
      	  deltaY = y - startPoint.y;
      	  drawShapesThenMovingFeatures(fc.getCapturedGeometriesAsShape(), deltaX, deltaY);
      	}
      	break;
      default:
        break;
      }
    }
  }

  /**
   * Paints the background, then the map at the margin offset, then the vertex highlights of an
   * active vertex capture.
   */
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Filling the whole pane first leaves the margin in the fill colour and covers the pane when
    // no map is rendered.
    fillBackground(g, fillColor);
    if (mapController != null) {
      Rectangle viewport = getViewport();
      BufferedImage img = mapController.getRenderedMap(viewport);
      if (img != null) {
        // The image is rendered for the viewport size, so it fits exactly inside the margin.
        g.drawImage(img, indent, indent, this);
        FeaturesCapture fc = mapController.getMapData().getFeaturesCapture();
        // highlight vertexes of captured features in edit mode
        if (fc != null && fc.isCaptureVertex()) {
        	// Vertex highlights are drawn only when the captured layer still exists and is
        	// visible.
        	MapLayer ml = mapController.getMapData().getMapLayerByID(fc.getLayerId());
        	if (ml != null && ml.isVisible()) {
            fc.renderVertexCapture(g, indent);
        	}
        }
      }
    }
  }

  private void fillBackground(Graphics g, Color color) {
    g.setColor(color);
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  /**
   * Shows a drag rectangle by composing the fill colour, the rendered map and an overlay into one
   * buffer and blitting it, so every call replaces the previous rectangle.
   */
  private void drawXorRectangle(Point pt1, Point pt2, Color color) {
    // The buffer covers the whole pane so the margin is repainted together with the map.
    BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D ig = img.createGraphics();
    ig.setColor(fillColor);
    ig.fillRect(0, 0, img.getWidth(), img.getHeight());
    ig.drawImage(mapController.getRenderedMap(getViewport()), indent, indent, this);
    
    BufferedImage img2 = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D ig2 = img2.createGraphics();
    // Normalising the corners lets the drag go in any direction; pt1 (50, 80) and pt2 (20, 30)
    // give left 20, top 30, width 30, height 50.
    int left = Math.min(pt1.x, pt2.x);
    int right = Math.max(pt1.x, pt2.x);
    int bottom = Math.max(pt1.y, pt2.y);
    int top = Math.min(pt1.y, pt2.y);
    
    ig2.setColor(Color.RED);
    ig2.drawRect(left, top, right - left, bottom - top);
    ig2.setStroke(new BasicStroke(3));
    ig2.setColor(new Color(255, 255, 225, 125));
    ig2.fillRect(left + 1, top + 1, right - left - 1, bottom - top - 1);
    ig2.dispose();
    // The overlay is drawn onto the map buffer before that buffer reaches the screen, so each drag
    // step shows in one draw.
    ig.drawImage(img2, 0, 0, this);
    ig.dispose();

    // Draws straight onto the component's graphics, outside paintComponent, so the next repaint
    // removes the rectangle.
    Graphics2D g = (Graphics2D)getGraphics();
    g.drawImage(img, 0, 0, this);
    g.dispose();
  }

  /**
   * Draws a segment with 6-pixel circles at both ends in XOR mode, so a second identical call
   * erases it.
   */
  private void drawXorLine(Point p1, Point p2, Color color) {
  	// Any negative coordinate, such as the (-1, -1) sentinel, skips drawing.
  	if (p1.x < 0 || p2.x < 0 || p1.y < 0 || p2.y < 0) return;
      Graphics2D g = (Graphics2D)getGraphics();
      g.setXORMode(color);
      g.setColor(new Color(13, 24, 200));
      g.setStroke(new BasicStroke(2));
      g.drawOval(p1.x - 3, p1.y - 3, 6, 6);
      g.drawLine(p1.x, p1.y, p2.x, p2.y);
      g.drawOval(p2.x - 3, p2.y - 3, 6, 6);
      // Restores paint mode before the graphics object is released.
      g.setPaintMode();
      g.dispose();
  }

  /**
   * Returns a pane-sized buffer with the map drawn at (x0, y0) over the fill colour, so the area
   * the map leaves shows the background.
   */
  private BufferedImage getPanImage(int x0, int y0) {
    BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics g = img.createGraphics();
    g.setColor(fillColor);
    g.fillRect(0, 0, img.getWidth(), img.getHeight());
    // The caller's offset already includes the margin, so (indent, indent) reproduces the unpanned
    // view.
    g.drawImage(mapController.getRenderedMap(getViewport()), x0, y0, this);
    g.dispose();
    return img;
  }

  /**
   * Draws a boxed distance label at the given component point, shifted so the box stays inside the
   * pane.
   */
  private void showDistanceOnMap(double distance, Point startPoint) {
    Graphics2D g = (Graphics2D)getGraphics();
    // The distance is passed to Utils.roundValue with 2 and labelled in metres.
    String msg = Utils.roundValue(distance, 2, false) + " m";
    Font font = getFont();
    FontMetrics fm = g.getFontMetrics(font);
    int h = fm.getHeight() + 4;
    int w = fm.stringWidth(msg) + 4;

    // Negative positions clamp to 0; a box reaching past the right edge is shifted left by its
    // overhang.
    int x = startPoint.x;
    if (x < 0) {
      x = 0;
    }
    else if (x + w >= getWidth()) {
      // With a pane width of 400, x = 380 and w = 50, the overhang is 30 and the box starts at
      // 350.
      x = x - (x + w - getWidth());
    }

    int y = startPoint.y;
    if (y < 0) {
      y = 0;
    }
    else if (y + h >= getHeight()) {
      // The same overhang rule keeps the label above the bottom edge.
      y = (y - (y + h - getHeight()));
    }
    
    g.setColor(Color.RED);
    g.drawRect(x, y, w, h);
    g.setColor(new Color(255, 255, 204));
    g.fillRect(x + 1, y + 1, w - 1, h - 1);
    
    g.setColor(Color.BLACK);
    g.drawString(msg, x + 2, y + h - 2);
    g.dispose();

  }
  
  /**
   * Draws captured shapes filled yellow with red outlines over the rendered map, offset by (x0,
   * y0); used for the move preview and the first display after capture.
   */
  private void drawShapesThenMovingFeatures(Vector<Shape> shapes, int x0, int y0) {
  	
  	// Nothing is drawn when nothing was captured, so the screen keeps its previous content.
  	if (shapes == null || shapes.size() <= 0) return;
  	
    BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D ig = img.createGraphics();
    ig.setColor(fillColor);
    ig.fillRect(0, 0, img.getWidth(), img.getHeight());
    ig.drawImage(mapController.getRenderedMap(getViewport()), indent, indent, this);
    
    BufferedImage img2 = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D ig2 = img2.createGraphics();
    for (Shape shape : shapes) {
    	// yellow fill + red border
    	ig2.setColor(Color.YELLOW);
    	ig2.fill(shape);
    	ig2.setColor(Color.RED);
    	ig2.draw(shape);
    }
    
    // finally move everything to the "current mouse position", given by (x0, y0)
    ig2.dispose();
    // The whole shape layer is placed at the offset in one draw rather than each shape being
    // moved.
    ig.drawImage(img2, x0, y0, this);
    ig.dispose();

    Graphics2D g = (Graphics2D)getGraphics();
    g.drawImage(img, 0, 0, this);
    g.dispose();
  }
  
  /**
   * Draws the feature being added over the rendered map; a cursor point from mouse moves lets the
   * creator draw the segment still in progress.
   */
  private void renderNewFeature(FeatureCreator fc, int curx, int cury) {
  	
  	// null means no graphics will be rendered
  	if (fc == null) return;
  	
    // The creator renders at viewport size with the cursor in natural coordinates; the release
    // path passes -1, -1 rather than a cursor position.
    BufferedImage imgNewF = fc.renderFeatureGeometry(getWidth() - 2*indent, getHeight() - 2*indent, curx - indent, cury - indent);

    // it may be so, when fc has no geom yet
    if (imgNewF == null) return;

    // render new feature on a separate buffer
    BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
    // The map and the new feature are composed off screen first so the screen gets one complete
    // frame.
    Graphics2D ig = img.createGraphics();
    ig.setColor(fillColor);
    ig.fillRect(0, 0, img.getWidth(), img.getHeight());  	
    // first draw what is under the feature being added
    ig.drawImage(mapController.getRenderedMap(getViewport()), indent, indent, this);
    // now draw new feature on the top of previous picture
    ig.drawImage(imgNewF, indent, indent, this);
    
    ig.dispose();
    
    Graphics2D g = (Graphics2D)getGraphics();
    g.drawImage(img, 0, 0, this);
    g.dispose();
  }
  
  /**
   * Converts raw polyline points to map coordinates, subtracting the margin first because the
   * polyline keeps component coordinates; returns null for an empty list.
   */
  private Vector<Point2D> convertScreenToMapCoords_Points(Vector<Point> vecPoints) {
    if (vecPoints == null || vecPoints.size() <= 0) return null;
    Vector<Point2D> vec = new Vector<Point2D>();
    for (Point pt : vecPoints) {
      // The transformer expects natural coordinates, so the margin is removed from each raw point.
      double x = pt.x - indent;
      double y = pt.y - indent;
      Point2D ptx = mapController.getCoordTransformer().screenToMap_Point(x, y);
      vec.addElement(ptx);
    }
    return vec;
  }

  /**
   * Initialises the capture off the event thread and publishes it from done(), so mouse handlers
   * see the new capture only after init returns.
   */
  private void setupFeaturesCapture(final FeaturesCapture fc, final Envelope env, final String lid) {

    SwingWorker<Boolean, Void> swingWorker = new SwingWorker<Boolean, Void>() {

      // The result is constant; done() does not call get(), so it publishes fc whether or not init
      // completed normally.
      protected Boolean doInBackground() throws Exception {
        fc.init(env, lid);
        return true;
      }

      // Runs on the event thread, where the capture is read by the mouse handlers and
      // paintComponent.
      protected void done() {
        mapController.getMapData().setFeaturesCapture(fc);
      }
    };
    swingWorker.execute();
  }

  /**
   * Same background init as setupFeaturesCapture, but it publishes with the false flag and then
   * draws the captured shapes for the move mode.
   */
  private void setupFeaturesCaptureAndDrawShapes(final FeaturesCapture fc, final Envelope env, final String lid) {

    SwingWorker<Boolean, Void> swingWorker = new SwingWorker<Boolean, Void>() {

      protected Boolean doInBackground() throws Exception {
        fc.init(env, lid);
        return true;
      }

      protected void done() {
        mapController.getMapData().setFeaturesCapture(fc, false);
        // Offset (indent, indent) shows the captured shapes without displacement, matching the
        // zero point of the move drag.
        drawShapesThenMovingFeatures(fc.getCapturedGeometriesAsShape(), indent, indent);
      }
    };
    swingWorker.execute();
  }

  /**
   * Writes the finished feature from the creator held in the map data, on a background thread.
   */
  private void addNewFeature() {
    SwingWorker<Boolean, Void> swingWorker = new SwingWorker<Boolean, Void>() {

      protected Boolean doInBackground() throws Exception {
        return mapController.getMapData().addNewFeatureToStorage();
      }

      protected void done() {
        // The creator is reset only after a successful write, so a failed feature keeps its
        // points. It is shared with the event thread, so it is reset there.
        try {
          if (get()) {
            mapController.getMapData().getFeatureCreator().reset();
          }
        } catch (Exception ex) {
          System.err.println("MapPane.addNewFeature - " + ex.toString());
        }
      }
    };
    swingWorker.execute();
  }

  /**
   * Writes the vertex edit back to storage in the background; clearing the index in done()
   * re-enables capture clicks.
   */
  private void writeUpdatedFeatures() {

    SwingWorker<Boolean, Void> swingWorker = new SwingWorker<Boolean, Void>() {

      protected Boolean doInBackground() throws Exception {
        // The vertex index is read for the write and then cleared to -1 on the event thread, which
        // lets vertex edit clicks start a capture again.
        return mapController.getMapData().writeUpdatedFeaturesToStorage(selVertexIndex);
      }

      protected void done() {
        selVertexIndex = -1;
      }
    };
    swingWorker.execute();
  }

  /**
   * Moves captured features in storage by a map-unit offset; the returned result is not read here.
   */
  private void moveCapturedFeatures(final double deltaX, final double deltaY) {

    SwingWorker<Boolean, Void> swingWorker = new SwingWorker<Boolean, Void>() {

      protected Boolean doInBackground() throws Exception {
        // Runs off the event thread, so it must not touch Swing components.
        return mapController.getMapData().moveCapturedFeaturesInStorage(deltaX, deltaY);
      }
    };
    swingWorker.execute();
  }

  /**
   * Inserts a vertex at a map point by calling the Point2D form of writeUpdatedFeaturesToStorage
   * in the background.
   */
  private void addNewVertex(final Point2D ptx) {

    SwingWorker<Boolean, Void> swingWorker = new SwingWorker<Boolean, Void>() {

      protected Boolean doInBackground() throws Exception {
        return mapController.getMapData().writeUpdatedFeaturesToStorage(ptx);
      }
    };
    swingWorker.execute();
  }
  
  /**
   * Decides whether the editing modes apply to a layer by looking up its type.
   */
  private boolean isVectorLayer(String lid) {
  	if (mapController == null) return false;
  	// Point, line and polygon layers count as vector layers; any other type, or a missing controller,
  	// disables the editing modes.
  	int ltype = GisUtils.getMapLayerType(mapController.getMapData().getMapLayerByID(lid));
    // Only line, point and polygon layer types pass.
    if (ltype != GisUtils.LTYPE_LINES &&
        ltype != GisUtils.LTYPE_POINTS &&
        ltype != GisUtils.LTYPE_POLYGONS) {
      return false;
    }
    return true;
  }

  // --- getters --

  public MapController getMapController() {
    // May be null when no valid controller has been set.
    return mapController;
  }

  // --- setters --

  public void setMapController(MapController mapController) throws Exception {

    // remove old settings
    if (this.mapController != null) {

      // remove observer
      this.mapController.deleteObserver(this);

      // remove mouse listeners
      MouseListener[] mouseListeners = getMouseListeners();
      // Every mouse and motion listener is removed, not only those the pane added itself.
      for (MouseListener ml : mouseListeners) {
        removeMouseListener(ml);
      }

      // remove mouse motion listeners
      MouseMotionListener[] mmotionListeners = getMouseMotionListeners();
      for (MouseMotionListener mml : mmotionListeners) {
        removeMouseMotionListener(mml);
      }
    }
    
    // Resets vertex drag state so a pending drag from the previous controller cannot trigger a
    // write.
    selVertexIndex = -1;

    // set new settings for non-null controller
    if (mapController != null && mapController.getMapData().isMapDataValid()) {
      // A controller is only accepted when its map data reports valid; the null check comes first,
      // so a null controller is never dereferenced.
      this.mapController = mapController;
      this.mapController.addObserver(this);
      this.addMouseListener(new MapPaneMouseAdapter());
      this.addMouseMotionListener(new MapPaneMouseMotionAdapter());
    }
    else {
      // Without a valid controller, no listeners are attached and painting shows only the
      // background.
      this.mapController = null;
    }


    repaint();
  }

  /**
   * The map area in natural coordinates; a 400 x 300 pane gives a 388 x 288 viewport at (0, 0).
   */
  public Rectangle getViewport() {
    return new Rectangle(0, 0, getWidth() - 2 * indent, getHeight() - 2 * indent);
  }

  /**
   * Repaints for the listed event types, but only when the notification comes from a
   * MapController.
   */
  public void update(Observable obj, Object arg) {
    if (!(obj instanceof MapController))
      return;

    // The argument is cast without a check, so any controller notification is expected to carry a
    // MapEvent.
    MapEvent mapEvent = (MapEvent) arg;
    // Every listed type triggers a full repaint, which re-renders the map and clears any drag
    // feedback drawn directly on screen.
    switch (mapEvent.getEventType()) {
    case MapEvent.MAP_EVENT_ZOOM:
    case MapEvent.MAP_EVENT_PAN:
    case MapEvent.MAP_EVENT_SELECT:
    case MapEvent.MAP_EVENT_CHANGESTATE:
    case MapEvent.MAP_EVENT_ADD_LAYER:
    case MapEvent.MAP_EVENT_DELETE_LAYER:
    case MapEvent.MAP_EVENT_SHOWHIDE_LAYER:
    case MapEvent.MAP_EVENT_MOVE_LAYER:
    case MapEvent.MAP_EVENT_CHANGELEGEND:
    case MapEvent.MAP_EVENT_CAPTURE_FEATURE:
    case MapEvent.MAP_EVENT_ADD_FEATURE:
    case MapEvent.MAP_EVENT_EDIT_FEATURE:
    case MapEvent.MAP_EVENT_DELETE_FEATURE:
    case MapEvent.MAP_EVENT_MOVE_FEATURE:
    case MapEvent.MAP_EVENT_UNDOREDO:
    	// update view on all these events   
      repaint();
      break;
    default:
      // ignore other events
      break;
    }
  }
}
