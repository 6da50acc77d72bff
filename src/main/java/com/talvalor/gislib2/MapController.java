package com.talvalor.gislib2;

import com.talvalor.gislib2.function.ThreadedOpExecutor;
import com.talvalor.gislib2.legend.LayerLegInfo;
import com.talvalor.gislib2.legend.MapLayerLegend;
import com.talvalor.gislib2.legend.MapLegendRenderer;
import com.talvalor.gislib2.utils.GeomUtils;
import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.LayerEditorUtils;
import com.talvalor.gislib2.utils.Utils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.geotools.feature.FeatureCollection;
import org.geotools.filter.text.ecql.ECQL;
import org.geotools.geometry.Envelope2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.DefaultMapContext;
import org.geotools.map.MapContext;
import org.geotools.map.MapLayer;
import org.geotools.referencing.GeodeticCalculator;
import org.geotools.renderer.GTRenderer;
import org.geotools.renderer.label.LabelCacheImpl;
import org.geotools.renderer.lite.LabelCache;
import org.geotools.renderer.lite.StreamingRenderer;
import org.opengis.filter.Filter;
import org.opengis.filter.spatial.BinarySpatialOperator;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/* <pre>
 * GIS Library "MapController" class.
 * ========================================================= 
 *
 * A class to manage the map view, selection and map operations.
 *
 * </pre>
 */
public class MapController extends Observable implements Observer {

    /**
     * A code of an Attribute Viewing mode.
     */
    public static final int MODE_ATTR_VIEWING = 1;

    /**
     * A code of a Selection mode.
     */
    public static final int MODE_SELECTING = 2;

    /**
     * A code of a Zoom In mode.
     */
    public static final int MODE_MAP_ZOOMING = 3;

    /**
     * A code of a Zoom Out mode.
     */
    public static final int MODE_MAP_ZOOMING_OUT = 4;

    /**
     * A code of a Pan mode.
     */
    public static final int MODE_MAP_PANNING = 5;

    /**
     * A code of a distance measurement tool.
     */
    public static final int MODE_DIST_MEASURING = 6;

    /**
     * A code of a feature adding mode.
     */
    public static final int MODE_ADDING_FEATURES = 7;

    /**
     * A code of a feature capturing mode.
     */
    public static final int MODE_CAPTURING_FEATURES = 8;

    /**
     * A code of a feature moving mode.
     */
    public static final int MODE_MOVING_FEATURES = 9;

    // Map related objects:
    private MapData mapData = null;

    private CoordTransformer coordTransformer = new CoordTransformer();

    private GTRenderer mapRenderer = null;

    private LabelCache labelCache = new LabelCacheImpl();

    // Map status flags:
    // These flags are used to control rendering of map images to
    // improve performance.
    private boolean mapNeedRendering = true;

    private boolean fixAspectRatio = false;

    private String activeLayerName = null;

    private boolean restrictMapStateChanging = false;

    // Members to hold map view state:
    private Envelope initialGeoRect = null;

    private Envelope curGeoRect = null;

    private Envelope fixedCurGeoRect = null;

    private Rectangle curScreenRect = null;

    private int mapMode = MODE_ATTR_VIEWING;

    // Selecting and attribute viewing modes related:
    private Envelope attrViewArea = null;

    // Zooming related:
    private double zoomFactor = 2.0;

    private boolean panInitialGeoRect = false;

    private Vector<Envelope> vecZoomHistory = new Vector<Envelope>();

    private int curZoomHistoryPos = -1;

    // Selection related:
    private String selectionLayerId = null;

    private boolean selectionNeedRendering = false;

    private Vector<Envelope> selectionArea = new Vector<Envelope>();

    private Filter selectionFilter = null;

    private MapContext selectionContext = null;

    private GTRenderer selectionRenderer = null;

    // Images:
    private BufferedImage renderedBaseMapImg = null;

    private BufferedImage renderedSelImg = null;

    private BufferedImage renderedMapImg = null;

    // General:
    private Color defMapBgColor = new Color(255, 255, 255, 0);

    private Color mapBgColor = defMapBgColor;

    private boolean useAlphaChannel = true;

    private ThreadedOpExecutor threadedOpExecutor = new ThreadedOpExecutor();

    /**
     * Class constructor - Default MapController instance constructor. Uses
     * default map data and the default map and selection renderers to draw
     * map and selection images.
     */
    public MapController() {
        mapData = new MapData();
        mapData.addObserver(this);
        mapRenderer = createDefaultRenderer();
    }

    /**
     * Class constructor - Allows to set a Coordinate Reference System that is
     * used to generate and process spatial data.
     *
     * @throws IllegalArgumentException
     *             in case if Coordinate Reference System is set incorrectly.
     * @param crs
     *            a Coordinate Reference System to be associated with
     *            spatial data.
     */
    public MapController(CoordinateReferenceSystem crs) throws IllegalArgumentException {
        mapData = new MapData(crs);
        mapData.addObserver(this);
        mapRenderer = createDefaultRenderer();
    }

    /**
     * Class constructor - Allows to set units of measurement used to
     * generate and process spatial data.
     *
     * @throws IllegalArgumentException
     *             in case if incompatible units are set.
     * @param mapUnits
     *            Units of measurement to be used in a map view.
     */
    public MapController(Unit mapUnits) throws IllegalArgumentException {
        mapData = new MapData(mapUnits);
        mapData.addObserver(this);
        mapRenderer = createDefaultRenderer();
    }

    /**
     * Builds the base map renderer that MapData supplies and also the separate selection renderer.
     * Both get the same hint map and therefore the same label cache instance.
     */
    private GTRenderer createDefaultRenderer() {

        // Set map renderer:
        GTRenderer renderer = mapData.getRendererInstance();
        Map<RenderingHints.Key, Object> java2dHintsParams = new HashMap<RenderingHints.Key, Object>();
        java2dHintsParams.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        java2dHintsParams.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
        java2dHintsParams.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        RenderingHints java2dHints = new RenderingHints(java2dHintsParams);
        renderer.setJava2DHints(java2dHints);

        Map<String, Object> rendererParams = new HashMap<String, Object>();
        // With memory preloading off, features are streamed from their source on each paint rather
        // than cached in memory.
        rendererParams.put("optimizedDataLoadingEnabled", Boolean.TRUE);
        rendererParams.put("memoryPreloadingEnabled", Boolean.FALSE);
        rendererParams.put("labelCache", labelCache);
        renderer.setRendererHints(rendererParams);

        // Set selection renderer:
        selectionRenderer = new StreamingRenderer();
        // The selection renderer shares the base renderer's hints, including the label cache,
        // which renderMap clears before each base paint.
        selectionRenderer.setRendererHints(rendererParams);

        return renderer;
    }

    /**
     * Draws the base layers only when mapNeedRendering is set; otherwise it returns the image
     * cached from the last call, even if screenRect or geoRect differ. Callers must raise the flag
     * whenever the view or the layers change.
     */
    private BufferedImage renderMap(Rectangle screenRect, Envelope geoRect, int imgType)
            throws IllegalArgumentException {
        if (screenRect == null || screenRect.isEmpty()) {
            throw new IllegalArgumentException("MapController: Area of the screen to draw map to is not specified!");
        }

        if (geoRect == null || geoRect.isNull()) {
            throw new IllegalArgumentException("MapController: Map area to draw is not specified!");
        }

        if (mapData == null || !mapData.isMapDataValid()) {
            throw new IllegalArgumentException("MapController: Map data are not provided!");
        }

        // The area of interest is set before painting so the renderer loads only data that falls
        // inside the drawn envelope.
        if (mapNeedRendering) {
            mapData.setAreaOfInterest(geoRect);
            renderedBaseMapImg = new BufferedImage(screenRect.width, screenRect.height, imgType);
            Graphics2D imgGraphics = renderedBaseMapImg.createGraphics();

            imgGraphics.setPaint(mapBgColor);
            imgGraphics.fillRect(0, 0, screenRect.width, screenRect.height);

            // The label cache is shared with the renderer through its hints, so it is cleared
            // first; otherwise labels placed in the previous frame would block or duplicate labels
            // in this one.
            this.labelCache.clear();
            mapRenderer.paint(imgGraphics, screenRect, geoRect);

            imgGraphics.dispose();
            // The flag is cleared only after a full paint. If painting throws, the flag stays set
            // and the next call tries again.
            mapNeedRendering = false;
        }

        return renderedBaseMapImg;
    }

    /**
     * Like renderMap, this repaints only while selectionNeedRendering is set and otherwise returns
     * the cached selection image. The image always has an alpha channel so it can be drawn over
     * the base map.
     */
    private BufferedImage renderSelection(Rectangle screenRect, Envelope geoRect) throws IllegalArgumentException {
        if (screenRect == null || screenRect.isEmpty()) {
            throw new IllegalArgumentException("MapController: Area of the screen to draw map to is not specified!");
        }

        if (geoRect == null || geoRect.isNull()) {
            throw new IllegalArgumentException("MapController: Map area to draw is not specified!");
        }

        if (selectionNeedRendering) {
            // The context is set again on every repaint because initSelectionContext may have
            // replaced selectionContext since the last render.
            selectionRenderer.setContext(selectionContext);
            renderedSelImg = new BufferedImage(screenRect.width, screenRect.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D imgGraphics = renderedSelImg.createGraphics();
            selectionRenderer.paint(imgGraphics, screenRect, geoRect);
            imgGraphics.dispose();

            selectionNeedRendering = false;
        }

        return renderedSelImg;
    }

    /**
     * Renders a range ruler on the given map image.
     *
     * @param gdc
     *            a Graphics dc which to draw the ruler on.
     * @param startPoint
     *            a starting point on the map image the ruler should start at.
     */
    private void renderRuler(Graphics2D gdc, Point startPoint) {

        // The following algorithm of computing the ruler size is not
        // exactly accurate but it allows to draw the range ruler bar of
        // "common-sense" length and then we can convert that length from
        // map units to screen pixels if necessary:
        Vector<Point2D> points = new Vector<Point2D>();
        points.add(new Point2D.Double(curGeoRect.getMinX(), curGeoRect.getMinY()));
        points.add(new Point2D.Double(curGeoRect.getMinX() + (0.1 * curGeoRect.getWidth()), curGeoRect.getMinY()));

        double refLength = computeDistance(points);
        double[] res = Utils.computeFineValues(refLength);
        double d = res[res.length - 1];

        String str = Utils.getDistanceAsStr(d, 0);
        FontMetrics fm = gdc.getFontMetrics(gdc.getFont());
        int w = fm.stringWidth(str);

        // Here the ruler bar length is converted from map units to screen pixels:
        if (!mapData.getMapUnits().isCompatible(SI.METER)) {
            d = 0.1 * res[res.length - 1] * curGeoRect.getWidth() / refLength;
        } else {
            d = Utils.convertUnits(SI.METER, mapData.getMapUnits(), d);
        }
        // End of conversion

        Point2D rulerStart = coordTransformer.screenToMap_Point(new Point(startPoint.x + 5, startPoint.y + 2));
        Point p1 = coordTransformer.mapToScreen_Point(new Point2D.Double(rulerStart.getX(), rulerStart.getY()));
        Point p2 = coordTransformer.mapToScreen_Point(new Point2D.Double(rulerStart.getX() + d, rulerStart.getY()));

        // The backing box is 21 px high and 4 px wider than the bar on each side. The label is
        // centred horizontally in that box, 15 px below the bar.
        int rh = 21;
        int rw = (p2.x - p1.x) + 8;
        Rectangle rulerRect = new Rectangle(p1.x - 4, p1.y - 2, rw, rh);

        gdc.setColor(new Color(255, 255, 255, 125));
        gdc.fill(rulerRect);

        gdc.setColor(Color.DARK_GRAY);
        gdc.drawLine(p1.x, p1.y + 6, p1.x, p1.y);
        gdc.drawLine(p1.x + 1, p1.y + 6, p1.x + 1, p1.y + 1);
        gdc.drawLine(p1.x, p1.y, p2.x, p2.y);
        gdc.drawLine(p1.x, p1.y + 1, p2.x, p2.y + 1);
        gdc.drawLine(p2.x, p2.y, p2.x, p2.y + 6);
        gdc.drawLine(p2.x - 1, p2.y, p2.x - 1, p2.y + 6);

        gdc.drawString(str, p1.x + ((rw - w) / 2), p1.y + 15);
    }

    /**
     * Alters the size of the geoRect to fit into the aspectRatio of screenRec
     * (so that pixels are square). The given envelope is not altered; a new
     * Envelope is always created and returned.
     *
     * @param screenRect
     *            the screen rectangle size.
     * @param geoRect
     *            the area of interest to display.
     * @return envelope with the same aspect ratio as the screen rect
     */
    private Envelope fixAspectRatio(Rectangle screenRect, Envelope geoRect) {
        // Picks the smaller of the two pixel-per-unit scales and pads the other axis so the whole
        // of geoRect stays visible with square pixels. Example: a 800x600 screen and a 100x100
        // envelope give r1 = 8 and r2 = 6, so scale = 6. Then deltaX = 800/6 - 100 = 33.33 and
        // deltaY = 0, and the envelope grows by 16.67 on each side in x. A zero-width or
        // zero-height geoRect makes a ratio infinite, which then propagates into the deltas.
        double r1 = screenRect.getWidth() / geoRect.getWidth();
        double r2 = screenRect.getHeight() / geoRect.getHeight();
        double scale = (r1 < r2) ? r1 : r2;
        double deltaX = (screenRect.getWidth() / scale) - geoRect.getWidth();
        double deltaY = (screenRect.getHeight() / scale) - geoRect.getHeight();

        // The padding is split evenly between the two sides, so the centre of geoRect does not
        // move.
        Coordinate ll = new Coordinate(geoRect.getMinX() - (deltaX / 2.0), geoRect.getMinY() - (deltaY / 2.0));
        Coordinate ur = new Coordinate(geoRect.getMaxX() + (deltaX / 2.0), geoRect.getMaxY() + (deltaY / 2.0));
        return new Envelope(ll, ur);
    }

    /**
     * Move envelope in bounds.
     *
     * @param srcEnv
     * @param deltaX
     * @param deltaY
     * @return the envelope moved if possible within bounds.
     */
    private Envelope moveEnvelopeInBounds(Envelope srcEnv, double deltaX, double deltaY) {
        // Subtracts the deltas from srcEnv, clamping each axis so the result stays inside the map
        // bounds. The bounds are widened to the screen aspect first, so the reachable area matches
        // what the screen can show.
        double dx = deltaX, dy = deltaY;

        // We obtain the map bounds with the same Aspect Ratio as our target
        // area to make sure things look right...
        Envelope bounds = fixAspectRatio(curScreenRect, mapData.getMapBounds());

        // When the move would cross a bound, the shift is cut to the remaining gap on that side,
        // taken as a magnitude. The sign of the original delta is restored below.
        if (bounds.getMinX() > (srcEnv.getMinX() - dx))
            dx = Math.abs(srcEnv.getMinX() - bounds.getMinX());
        if (bounds.getMaxX() < (srcEnv.getMaxX() - dx))
            dx = Math.abs(bounds.getMaxX() - srcEnv.getMaxX());
        // abs() dropped the direction, so a negative request is made negative again. A clamped gap
        // of zero stays zero.
        if (deltaX < 0 && dx > 0)
            dx *= -1;
        if (bounds.getMinY() > (srcEnv.getMinY() - dy))
            dy = Math.abs(srcEnv.getMinY() - bounds.getMinY());
        if (bounds.getMaxY() < (srcEnv.getMaxY() - dy))
            dy = Math.abs(bounds.getMaxY() - srcEnv.getMaxY());
        if (deltaY < 0 && dy > 0)
            dy *= -1;

        double llx = (srcEnv.getMinX() - dx);
        double lly = (srcEnv.getMinY() - dy);
        double urx = (srcEnv.getMaxX() - dx);
        double ury = (srcEnv.getMaxY() - dy);

        Coordinate ll = new Coordinate(llx, lly);
        Coordinate ur = new Coordinate(urx, ury);
        Envelope destEnv = new Envelope(ll, ur);

        // Test to see if we the move did not make any sense, in this case
        // return source envelope.
        if (!bounds.contains(destEnv))
            return srcEnv;

        return destEnv;
    }

    /**
     * Reset the zoom history.
     */
    private void resetZoomHistory() {
        curZoomHistoryPos = -1;
        vecZoomHistory.clear();
    }

    /**
     * Store the new area in the zoom history vector. This function must be
     * called only when the curGeoRect contains the area that is to be replaced
     * by the NEW area!!
     *
     * @param env
     *            a zoom history area.
     */
    private void updateZoomHistory(Envelope env) {
        if (env == null) {
            return;
        }

        // A negative position means the history is empty or fully stepped back, so the whole
        // vector is discarded.
        if (curZoomHistoryPos < 0) {
            vecZoomHistory.clear();
        } else {
            Vector<Envelope> vec = new Vector<Envelope>();
            // Clamps a position that is past the end so the copy loop below stays in range.
            if (curZoomHistoryPos >= vecZoomHistory.size()) {
                curZoomHistoryPos = vecZoomHistory.size() - 1;
            }

            for (int i = 0; i <= curZoomHistoryPos; i++) {
                vec.addElement(vecZoomHistory.get(i));
            }

            vecZoomHistory = vec;
        }

        // A copy is stored, so later changes to the caller's envelope do not alter the history.
        vecZoomHistory.addElement(new Envelope(env));
        curZoomHistoryPos = vecZoomHistory.size() - 1;
    }

    /**
     * Features matching the filter are copied into a separate in-memory collection. The selection
     * layer therefore keeps the matched features even if the source layer is later edited. The
     * previous context is disposed before it is replaced.
     */
    private void initSelectionContext(MapLayer mapLayer, Filter filter) throws Exception {
        selectionNeedRendering = true;
        selectionLayerId = new String(activeLayerName);
        selectionFilter = filter;
        FeatureCollection features = mapLayer.getFeatureSource().getFeatures(selectionFilter);
        FeatureCollection sfc = LayerEditorUtils.copyFeaturesToMem("selFeatures", features);
        if (selectionContext != null) {
            selectionContext.dispose();
        }
        CoordinateReferenceSystem crs = mapData.getCoordinateReferenceSystem();
        // A local (engineering) CRS is replaced by null for the selection context.
        if (GisUtils.isLocalCRS(crs)) {
            crs = null;
        }
        selectionContext = new DefaultMapContext(crs);
        selectionContext.addLayer(sfc, mapData.createSelFeaturesStyle(activeLayerName));
        // The selection overlay starts with the same visibility as its source layer.
        // updateSelectionVisibleState keeps the two in step afterwards.
        selectionContext.getLayer(0).setVisible(mapLayer.isVisible());
    }

    /**
     * lids is a comma-separated list of layer IDs. The match against the selection's layer is
     * case-insensitive and ignores spaces around each entry. Only the first match is handled.
     */
    private void updateSelectionVisibleState(String lids) {
        if (selectionLayerId == null || lids == null) {
            return;
        }

        if (selectionContext == null || selectionContext.getLayerCount() <= 0) {
            return;
        }

        String[] arr = lids.split(",");
        for (String lid : arr) {
            if (selectionLayerId.equalsIgnoreCase(lid.trim())) {
                MapLayer mapLayer = mapData.getMapLayerByID(lid.trim());
                if (mapLayer != null) {
                    selectionContext.getLayer(0).setVisible(mapLayer.isVisible());
                }
                break;
            }
        }
    }

    /**
     * Drops every trace of a half-built selection so that selectionExists and rendering do not see
     * an inconsistent state.
     */
    private void selectionFailed() {
        if (selectionContext != null) {
            selectionContext.dispose();
        }

        selectionContext = null;
        selectionArea.removeAllElements();
        selectionFilter = null;
        selectionNeedRendering = false;
        selectionLayerId = null;
    }

    private ReferencedEnvelope expandEnvelopeIfNecessary(ReferencedEnvelope renv) {
        if (renv == null) {
            return null;
        }

        // A point selection or a single point feature gives an envelope with no width or height,
        // which cannot be zoomed to. It is padded by the distance two screen pixels cover at the
        // current scale, in map units, measured between (10,10) and (12,10).
        if (renv.isEmpty() || (renv.getMinX() == renv.getMaxX()) || (renv.getMinY() == renv.getMaxY())) {
            Point2D p1 = coordTransformer.screenToMap_Point(new Point(10, 10));
            Point2D p2 = coordTransformer.screenToMap_Point(new Point(12, 10));
            Vector<Point2D> vec = new Vector<Point2D>();
            vec.addElement(p1);
            vec.addElement(p2);
            double dist = Utils.getDistanceOnPlane(vec);
            renv.expandBy(dist);
        }
        return renv;
    }

    /**
     * The flags are raised before notifying so that observers that redraw right away see the new
     * state. A redraw already pending stays pending.
     */
    private void changeStateAndNotifyObservers(boolean renderMap, boolean renderSelection, MapEvent mapEvent) {
        mapNeedRendering |= renderMap;
        selectionNeedRendering |= renderSelection;
        this.setChanged();
        this.notifyObservers(mapEvent);
    }

    /**
     * Returns an instance of MapData access class.
     *
     * @return an instance of MapData class.
     */
    public MapData getMapData() {
        return mapData;
    }

    /**
     * Indicates if the map state is allowed to change.
     *
     * @return a state of the map state change flag.
     */
    public boolean isRestrictMapStateChanging() {
        return restrictMapStateChanging;
    }

    /**
     * Sets a flag indicating - that the map state is not allowed to change
     * (any changes in map state are ignored in this case).
     * @param flag <b>boolean</b> - set <b>true</b> to disable changing of
     *             the map state or <b>false</b> otherwise.
     */
    public void setRestrictMapStateChanging(boolean flag) {
        this.restrictMapStateChanging = flag;
    }

    /**
     * Returns an instance of class implementing "GTRenderer" interface which
     * is currently used to draw base map image.
     *
     * @return a current instance of base map "GTRenderer".
     */
    public GTRenderer getMapRenderer() {
        return mapRenderer;
    }

    /**
     * Returns an instance of a coordinates transformer which is used to convert
     * map (geographic) coordinates into screen coordinates and vice versa.
     *
     * @return CoordTransformer tool.
     */
    public CoordTransformer getCoordTransformer() {
        return coordTransformer;
    }

    /**
     * Returns an initial geographic bounds of the map view.
     *
     * @return a rectangle (Envelope) with geographic bounds of the initial map
     * view.
     */
    public Envelope getInitialGeoRect() {
        return initialGeoRect;
    }

    /**
     * Returns the current geographic view of the map in the current zoom history
     * position.
     *
     * @return an Envelope object with the current area of the map view.
     */
    public Envelope getCurGeoRect() {
        return curGeoRect;
    }

    /**
     * Sets the current geographic view of the map in the current zoom history
     * position.
     *
     * @param geoRect an Envelope object with geographic bounds of the new map
     *                view.
     */
    public void setCurGeoRect(Envelope geoRect) {
        // A null or null-envelope argument is ignored. A copy is stored, and no redraw flag is set
        // here.
        if (geoRect != null && !geoRect.isNull()) {
            curGeoRect = new Envelope(geoRect);
        }
    }

    /**
     * Sets an initial geographic view of the map.
     *
     * @param initialGeoRect - Initial Envelope for Maps View. If this is
     *                       null we create it from the map data set bounds.
     */
    public void setInitialGeoRect(Envelope initialGeoRect) {
        // Unlike setCurGeoRect, the caller's envelope is kept without a copy.
        if (initialGeoRect != null && !initialGeoRect.isNull()) {
            this.initialGeoRect = initialGeoRect;
        } else {
            this.initialGeoRect = new Envelope(mapData.getMapBounds());
        }
    }

    /**
     * Indicates if panning map operation also moves an initial view bounds and
     * it accommodates visible area of the map to the panned boundaries.
     *
     * @return boolean - <b>true</b> if initial bounds move with map panning
     * or <b>false</b> otherwise.
     */
    public boolean getPanInitialGeoRect() {
        return panInitialGeoRect;
    }

    /**
     * Sets a flag indicating if panning map operation also moves an initial
     * view bounds and it accommodates visible area of the map to the panned
     * boundaries.
     *
     * @param panInitialGeoRect - a <b>boolean</b> flag to set - the initial
     *                            bounds move with map panning (value
     *                            <b>true</b>) or not (value <b>false</b>).
     */
    public void setPanInitialGeoRect(boolean panInitialGeoRect) {
        this.panInitialGeoRect = panInitialGeoRect;
    }

    /**
     * Returns a manager of separate threads that are used to perform some
     * heavy duty operations at maps such as overlays or buffers creation.
     *
     * @return an object controlling a sequence of threaded operations.
     */
    public ThreadedOpExecutor getThreadedOpExecutor() {
        return threadedOpExecutor;
    }

    /**
     * Re-renders the current map image if necessary or return a previously
     * rendered image.
     *
     * @param screenRect - a <b>Rectangle</b> object with a viewport size and
     *                   bounds.
     * @return a <b>BufferedImage</b> with a rendered and/or drawn map layers
     * and a range ruler.
     */
    public BufferedImage getRenderedMap(Rectangle screenRect) {
        // The steps run in a fixed order. The view envelopes are defaulted first, then the
        // viewport is updated, then the aspect-corrected area is pushed to the transformer.
        // Rendering reads fixedCurGeoRect, so it must come last. Any exception is logged and turns
        // the result into null.
        try {
            // If these are not setup yet
            if (initialGeoRect == null) {
                initialGeoRect = mapData.getMapBounds();
            }

            if (curGeoRect == null) {
                this.curGeoRect = new Envelope(initialGeoRect);
                this.mapNeedRendering = true;
                this.fixAspectRatio = true;
            }

            // A new or resized viewport makes every cached image stale and changes the aspect
            // ratio. The argument itself is kept, so the caller should not mutate it afterwards.
            if (!screenRect.equals(curScreenRect)) {
                curScreenRect = screenRect;
                coordTransformer.setViewport(curScreenRect);
                fixAspectRatio = true;
                mapNeedRendering = true;
                selectionNeedRendering = true;
            }

            // fixedCurGeoRect, not curGeoRect, is the area actually drawn and used for
            // screen-to-map conversion.
            if (fixAspectRatio) {
                fixedCurGeoRect = this.fixAspectRatio(screenRect, curGeoRect);
                coordTransformer.setMapArea(fixedCurGeoRect);
            }

            // A null composite image also forces a rebuild. clearSelection relies on this because
            // it raises no flag but discards the image.
            if (mapNeedRendering || selectionNeedRendering || renderedMapImg == null) {
                int imgType = BufferedImage.TYPE_INT_RGB;
                if (useAlphaChannel) {
                    imgType = BufferedImage.TYPE_INT_ARGB;
                }

                renderedMapImg = new BufferedImage(screenRect.width, screenRect.height, imgType);
                Graphics2D imgGraphics = renderedMapImg.createGraphics();

                // renderMap and renderSelection return their cached images when their own flags
                // are clear. Only the images whose flags are set are repainted before they are
                // composed here.
                imgGraphics.drawImage(renderMap(screenRect, fixedCurGeoRect, imgType), 0, 0, null);

                if (selectionArea != null && selectionContext != null && selectionContext.getLayerCount() > 0 &&
                        selectionContext.getLayer(0).getFeatureSource().getFeatures().size() > 0 &&
                        selectionContext.getLayer(0).isVisible()) {
                    imgGraphics.drawImage(renderSelection(screenRect, fixedCurGeoRect), 0, 0, null);
                }

                // The ruler is drawn into every new composite, 30 px above the bottom-left corner
                // of the viewport.
                renderRuler(imgGraphics, new Point(screenRect.x, (screenRect.y + screenRect.height) - 30));
                imgGraphics.dispose();
            }

            return renderedMapImg;
        } catch (Exception ex) {
            System.err.println("MapController.getRenderedMap - " + ex.toString());
            return null;
        }
    }

    /**
     * Forces generating a new rendered image on the next attempt to get one.
     */
    public void refreshMap() {
        fixAspectRatio = true;
        mapNeedRendering = true;
        selectionNeedRendering = true;
        this.setChanged();
        this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_CHANGESTATE, this, -1, "RefreshMap"));
    }

    /**
     * Generates a legend image given its layer ID. It is drawn with
     * the default background.
     *
     * @param layerId - a layer ID.
     * @return a <b>BufferedImage</b> containing a legend image.
     */
    public BufferedImage getRenderedMapLayerLegend(String layerId) {
        return getRenderedMapLayerLegend(layerId, null);
    }

    /**
     * Generates a legend image given its layer ID.
     *
     * @param layerId - a layer ID.
     * @param bgColor - a <b>Color</b> to set as a legend background.
     * @return a <b>BufferedImage</b> containing a legend image.
     */
    public BufferedImage getRenderedMapLayerLegend(String layerId, Color bgColor) {
        LayerLegInfo llinfo = mapData.getMapLayerLegend(layerId);
        if (llinfo != null) {
            MapLegendRenderer mlr = new MapLegendRenderer(llinfo.getLayerType(), llinfo.getLayerLegend(), true);
            if (bgColor != null) {
                mlr.setBgColor(bgColor);
            }

            return mlr.drawLegend();
        } else {
            return null;
        }
    }

    /**
     * Returns a current map mode code.
     *
     * @return one of the MODE_* codes.
     */
    public int getMapMode() {
        return mapMode;
    }

    /**
     * Sets a new map mode for the map.
     *
     * @param mapMode one of the MODE_* codes - the new map mode to set.
     */
    public void setMapMode(int mapMode) {
        if (restrictMapStateChanging) {
            return;
        }

        // Changing the mode discards the zoom history; setting the same mode keeps it.
        if (this.mapMode != mapMode) {
            resetZoomHistory();
            this.mapMode = mapMode;
        }
    }

    /**
     * Returns a current active layer name (ID) from the map context.
     *
     * @return a <b>String</b> with an active layer ID.
     */
    public String getActiveLayerName() {
        return activeLayerName;
    }

    /**
     * Sets the given layer from the map context as an active map layer.
     *
     * @param layerName a <b>String</b> with an ID of a layer to set as active.
     */
    public void setActiveLayerName(String layerName) {
        if (restrictMapStateChanging) {
            return;
        }

        activeLayerName = layerName;
    }

    /**
     * Sets the layer with a given index from the map context as an active
     * layer. If the given layer is not found the active layer is disabled.
     *
     * @param index - an index of a layer to set as active.
     */
    public void setActiveLayerName(int index) {
        // An index with no layer leaves the active layer as null. This overload does not check
        // restrictMapStateChanging.
        activeLayerName = null;
        MapLayer mapLayer = mapData.getMapLayerByIndex(index);
        if (mapLayer != null) {
            activeLayerName = GisUtils.getMapLayerID(mapLayer);
        }
    }

    /**
     * Returns a color set for the map layers to display on.
     *
     * @return a <b>Color</b> object.
     */
    public Color getMapBgColor() {
        return mapBgColor;
    }

    /**
     * Sets a background color for the map layers display. The method is usually
     * used in combination with <b>setUseAlphaChannel(false)</b>.
     *
     * @param color - a <b>Color</b> to set as a background color
     *              (<b>null</b> color sets the default color).
     */
    public void setMapBgColor(Color color) {
        if (color == null) {
            this.mapBgColor = defMapBgColor;
        } else {
            this.mapBgColor = color;
        }
    }

    /**
     * Indicates if the alpha channel will be used to draw the map on the screen.
     *
     * @return boolean - <b>true</b> if the alpha channel is on or
     * <b>false</b> otherwise.
     */
    public boolean isUseAlphaChannel() {
        return useAlphaChannel;
    }

    /**
     * Turns on/off the alpha channel. With this method the background for the
     * whole image can be set up.
     *
     * @param useAlpha - <b>true</b> is to use alpha channel and <b>false</b>
     *                 otherwise.
     */
    public void setUseAlphaChannel(boolean useAlpha) {
        useAlphaChannel = useAlpha;
    }

    /**
     * Zooms the map image to the area with a center in (x0, y0) using the
     * current zoom factor. This method causes notifyObservers to be called.
     *
     * @param x0 - Longitude of a new zooming area center.
     * @param y0 - Latitude of a new zooming area center.
     */
    public void zoomMapIn(double x0, double y0) {
        updateZoomHistory(curGeoRect);
        // Uses half-extents divided by zoomFactor. With the default factor 2, a 100-unit wide view
        // becomes 50 units wide, centred on (x0, y0).
        double w = curGeoRect.getWidth() / 2.0;
        double h = curGeoRect.getHeight() / 2.0;
        Coordinate ll = new Coordinate(x0 - (w / zoomFactor), y0 - (h / zoomFactor));
        Coordinate ur = new Coordinate(x0 + (w / zoomFactor), y0 + (h / zoomFactor));
        curGeoRect = new Envelope(ll, ur);
        fixAspectRatio = true;
        mapNeedRendering = true;
        selectionNeedRendering = true;
        this.setChanged();
        this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_ZOOM, this, -1, "ZoomMapIn"));
    }

    /**
     * Zooms the map using a passed in window. This method causes notifyObservers
     * to be called.
     *
     * @param env - Envelope defining the area to Zoom into.
     */
    public void zoomMapIn(Envelope env) {
        if (env == null || env.isNull()) {
            return;
        }

        updateZoomHistory(curGeoRect);
        curGeoRect = new Envelope(env);
        fixAspectRatio = true;
        mapNeedRendering = true;
        selectionNeedRendering = true;
        this.setChanged();
        this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_ZOOM, this, -1, "ZoomMapIn"));
    }

    /**
     * Zooms the map image out with a center in (x0, y0) using the current zoom
     * factor. This method causes notifyObservers to be called.
     *
     * @param x0 - Longitude of a new zooming area center.
     * @param y0 - Latitude of a new zooming area center.
     */
    public void zoomMapOut(double x0, double y0) {
        updateZoomHistory(curGeoRect);
        // Uses a third of the extent times zoomFactor on each side. With the default factor 2, a
        // 90-unit wide view becomes 2 * 30 * 2 = 120 units wide, so one step out grows the view by
        // 4/3, not by the factor 2 used for zooming in.
        double w = curGeoRect.getWidth() / 3.0;
        double h = curGeoRect.getHeight() / 3.0;
        Coordinate ll = new Coordinate(x0 - (w * zoomFactor), y0 - (h * zoomFactor));
        Coordinate ur = new Coordinate(x0 + (w * zoomFactor), y0 + (h * zoomFactor));
        curGeoRect = new Envelope(ll, ur);
        fixAspectRatio = true;
        mapNeedRendering = true;
        selectionNeedRendering = true;
        this.setChanged();
        this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_ZOOM, this, -1, "ZoomMapOut"));
    }

    /**
     * Returns the map view to the previous zoom position. This method causes
     * notifyObservers to be called.
     */
    public void zoomMapPrev() {
        // Restores the entry at the current position and then moves down by one. Once the position
        // is -1, further calls change nothing but still notify observers.
        if (curZoomHistoryPos >= 0) {
            curGeoRect = new Envelope(vecZoomHistory.get(curZoomHistoryPos));
            curZoomHistoryPos--;
            fixAspectRatio = true;
            mapNeedRendering = true;
            selectionNeedRendering = true;
        }

        this.setChanged();
        this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_ZOOM, this, -1, "ZoomMapPrev"));
    }

    /**
     * Zooms the map to current active selection. This method causes notifyObservers
     * to be called.
     */
    public void zoomMapToSelection() {
        if (selectionArea == null || selectionArea.size() <= 0 || selectionContext == null) {
            return;
        }

        try {
            // Expand the bounds in case they have zero size:
            ReferencedEnvelope renv = expandEnvelopeIfNecessary(selectionContext.getLayerBounds());
            zoomMapIn(renv);
        } catch (Exception ex) {
            System.err.println("MapController.zoomMapToSelection - " + ex.toString());
        }
    }

    /**
     * Zooms the map to the given map layer. This method causes notifyObservers
     * to be called.
     *
     * @param layerName - a <b>String</b> name of the map layer to zoom to.
     */
    public void zoomMapToLayer(String layerName) {
        MapLayer mapLayer = mapData.getMapLayerByID(layerName);
        if (mapLayer == null) {
            return;
        }

        zoomMapIn(mapLayer.getBounds());
    }

    /**
     * Returns the map view to the initial zoom position and resets the zoom
     * history. This method causes notifyObservers to be called.
     */
    public void unzoomMap() {
        resetZoomHistory();
        // Throws a NullPointerException if initialGeoRect is still null. It is filled in on the
        // first getRenderedMap call or by setInitialGeoRect.
        curGeoRect = new Envelope(initialGeoRect);
        fixAspectRatio = true;
        mapNeedRendering = true;
        selectionNeedRendering = true;
        this.setChanged();
        this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_ZOOM, this, -1, "UnzoomMap"));
    }

    /**
     * Pans the map view (in geo-coordinates) by a delta. This method causes
     * notifyObservers to be called.
     *
     * @param deltaX a longitude (x) delta to pan a map view, in map units.
     * @param deltaY a latitude (y) delta to pan a map view, in map units.
     */
    public void panMap(double deltaX, double deltaY) {
        if (deltaX == 0 && deltaY == 0) {
            return;
        }

        // With this flag on, the initial view is panned too, so unzoomMap returns to the panned
        // position.
        if (panInitialGeoRect) {
            initialGeoRect = moveEnvelopeInBounds(initialGeoRect, deltaX, deltaY);
        }

        // The pan subtracts the deltas, so positive values move the view toward smaller
        // coordinates. The move can be shortened or ignored at the map bounds.
        curGeoRect = moveEnvelopeInBounds(curGeoRect, deltaX, deltaY);
        fixAspectRatio = true;
        mapNeedRendering = true;
        selectionNeedRendering = true;
        this.setChanged();
        this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_PAN, this, -1, "PanMap"));
    }

    /**
     * Returns a current selection layer identifier.
     *
     * @return a <b>String</b> object representing a layer identifier.
     */
    public String getSelectionLayerId() {
        return selectionLayerId;
    }

    /**
     * Shows if there is a currently active object selection.
     *
     * @return <b>boolean</b> value - <b>true</b> if selection exists and
     * <b>false</b> otherwise.
     */
    public boolean selectionExists() {
        if (selectionContext == null)
            return false;
        else if (selectionContext.getLayerCount() <= 0)
            return false;
        else
            return true;
    }

    /**
     * Creates a filter which is used subsequently to select vector features
     * of the active layer intersecting the given (selected) area.
     * <br>This method causes notifyObservers to be called.
     *
     * @param selRect - an Envelope object representing a selection area and
     *                representing the area to draw selection to the screen
     *                on the next "re-draw" map action.
     * @param overwritePrevSel - a <b>boolean</b> flag indicating whether the
     *                         selected area should be added to or it overwrites
     *                         the current selection.
     */
    public void selectFeatures(Envelope selRect, boolean overwritePrevSel) {
        MapLayer mapLayer = mapData.getMapLayerByID(activeLayerName);
        if (mapLayer == null) {
            return;
        }

        // Skip layer types that do not support feature selection
        int layerType = GisUtils.getMapLayerType(mapLayer);
        // Raster layers and type 10 are left out of feature selection, so the call returns without
        // touching the current selection.
        if (layerType == GisUtils.LTYPE_RASTER_GRID || layerType == GisUtils.LTYPE_RASTER_WIMAGE || layerType == 10) {
            return;
        }

        try {
            // To store new rectangular area into a selection collection:
            if (overwritePrevSel) {
                selectionArea.removeAllElements();
                selectionArea.addElement(new Envelope(selRect));
            } else {
                selectionArea.addElement(new Envelope(selRect));
            }

            // Filter the map layer by intersection with the selection area
            Filter filter = GisUtils.createIntersectionFilter(mapLayer, selectionArea);

            // Add filtered features to selection context and style it
            initSelectionContext(mapLayer, filter);

            this.setChanged();
            this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_SELECT, this, -1, "SelectFeatures"));
        } catch (Exception ex) {
            selectionFailed();
            System.err.println("MapController.selectFeatures - " + ex.toString());
        }
    }

    /**
     * Selects vector features of the active layer using an ECQL expression
     * passed as an argument, thus the selection depends on the attribute
     * values.
     * <br>This method causes notifyObservers to be called.
     *
     * @param query - a <b>String</b> representing a ECQL expression to
     *              filter features in the map context.
     * @throws Exception in case if the <b>filter</b> string was not converted
     * into a filter correctly or thrown elsewhere.
     */
    public void selectFeatures(String query) throws Exception {
        if (query == null || query.length() <= 0) {
            return;
        }

        MapLayer mapLayer = mapData.getMapLayerByID(activeLayerName);
        if (mapLayer == null) {
            return;
        }

        // Skip layer types that do not support feature selection
        int layerType = GisUtils.getMapLayerType(mapLayer);
        if (layerType == GisUtils.LTYPE_RASTER_GRID || layerType == GisUtils.LTYPE_RASTER_WIMAGE || layerType == 10) {
            return;
        }

        try {
            // Select features on the map
            Filter filter = ECQL.toFilter(query);

            // Add filtered features to selection context and style it
            initSelectionContext(mapLayer, filter);

            // Calculate the envelope of the selection area
            selectionArea.removeAllElements();
            Vector<Envelope> temp = GisUtils.getFeaturesBounds(mapLayer, filter);
            if (temp != null) {
                selectionArea.addAll(temp);
            } else {
                // Expand the bounds in case they have zero size:
                ReferencedEnvelope renv = expandEnvelopeIfNecessary(selectionContext.getLayerBounds());
                selectionArea.add(renv);
            }

            this.setChanged();
            this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_SELECT, this, -1, "SelectFeatures"));
        } catch (Exception ex) {
            selectionFailed();
            System.err.println("MapController.selectFeatures - " + ex.toString());
            // The exception is wrapped twice before being rethrown. The original is reached
            // through getCause().getCause().
            throw new Exception(new Exception(ex));
        }
    }

    /**
     * Creates a filter which is used subsequently to select vector features
     * that IDs were provided in the variable.
     * <br>This method causes notifyObservers to be called.
     *
     * @param fids - a <b>Vector</b> object containing a collection of
     *             FIDs (feature identifiers) to select.
     */
    public void selectFeatures(Vector<String> fids) {
        if (fids == null || fids.size() <= 0) {
            return;
        }

        MapLayer mapLayer = mapData.getMapLayerByID(activeLayerName);
        if (mapLayer == null) {
            return;
        }

        // Skip layer types that do not support feature selection
        int layerType = GisUtils.getMapLayerType(mapLayer);
        if (layerType == GisUtils.LTYPE_RASTER_GRID || layerType == GisUtils.LTYPE_RASTER_WIMAGE || layerType == 10) {
            return;
        }

        try {
            // Select features on the map
            Filter filter = GisUtils.createIdsFilter(fids);

            // Add filtered features to selection context and style it
            initSelectionContext(mapLayer, filter);

            // Calculate the envelope of the selection area
            selectionArea.removeAllElements();
            Vector<Envelope> temp = GisUtils.getFeaturesBounds(mapLayer, filter);
            if (temp != null) {
                selectionArea.addAll(temp);
            } else {
                // Expand the bounds in case they have zero size:
                ReferencedEnvelope renv = expandEnvelopeIfNecessary(selectionContext.getLayerBounds());
                selectionArea.add(renv);
            }

            this.setChanged();
            this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_SELECT, this, -1, "SelectFeatures"));
        } catch (Exception ex) {
            selectionFailed();
            System.err.println("MapController.selectFeatures - " + ex.toString());
        }
    }

    /**
     * Returns a vector of IDs (strings) of selected objects.
     *
     * @return <b>Vector</b> object.
     */
    public Vector<String> getSelectedFeatureIds() {
        // Returns null when there is no selection. The lookup uses the layer the selection was
        // made on, not the current active layer.
        if (selectionArea == null || selectionArea.size() <= 0 || selectionFilter == null) {
            return null;
        }

        MapLayer mapLayer = mapData.getMapLayerByID(selectionLayerId);
        return GisUtils.getFeatureIdsByFilter(mapLayer, selectionFilter);

    }

    /**
     * Clears the current selection and causes notifyObservers to be called.
     */
    public void clearSelection() {
        clearSelection(true);
    }

    /**
     * Clears the current selection.
     *
     * @param notify - a <b>boolean</b> flag indicating if it is necessary to
     *               notify subscribers with a clear selection event.
     */
    public void clearSelection(boolean notify) {
        // No flags are raised here, and a pending base redraw stays pending. Instead the composite
        // image is set to null, which forces getRenderedMap to rebuild it without the selection.
        // The disposed context reference is kept, but selectionArea is emptied, which other checks
        // test.
        selectionNeedRendering = false;
        renderedMapImg = null;
        selectionLayerId = null;

        if (selectionContext != null) {
            selectionContext.dispose();
        }

        selectionArea.removeAllElements();
        selectionFilter = null;

        if (notify) {
            this.setChanged();
            this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_SELECT, this, -1, "UnselectFeatures"));
        }
    }

    /**
     * Returns an attribute viewing area.
     *
     * @return an <b>Envelope</b> containing the attribute viewing area.
     */
    public Envelope getAttrViewArea() {
        return attrViewArea;
    }

    /**
     * Forces updating of the attribute viewing area and its notification of
     * observers.
     *
     * @param selRect - an area to attribute view.
     */
    public void updateAttrViewArea(Envelope selRect) {
        attrViewArea = selRect;
        this.setChanged();
        this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_VIEWATTR, this, -1, "ViewAttributes"));
    }

    /**
     * Returns a collection of attributes and their values for the currently
     * active map layer vector or raster geometries in the provided area.
     *
     * @param selArea - the <b>Envelope</b> area to collect the attribute
     *                information from.
     * @return a hash map object containing the collection of attributes.
     */
    public LinkedHashMap<String, LinkedHashMap<String, Object>> getAttrsInArea(Envelope selArea) {
        Vector<Envelope> vec = new Vector<Envelope>();
        vec.addElement(selArea);
        return getAttrsInArea(vec);
    }

    /**
     * Returns a collection of attributes and their values for the currently
     * active map layer vector or raster geometries in the provided area.
     *
     * @param selArea - a <b>Vector</b> of areas (<b>Envelope</b> objects) to
     *                collect the attribute information from.
     * @return a hash map object containing the collection of attributes.
     */
    public LinkedHashMap<String, LinkedHashMap<String, Object>> getAttrsInArea(Vector<Envelope> selArea) {
        MapLayer mapLayer = mapData.getMapLayerByID(activeLayerName);
        if (mapLayer == null) {
            return null;
        }

        int layerType = GisUtils.getMapLayerType(mapLayer);
        String layerTitle = mapLayer.getTitle();
        if (layerTitle == null || layerTitle.trim().length() <= 0) {
            layerTitle = activeLayerName;
        }

        try {
            // Vector layers are queried as features intersecting the areas. A grid raster is
            // sampled as a raster over the bounds of the areas. Any other type returns null.
            switch (layerType) {
                case GisUtils.LTYPE_POINTS:
                case GisUtils.LTYPE_LINES:
                case GisUtils.LTYPE_POLYGONS: {
                    BinarySpatialOperator f = GisUtils.createIntersectionFilter(mapLayer, selArea);
                    FeatureCollection features = mapLayer.getFeatureSource().getFeatures(f);
                    return GisUtils.getVectorFeatureAttrs(activeLayerName, layerType, layerTitle, features);
                }
                case GisUtils.LTYPE_RASTER_WIMAGE: {
                    return null;
                }
                case GisUtils.LTYPE_RASTER_GRID: {
                    Envelope2D selAreaBounds = GeomUtils.envelopeToEnvelope2D(selArea, mapData.getCoordinateReferenceSystem());
                    return GisUtils.getRasterValues(mapLayer, selAreaBounds, 0);
                }
                default:
                    return null;
            }
        } catch (Exception ex) {
            System.err.println("MapController.getAttrsInArea - " + ex.toString());
            return null;
        }
    }

    /**
     * Returns a collection of attributes and their values for the currently
     * selected vector or raster geometries.
     *
     * @return a hash map object containing the collection of attributes.
     */
    public LinkedHashMap<String, LinkedHashMap<String, Object>> getAttrsInSelection() {
        return getAttrsInArea(selectionArea);
    }

    /**
     * Create a new map layer including all selected features. This method is
     * used in conjunction with the selection operation. The method causes
     * notifyObservers to be called.
     *
     * @param layerTitle a new title for the layer to create.
     */
    public void addSelFeaturesAsMapLayer(String layerTitle) {
        MapLayer mapLayer = mapData.getMapLayerByID(activeLayerName);
        if (mapLayer == null) {
            return;
        }

        int layerType = GisUtils.getMapLayerType(mapLayer);
        // Besides raster layers, an unknown type is rejected here, unlike in selectFeatures, which rejects
        // type 10.
        if (layerType == GisUtils.LTYPE_RASTER_GRID || layerType == GisUtils.LTYPE_RASTER_WIMAGE || layerType == GisUtils.LTYPE_UNKNOWN) {
            return;
        }

        try {
            // Uses the filter of the last selection against the active layer. The result is only
            // meaningful when the active layer is still the one the selection was made on.
            FeatureCollection selFeatures = mapLayer.getFeatureSource().getFeatures(selectionFilter);
            String id = Utils.genUniqueID();
            String title = layerTitle;
            if (title == null) {
                title = "Map Layer";
            }

            FeatureCollection newFeatures = LayerEditorUtils.copyFeaturesToMem(id, selFeatures);
            if (newFeatures != null) {
                MapLayer newMapLayer = new MapLayer(newFeatures, null);
                newMapLayer.setTitle(title);
                mapData.addMapLayer(newMapLayer);
                this.setChanged();
                this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_CHANGESTATE, this, -1, "CreateLayerFromSelection"));
            }

        } catch (Exception ex) {
            System.err.println("MapController.addSelFeaturesAsMapLayer - " + ex.toString());
        }
    }

    /**
     * Computes the distance between the given points of the line string based
     * on the current system of measurement units used in the map.
     *
     * @param vecPoints - a collection (<b>Vector</b> object) of points
     *                  (<b>Point2D</b> objects) to compute distance for.
     * @return the summed distance between the given points.
     */
    public double computeDistance(Vector<Point2D> vecPoints) {
        // Returns the summed length of the polyline in metres when map units are metric. Planar
        // distance is used for a local CRS in metric units; otherwise geodetic distance is used.
        // Errors are logged and the partial sum is returned.
        if (vecPoints == null || vecPoints.size() <= 0) {
            return 0.0;
        }

        double distance = 0.0;
        try {
            Unit mapUnits = mapData.getMapUnits();
            boolean localCRS = GisUtils.isLocalCRS(mapData.getCoordinateReferenceSystem());
            if (localCRS && mapUnits.isCompatible(SI.METER)) {
                distance = Utils.getDistanceOnPlane(vecPoints);
                return Utils.convertUnits(mapUnits, SI.METER, distance);
            } else {
                GeodeticCalculator gcalc;
                if (!localCRS) {
                    gcalc = new GeodeticCalculator(mapData.getCoordinateReferenceSystem());
                } else {
                    gcalc = new GeodeticCalculator();
                }
                Point2D startPoint = null;
                for (Point2D ptx : vecPoints) {
                    if (startPoint == null) {
                        startPoint = ptx;
                        continue;
                    }

                    // With metric units in a non-local CRS, the first segment causes a planar
                    // measurement of the whole list and an immediate return, so the geodetic
                    // branch below is reached only for non-metric units.
                    if (mapUnits.isCompatible(SI.METER)) {
                        distance = Utils.getDistanceOnPlane(vecPoints);
                        return Utils.convertUnits(mapUnits, SI.METER, distance);
                    }

                    double d;
                    // Each segment is measured between the corner points made of its minimum and
                    // maximum coordinates, clamped to longitude -180..180 and latitude -90..90.
                    // For example, (10, 50) to (20, 40) is measured from (10, 40) to (20, 50).
                    d = Math.min(startPoint.getX(), ptx.getX());
                    double startLng = d < -180.0 ? -180.0 : (d > 180.0 ? 180.0 : d);
                    d = Math.min(startPoint.getY(), ptx.getY());
                    double startLat = d < -90.0 ? -90.0 : (d > 90.0 ? 90.0 : d);
                    d = Math.max(startPoint.getX(), ptx.getX());
                    double endLng = d < -180.0 ? -180.0 : (d > 180.0 ? 180.0 : d);
                    d = Math.max(startPoint.getY(), ptx.getY());
                    double endLat = d < -90.0 ? -90.0 : (d > 90.0 ? 90.0 : d);

                    gcalc.setStartingGeographicPoint(startLng, startLat);
                    gcalc.setDestinationGeographicPoint(endLng, endLat);
                    distance += gcalc.getOrthodromicDistance();

                    startPoint = ptx;
                }
                if (mapUnits.isCompatible(SI.METER)) {
                    distance = Utils.convertUnits(mapUnits, SI.METER, distance);
                }
                return distance;
            }

        } catch (Exception ex) {
            System.err.println("MapController.computeDistance - " + ex.toString());
        }

        return distance;
    }

    /**
     * Computes full area of all selected polygons in the current working area.
     *
     * @return a full area of all selected polygons.
     */
    public double computeSelPolygonsArea() {
        double area = 0.0;
        if (selectionContext == null || selectionContext.getLayerCount() <= 0) {
            return area;
        } else {
            // Area is computed only when the selection layer is a polygon layer. Any other type, or no
            // selection, yields 0.
            int ltype = GisUtils.getMapLayerType(selectionContext.getLayer(0));
            if (ltype != GisUtils.LTYPE_POLYGONS) {
                return area;
            }
        }

        try {
            area = GisUtils.computeGeomAreaPerimeterLength(selectionContext.getLayers()[0].getFeatureSource().getFeatures(), true);
            if (mapData.getMapUnits().isCompatible(SI.METER)) {
                // Area is squared map units, so it is converted using the unit multiplied by
                // itself.
                Unit<?> sqm = mapData.getMapUnits().times(mapData.getMapUnits());
                area = Utils.convertUnits(sqm, SI.SQUARE_METRE, area);
            }
        } catch (Exception ex) {
            System.err.println("MapController.computeSelPolygonsArea - " + ex.toString());
        }

        return area;
    }

    /**
     * Computes geometries' length of all selected polygons/lines in the
     * current working area.
     *
     * @return a total length of all selected selected lines or geometries'
     * perimeters.
     */
    public double computeSelGeomPerimeterLength() {
        double length = 0.0;
        if (selectionContext == null || selectionContext.getLayerCount() <= 0) {
            return length;
        } else {
            int ltype = GisUtils.getMapLayerType(selectionContext.getLayer(0));
            // Length is returned for line and polygon layers only, meaning lines or polygon perimeters.
            if (ltype != GisUtils.LTYPE_POLYGONS && ltype != GisUtils.LTYPE_LINES) {
                return length;
            }
        }

        try {
            length = GisUtils.computeGeomAreaPerimeterLength(selectionContext.getLayers()[0].getFeatureSource().getFeatures(), false);
            if (mapData.getMapUnits().isCompatible(SI.METER)) {
                length = Utils.convertUnits(mapData.getMapUnits(), SI.METER, length);
            }
        } catch (Exception ex) {
            System.err.println("MapController.computeSelGeomPerimeterLength - " + ex.toString());
        }

        return length;
    }

    /**
     * Adds a new task (thread) creating a new vector buffer layer based on the
     * currently selected geometries. <br><b>Warning
     * </b>: <font color="#cc0000">This operation requires a PostGIS data
     * store to be set!</font>
     *
     * @param minBufSize - a minimum distance within which buffer should be built.
     * @param maxBufSize - a maximum distance within which buffer should be built.
     * @param dbCon - database connection to store the output in the working database.
     * @return a thread (task) ID or <b>null</b> if the task could not be started.
     */
    public String createTask_VecBuffer(double minBufSize, double maxBufSize, Connection dbCon) {
        if (selectionContext == null || selectionContext.getLayerCount() <= 0) {
            System.err.println("MapController.createVecBuffer - No selection found. Buffer could't be created!");
            return null;
        }

        if (mapData.getPostgisDataStore() == null) {
            System.err.println("MapController.createVecBuffer - Postgis data store is not set. Buffer could't be created!");
            return null;
        }

        // A negative minimum is treated as 0. The maximum must then be strictly greater than the
        // minimum, or no task is started.
        if (minBufSize < 0) {
            minBufSize = 0.0;
        }
        if (maxBufSize <= minBufSize) {
            return null;
        }

        MapLayer mapLayer = selectionContext.getLayer(0);
        return threadedOpExecutor.startTask_CreateVecBuffer(minBufSize, maxBufSize, mapLayer, dbCon, mapData.getPostgisDataStore());
    }

    /**
     * Adds a new task (thread) that performs vector overlay creation based on
     * the two given polygon layers.
     * <br><b>Warning</b>: <font color="#cc0000">This operation requires a
     * PostGIS data store to be set!</font>
     *
     * @param layerNameA - name (ID) of the first map layer.
     * @param layerNameB - name (ID) of the second map layer.
     * @param attrsA - attributes of the first map layer to pass to the
     *                  resulting overlay layer.
     * @param attrsB - attributes of the second map layer to pass to the
     *                  resulting overlay layer.
     * @param op - an operation to perform over the given layers.
     * @param split - a <b>boolean</b> flag indicating that overlay result
     *              should be split into multiple overlapping parts if
     *              <b>true</b> or not otherwise.
     * @param dbCon - database connection to store the output in the working database.
     * @return a thread (task) ID or <b>null</b> if the task could not be started.
     */
    public String createTask_VecOverlay(String layerNameA, String layerNameB, 
            String[] attrsA, String[] attrsB, int op, boolean split, Connection dbCon) {
        if (mapData.getPostgisDataStore() == null) {
            System.err.println("MapController.createVecOverlay - Postgis data store is not set. Overlay could't be created!");
            return null;
        }

        MapLayer mapLayerA = mapData.getMapLayerByID(layerNameA);
        MapLayer mapLayerB = mapData.getMapLayerByID(layerNameB);

        if (mapLayerA == null || mapLayerB == null) {
            System.err.println("MapController.createVecOverlay - Error finding map layers in context!");
            return null;
        }

        int layerTypeA = GisUtils.getMapLayerType(mapLayerA);
        int layerTypeB = GisUtils.getMapLayerType(mapLayerB);
        // Both layers must be polygon layers; any other type stops the overlay before a task is
        // created.
        if (layerTypeA != GisUtils.LTYPE_POLYGONS || layerTypeB != GisUtils.LTYPE_POLYGONS) {
            System.err.println("MapController.createVecOverlay - One of the layers has incorrect type (need polygons)!");
            return null;
        }

        return threadedOpExecutor.startTask_CreateVecOverlay(mapLayerA, mapLayerB, 
                attrsA, attrsB, op, split, dbCon, mapData.getPostgisDataStore());
    }

    /**
     * Brings the results of previously completed processes (threads) into a
     * map context. The map layers are supplied with the default styles. The
     * source thread results are deleted. <br>The method causes <b>notifyObservers</b>
     * to be called.
     *
     * @return an integer code of the result:
     * <li>0 - thread results have been successfully added;</li>
     * <li>1 - no completed threads exist;</li>
     * <li>2 - other error.</li>
     */
    public int getCompletedTaskResults() {
        try {
            MapLayerLegend legend;
            Vector<Object> vecLayers = threadedOpExecutor.getLayersFromCompletedTasks();
            Vector<Integer> vecTypes = threadedOpExecutor.getCompletedTaskTypes();
            if (vecLayers == null || vecLayers.isEmpty()) {
                return 1;
            }

            // The layer and task-type vectors are read in parallel, so index i in one must match
            // index i in the other. Buffer results get the default buffer legend, an overlay
            // gets a simple legend, and any other type gets a null legend.
            boolean failed = false;
            for (int i = 0; i < vecLayers.size(); i++) {
                MapLayer mapLayer = (MapLayer) vecLayers.get(i);
                int layerType = GisUtils.getMapLayerType(mapLayer);
                int resultType = vecTypes.get(i);

                legend = null;
                switch (resultType) {
                    case ThreadedOpExecutor.RASTER_BUFFER:
                    case ThreadedOpExecutor.VECTOR_BUFFER:
                        legend = MapLayerLegend.generateDefBufferLegend(layerType);
                        break;
                    case ThreadedOpExecutor.VECTOR_OVERLAY:
                        legend = MapLayerLegend.generateSimpleLegend(Color.DARK_GRAY, Color.RED, 150, 1);
                        break;
                }

                // A failed task has no layer, and an empty result cannot be added; either is
                // removed with the others below and the call answers 2.
                try {
                    mapData.addMapLayer(mapLayer, legend);
                } catch (Exception ex) {
                    System.err.println("MapController.getCompletedTaskResults - " + ex.toString());
                    failed = true;
                }
            }

            // Completed tasks are removed once all their layers have been added or refused.
            threadedOpExecutor.removeAllCompletedTasks();
            mapNeedRendering = true;
            selectionNeedRendering = true;
            this.setChanged();
            this.notifyObservers(new MapEvent(MapEvent.MAP_EVENT_CHANGESTATE, this, -1, "GetCompletedTaskResults"));

            return failed ? 2 : 0;

        } catch (Exception ex) {
            System.err.println("MapController.getCompletedTaskResults - " + ex.toString());
            return 2;
        }
    }

    /*****************************************************************************
     * OBSERVERS INTERFACE IMPLEMENTATION
     *****************************************************************************/

    /**
     * This method is called whenever the observed object (<b>MapData</b>
     * instance) is changed. An application calls an <b>Observable</b> object's
     * <b>notifyObservers</b> method to have all the object's observers notified
     * of the change.
     *
     * @param obj - the observable object (must be <b>MapData</b> object only).
     * @param arg an argument passed to the <b>notifyObservers</b> method.
     */
    @Override
    public void update(Observable obj, Object arg) {
        if (!(obj instanceof MapData)) {
            return;
        }

        // Every notification from MapData is expected to carry a MapEvent argument; a different
        // type fails the cast.
        MapEvent mapEvent = (MapEvent) arg;
        MapEvent mv;
        switch (mapEvent.getEventType()) {
            case MapEvent.MAP_EVENT_CHANGESTATE: { // Map refresh (redraw all) request
                // Refresh requests from the data redraw the base map but reuse the cached
                // selection image.
                mv = new MapEvent(MapEvent.MAP_EVENT_CHANGESTATE, this, -1, mapEvent.getEventDescr());
                changeStateAndNotifyObservers(true, false, mv);
                break;
            }
            case MapEvent.MAP_EVENT_ADD_LAYER: { // Layer addition
                mv = new MapEvent(MapEvent.MAP_EVENT_ADD_LAYER, this, mapEvent.getLayerIndex(), "AddLayer");
                changeStateAndNotifyObservers(true, true, mv);
                break;
            }
            case MapEvent.MAP_EVENT_DELETE_LAYER: { // Layer deletion
                // To select another existing layer as active if it
                // exists, otherwise unselect active layer:
                if (activeLayerName != null && activeLayerName.equals(mapEvent.getEventDescr())) {
                    int index = mapEvent.getLayerIndex();
                    if (index < 0) {
                        index = 0;
                    }

                    if (index < mapData.getMapLayerCount()) {
                        this.setActiveLayerName(index);
                    } else {
                        this.setActiveLayerName(mapData.getMapLayerCount() - 1);
                    }
                }

                // To clear selection (if it is applied to the deleted layer)
                if (selectionLayerId != null && selectionLayerId.equals(mapEvent.getEventDescr())) {
                    this.clearSelection(false);
                }

                mv = new MapEvent(MapEvent.MAP_EVENT_DELETE_LAYER, this, mapEvent.getLayerIndex(), mapEvent.getEventDescr());
                changeStateAndNotifyObservers(true, true, mv);
                break;
            }
            case MapEvent.MAP_EVENT_SHOWHIDE_LAYER: { // Layer showing/hiding
                mv = new MapEvent(MapEvent.MAP_EVENT_SHOWHIDE_LAYER, this, mapEvent.getLayerIndex(), "ShowHideLayer");
                updateSelectionVisibleState(mapEvent.getEventDescr());
                changeStateAndNotifyObservers(true, true, mv);
                break;
            }
            case MapEvent.MAP_EVENT_MOVE_LAYER: { // Layer moving (changing displaying order)
                mv = new MapEvent(MapEvent.MAP_EVENT_MOVE_LAYER, this, mapEvent.getLayerIndex(), "MoveLayer");
                changeStateAndNotifyObservers(true, true, mv);
                break;
            }
            case MapEvent.MAP_EVENT_CHANGELEGEND: { // Layer legend changes
                mv = new MapEvent(MapEvent.MAP_EVENT_CHANGELEGEND, this, mapEvent.getLayerIndex(), "ChangeLegend");
                changeStateAndNotifyObservers(true, true, mv);
                break;
            }
            // A feature capture change triggers a base map redraw only, and the selection is left as it is.
            case MapEvent.MAP_EVENT_CAPTURE_FEATURE: {
                mv = new MapEvent(MapEvent.MAP_EVENT_CAPTURE_FEATURE, this, -1, mapEvent.getEventDescr());
                changeStateAndNotifyObservers(true, false, mv);
                break;
            }
            case MapEvent.MAP_EVENT_ADD_FEATURE:
            case MapEvent.MAP_EVENT_EDIT_FEATURE:
            case MapEvent.MAP_EVENT_DELETE_FEATURE:
            case MapEvent.MAP_EVENT_MOVE_FEATURE:
            // Feature edits and undo/redo clear the selection silently before forwarding, so observers
            // receive only the forwarded event and no separate unselect event.
            case MapEvent.MAP_EVENT_UNDOREDO: {
                mv = new MapEvent(mapEvent.getEventType(), this, mapEvent.getLayerIndex(), mapEvent.getEventDescr());
                this.clearSelection(false);
                changeStateAndNotifyObservers(true, false, mv);
                break;
            }
        }
    }
}
