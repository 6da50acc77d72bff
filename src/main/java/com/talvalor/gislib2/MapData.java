/*
 * Holds a vector map model around a GeoTools MapContext and reports each change to observers as a
 * MapEvent. Layers enter through addMapLayer, which validates the layer, sets or checks the
 * context CRS, builds a LayerLegInfo when none is given, styles the layer from its legend and
 * records the legend under the layer id. Later lookups find layers by scanning the context and
 * comparing ids from GisUtils.getMapLayerID. Feature editing is handed to a FeatureCreator, a
 * FeaturesCapture and a FeaturesClipboard made on first use, and each successful storage write is
 * followed by an event whose text lists the layer id and feature ids. Edits posted by other code
 * flow through UndoableEditSupport into a bounded UndoManager, and after undo or redo the capture
 * is rebuilt from its stored ids.
 */
package com.talvalor.gislib2;

import com.talvalor.gislib2.legend.LayerLegInfo;
import com.talvalor.gislib2.legend.LegToStyleBuilder;
import com.talvalor.gislib2.legend.MapLayerLegend;
import com.talvalor.gislib2.maped.FeatureCreator;
import com.talvalor.gislib2.maped.FeaturesCapture;
import com.talvalor.gislib2.maped.FeaturesClipboard;
import com.talvalor.gislib2.utils.GisUtils;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Vector;

import javax.measure.unit.Unit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.geotools.data.DataAccess;
import org.geotools.map.MapContext;
import org.geotools.map.MapLayer;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.geotools.renderer.GTRenderer;
import org.geotools.renderer.lite.StreamingRenderer;
import org.geotools.styling.Style;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

//
//===========================================================================
/**
 *   MapData - base class to support vector map data model
 */
public class MapData extends Observable {
    /**
     * Shared model behind every renderer from getRendererInstance; created with a null CRS, which
     * initMapDataCRS or the Unit constructor later sets.
     */
    private MapContext mapContext = new MapContext((CoordinateReferenceSystem) null);
    /**
     * Envelope covering the loaded layers; null until the first layer is added and recomputed only
     * in addMapLayerToContext, so isMapDataValid reports false while it is null or empty.
     */
    private Envelope mapBounds = null;
    /**
     * Units of map coordinates; while null, the next added layer sets both the context CRS and
     * these units instead of being checked against them.
     */
    private Unit mapUnits = null;
    /**
     * Held only for callers through the getter and setter; no other method here reads it.
     */
    private DataAccess postgisDataStore = null;
    /**
     * Legend per layer, keyed by the id from GisUtils.getMapLayerID; filled after a layer joins
     * the context, replaced by setMapLayerLegend and removed by deleteMapLayer, so its keys follow
     * the loaded layers.
     */
    private Hashtable<String, LayerLegInfo> mapLayerLeg = new Hashtable<String, LayerLegInfo>();

    /**
     * Turns a LayerLegInfo into a Style, both for normal drawing and, with the last argument true,
     * for selected features.
     */
    private LegToStyleBuilder legToStyleBuilder = new LegToStyleBuilder();
    /**
     * Set by callers; addNewFeatureToStorage does nothing and returns false while it is null.
     */
    private FeatureCreator featureCreator = null;
    /**
     * Current selection of features on one layer; edit, move, delete, copy and cut all act on it
     * and fail or return false when it is null.
     */
    private FeaturesCapture featuresCapture = null;
    /**
     * Created on the first copy or cut and kept afterwards, so pasteFeatures throws until one of
     * those has run.
     */
    private FeaturesClipboard featuresClipboard = null;

    /**
     * Receives edits from undoSupport once initUndoSystem registers it as a listener.
     */
    private UndoManager undoManager = new UndoManager();
    /**
     * Entry point for postUndoableEdit; it forwards each posted edit to its listeners, here the
     * undoManager.
     */
    private UndoableEditSupport undoSupport = new UndoableEditSupport();


    //-----------------------------------------------------------------------
    /**
     *  Constructor - initialize MapData context without CRS
     *  and other map parameters!
     */
    public MapData () throws IllegalArgumentException {

        // Leaves both CRS and map units unset, so the first layer added decides them through
        // checkCompatibilityAndInitCRS.
        super();

        initUndoSystem();
    }

    //-----------------------------------------------------------------------
    /**
     *  Constructor - initialize MapData context with specified CRS
     *  and other map parameters!
     */
    public MapData (CoordinateReferenceSystem crs)
                    throws IllegalArgumentException {
        // Sets CRS and units first; initMapDataCRS throws for a null CRS, one with fewer than two
        // dimensions or axes with different units, and afterwards every added layer is checked
        // against this CRS.
        super();

        initMapDataCRS(crs);

        //undo system init
        initUndoSystem();

    }

    //-----------------------------------------------------------------------
    /**
     *  Constructor - initialize MapData context without CRS
     *  but with specified map units, for example - pixels!
     */
    public MapData (Unit mapUnits) throws IllegalArgumentException {

        // Without units there is nothing to define the coordinate space, since no CRS is given
        // either.
        super();

        if (mapUnits == null) {
            throw new IllegalArgumentException
                ("MapData.MapData - No CRS and map units specified!");
        }

        //fake CRS for engine compatibility
        CoordinateReferenceSystem crs = DefaultEngineeringCRS.GENERIC_2D;
        // Set directly rather than through initMapDataCRS, so mapUnits keeps the caller's unit
        // instead of the generic system's axis unit; because mapUnits is then non-null, added
        // layers are checked against this generic CRS instead of replacing it.
        mapContext.setCoordinateReferenceSystem(crs);

        //actual map units - pixels or something like Grid CS
        this.mapUnits = mapUnits;

        //undo system init
        initUndoSystem();

    }


    //-----------------------------------------------------------------------
    /**
     *  Initialization of UndoManager and UndoableEditSupport
     */
    private void initUndoSystem() {

        // The manager keeps at most ten edits; once an eleventh is added the oldest is discarded
        // and can no longer be undone.
        undoManager.setLimit(10);
        // Without this registration postUndoableEdit would reach no manager and undoEdit would
        // never find anything to undo.
        undoSupport.addUndoableEditListener(undoManager);

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Check coordinate reference system compatibility for the current map
     *  context and if its initial setting - initialize CRS for the map
     *  context with the map layer CRS instead!
     */
    private void checkCompatibilityAndInitCRS (MapLayer mapLayer)
                     throws IllegalArgumentException {

        // CRS declared by the layer's feature schema, not taken from its style or bounds.
        CoordinateReferenceSystem crs =
            mapLayer.getFeatureSource().getSchema().getCoordinateReferenceSystem();

        boolean needCheck = true;
        // Unset units mean no CRS has been set yet (only the no-argument constructor leaves them
        // null), so this layer's CRS becomes the map's and no comparison is made; initMapDataCRS
        // then sets mapUnits, so later layers are checked.
        if (mapUnits == null) {
            initMapDataCRS(crs);
            needCheck = false;
        }

        // Applies when the map already has units, whether from a constructor or an earlier layer;
        // the test itself is GisUtils.checkCrsCompatibility.
        if (needCheck &&
            !GisUtils.checkCrsCompatibility
                        (mapContext.getCoordinateReferenceSystem(), crs)) {
            throw new IllegalArgumentException
                ("MapData.checkCompatibilityAndInitCRS - Map layer has " +
                 "incorrect coordinate reference system for the current " +
                 "context!");
        }
    }


    //-----------------------------------------------------------------------
    /**
     *  Initialize MapData CRS for the current map layer CRS
     */
    private void initMapDataCRS (CoordinateReferenceSystem crs)
                 throws IllegalArgumentException {

        // Both checks come before any field is touched, so a rejected CRS leaves the context and
        // units unchanged.
        if (crs == null || crs.getCoordinateSystem().getDimension()<2) {

           throw new IllegalArgumentException
               ("MapData.initMapDataCRS - CRS is not specified or " +
                "dimension less than 2D!");
        }

        //TODO: if only one of them has the same units, then just notify
        //user about that and continue!
        if (!crs.getCoordinateSystem().getAxis(0).getUnit()
             .equals(crs.getCoordinateSystem().getAxis(1).getUnit())) {

            // Reached when axis 0 and axis 1 report different units, for example metres and
            // degrees; a single mapUnits value could not describe both.
            throw new IllegalArgumentException
                ("MapData.initMapDataCRS - Map axis with the different " +
                 "map units are not supported!");
        }

        // Units are taken from axis 0, which the check above has made equal to axis 1; a projected
        // CRS in metres on both axes gives metres.
        mapContext.setCoordinateReferenceSystem(crs);
        mapUnits = crs.getCoordinateSystem().getAxis(0).getUnit();

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Add map layer to the map context
     */
    private void addMapLayerToContext (MapLayer mapLayer, LayerLegInfo legInfo)
        throws Exception {

        // Callers pass either a given or a generated legend, so this rejects legend info that
        // carries no MapLayerLegend.
        if (legInfo == null ||
            legInfo.getLayerLegend() == null) {

            throw new IllegalArgumentException
                ("MapData.addMapLayer - Map layer legend is not specified!");
        }

        // The style is built before the layer enters the context, so observers and renderers never
        // see the layer unstyled; false asks for the normal style rather than the selection style.
        mapLayer.setStyle(legToStyleBuilder.genMapLayerStyle(mapLayer,
                                                             legInfo,
                                                             false));

        //finally - add new map layer to the context
        boolean added = mapContext.addLayer(mapLayer);
        // The legend is stored and the bounds updated only after this succeeds, so a failed add
        // leaves mapLayerLeg and mapBounds untouched.
        if (!added) {
            throw new Exception ("MapData.addMapLayer - Error occured during " +
                                 "adding map layer to the context!");
        }

        String layerID = GisUtils.getMapLayerID(mapLayer);
        mapLayerLeg.put(layerID, legInfo);

        // First layer, or no usable bounds yet: take the bounds of all layers in the context.
        if (mapBounds==null || mapBounds.isNull())
            mapBounds = mapContext.getLayerBounds();
        else {
            // Bounds are recomputed only when the new layer reaches outside them; with map bounds
            // 0..100 by 0..100, a layer at 10..20 keeps them, while one at 90..150 triggers a full
            // recompute over all layers.
            Envelope layerBounds = mapLayer.getBounds();
            if (!mapBounds.contains(layerBounds))
                mapBounds = mapContext.getLayerBounds();
        }

        // setChanged must come first, since Observable.notifyObservers does nothing unless the
        // changed flag is set, and it clears the flag afterwards.
        setChanged(); //model changed - layer was added
        // The index is the layer count minus one, the last position in the stack, where the new
        // layer sits.
        notifyObservers(new MapEvent(MapEvent.MAP_EVENT_ADD_LAYER,
                                     this,
                                     mapContext.getLayerCount()-1,
                                     layerID));

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Reinit FeaturesCapture after undo / redo
     */
    private void reinitFeaturesCapture() {

        // After an undo or redo the stored features may differ, so the capture is re-initialised
        // from its own layer id and fid list; with no capture, or a missing id or list, it is left
        // as it is.
        if (featuresCapture != null) {
            String lid = featuresCapture.getLayerId();
            Vector<String> fids = featuresCapture.getVecCapturedFid();
            if (lid != null && fids != null)
                featuresCapture.init(fids, lid);
        }
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Convert vector of fids to the comma - separated string of fids!
     */
    private String vecToCommaSeparatedString (Vector<String> vec) {

        // Null or empty input yields null rather than an empty string; the edit, move and delete
        // callers replace that null with an empty string.
        if (vec == null || vec.size()<=0) {
            return null;
        }

        // Ids are joined in vector order with a comma before each id but the first, so ["12",
        // "15"] becomes "12,15".
        String str = "";
        for (int i=0; i<vec.size(); i++) {
            if (i>0) str += ",";
            str += vec.get(i);
        }
        return str;
    }


    //-----------------------------------------------------------------------
    /**
     *  get GTRenderer instance
     */
    public GTRenderer getRendererInstance()  {

        // A new renderer is made on each call, but each is bound to the same shared context, so
        // later layer, style or visibility changes show in all of them.
        GTRenderer renderer = new StreamingRenderer();

        renderer.setContext(mapContext);

        return renderer;
    }


    //-----------------------------------------------------------------------
    /**
     *  get postgis DataAccess instance
     */
    public DataAccess getPostgisDataStore()  {

        return postgisDataStore;
    }


    //-----------------------------------------------------------------------
    /**
     *  set postgis DataAccess instance
     */
    public void setPostgisDataStore(DataAccess dataStore)  {

        postgisDataStore = dataStore;
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  get map bounds
     */
    public Envelope getMapBounds() {
        return mapBounds;
    }


    //-----------------------------------------------------------------------
    /**
     *  get map units
     */
    public Unit getMapUnits() {
        return mapUnits;
    }


    //-----------------------------------------------------------------------
    /**
     *  get map coordinate reference system
     */
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {

        return mapContext.getCoordinateReferenceSystem();
    }


    //-----------------------------------------------------------------------
    /**
     *  get area of interest envelope
     */
    public Envelope getAreaOfInterest() {

        return mapContext.getAreaOfInterest();
    }


    //-----------------------------------------------------------------------
    /**
     *  set area of interest envelope
     */
    public void setAreaOfInterest(Envelope areaOfInterest) {

        // A null or null-state envelope is ignored, so the previous area of interest stays in
        // force.
        if (areaOfInterest == null || areaOfInterest.isNull()) {
            return;
        }

        // The envelope is passed as being in the map's own CRS.
        mapContext.setAreaOfInterest (areaOfInterest,
                                      mapContext.getCoordinateReferenceSystem());

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  get map layer count
     */
    public int getMapLayerCount() {
        return mapContext.getLayerCount();
    }


    //-----------------------------------------------------------------------
    /**
     *  get MapLayer by given layerID!
     */
    public MapLayer getMapLayerByID(String layerID) {

        // Returns null for an empty map or a null id without scanning.
        if (mapContext == null || mapContext.getLayerCount() <=0 ||
            layerID == null)
            return null;

        int sz = mapContext.getLayerCount();
        try {
            MapLayer ml;
            String lid;
            // Linear scan in stack order; the first layer whose id equals layerID exactly, with
            // case mattering, is returned.
            for (int i=0; i<sz; i++) {
                ml = mapContext.getLayer(i);
                lid = GisUtils.getMapLayerID(ml);

                if (layerID.equals(lid)) {
                    return ml;
                }
            }
        }
        catch (Exception ex) {
            // Any failure while reading layers or ids is printed and reported as not found rather
            // than thrown.
            System.err.println("MapData.getMapLayerByID - " + ex.toString());
            return null;
        }

        return null;
    }


    //-----------------------------------------------------------------------
    /**
     *  get MapLayer by given layerIndex!
     */
    public MapLayer getMapLayerByIndex(int layerIndex) {

        MapLayer mapLayer = null;
        
        // Out-of-range indexes, negative or at least the layer count, give null instead of an
        // exception.
        if (layerIndex >= 0 && 
            layerIndex < mapContext.getLayerCount()) 
        {                    
            mapLayer = mapContext.getLayer(layerIndex);
        }
        
        return mapLayer;
    }


    //-----------------------------------------------------------------------
    /**
     *  get MapLayer index by given layerID!
     */
    public int getMapLayerIndex(String layerID) {

        if (mapContext == null || mapContext.getLayerCount() <=0 ||
            layerID == null)
            return -1;

        int sz = mapContext.getLayerCount();
        try {
            MapLayer ml;
            String lid;
            // Same scan as getMapLayerByID but returning the position, with -1 for no match, an
            // empty map or a null id.
            for (int i=0; i<sz; i++) {
                ml = mapContext.getLayer(i);
                lid = GisUtils.getMapLayerID(ml);

                if (layerID.equals(lid)) {
                    return i;
                }
            }
        }
        catch (Exception ex) {
            System.err.println("MapData.getMapLayerIndex - " + ex.toString());
            return -1;
        }

        return -1;
    }


    //-----------------------------------------------------------------------
    /**
     *  get all layer ids
     */
    public String[] getMapLayersIDs() {

        int sz = getMapLayerCount();
        // The array has one entry per layer in stack order, so an empty map gives a zero-length
        // array, not null.
        String[] lids = new String[sz];
        MapLayer ml;
        for (int i=0; i<sz; i++){
            ml = mapContext.getLayer(i);
            lids[i] = GisUtils.getMapLayerID(ml);
        }
        return lids;
    }


    //-----------------------------------------------------------------------
    /**
     *  check the map data contains any layers?
     */
    public boolean isMapDataValid() {

        // Valid means at least one layer and usable bounds; addMapLayerToContext normally sets
        // both together.
        if (mapContext == null || mapContext.getLayerCount() <=0) {
            return false;
        }

        if (mapBounds == null || mapBounds.isNull()) {
            return false;
        }

        return true;
    }


    //-----------------------------------------------------------------------
    /**
     *  Check the map layer with given layerID  loaded to the map context
     */
    public boolean isLayerLoadedToContext(String layerID) {

        if (mapContext == null) {
            return false;
        }

        // Null and empty ids are never treated as loaded.
        if (layerID == null || layerID.length()<=0) {
            return false;
        }

        int sz = mapContext.getLayerCount();
        if (sz<=0)
            return false;

        MapLayer mapLayer;
        String layerID2;

        for (int i=0; i<sz; i++) {
            mapLayer = mapContext.getLayer(i);

            layerID2 = GisUtils.getMapLayerID (mapLayer);
            // Case is ignored here, so an id of "roads" matches a loaded layer "Roads";
            // addMapLayer relies on this for its duplicate check.
            if (layerID.equalsIgnoreCase(layerID2)) {
                return true;
            }
        }

        return false;
    }

    //-----------------------------------------------------------------------
    /**
     *  Append new vector layer to the existed map context...
     *  Layer must have CRS compatible with the current map context CRS;
     *  the first added layer initializes the context CRS if map units
     *  are not yet known.
     *
     *  throw IllegalArgumentException on checks error;
     */
    public void addMapLayer (MapLayer mapLayer, LayerLegInfo llinfo)
                     throws Exception  {

        // Layers with no bounds or empty bounds are refused before any state changes.
        if (mapLayer == null || mapLayer.getBounds()==null
            || mapLayer.getBounds().isEmpty()) {

            throw new IllegalArgumentException
                ("MapData.addMapLayer - Map layer is empty or incorrect!");
        }

        String layerID = GisUtils.getMapLayerID(mapLayer);
        // The duplicate check runs before the CRS step, so a rejected duplicate cannot alter the
        // map's CRS or units.
        if (isLayerLoadedToContext(layerID)) {
            throw new IllegalArgumentException
                ("MapData.addMapLayer - Map layer with the given ID already exists!");
        }

        // May throw IllegalArgumentException for an incompatible CRS, and for the first layer of a
        // map without units it sets the CRS and units.
        checkCompatibilityAndInitCRS (mapLayer);

        // With no legend given, a default one is generated from the layer itself.
        if (llinfo==null) {
            llinfo = legToStyleBuilder.genMapLayerDefLegend(mapLayer);
        }

        //finally - add new map layer to the context
        addMapLayerToContext (mapLayer, llinfo);

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *   The same as above, but the legend info is built from the given
     *   MapLayerLegend and classified attribute name / type;
     *   if no legend is given, the default legend is generated.
     */
    public void addMapLayer (MapLayer mapLayer,
                 MapLayerLegend legend, String legAttrName, int legAttrType)
        throws Exception {

        // Same checks as the LayerLegInfo overload, in the same order.
        if (mapLayer == null || mapLayer.getBounds()==null
            || mapLayer.getBounds().isEmpty()) {

            throw new IllegalArgumentException
                ("MapData.addMapLayer - Map layer is empty or incorrect!");
        }

        String layerID = GisUtils.getMapLayerID(mapLayer);
        if (isLayerLoadedToContext(layerID)) {
            throw new IllegalArgumentException
                ("MapData.addMapLayer - Map layer with the given ID already exists!");
        }

        checkCompatibilityAndInitCRS (mapLayer);

        LayerLegInfo llinfo = null;
        if (legend == null) {
            llinfo = legToStyleBuilder.genMapLayerDefLegend(mapLayer);
        }
        else {
            // Legend info combines the layer's type from GisUtils with the given legend and
            // classification attribute, and is tagged with the layer id.
            int  layerType = GisUtils.getMapLayerType(mapLayer);
            llinfo = new LayerLegInfo
				(layerType, legend, legAttrName, legAttrType);
            llinfo.setLayerID(layerID);
        }

        //finally - add new map layer to the context
        addMapLayerToContext(mapLayer, llinfo);
        return;
    }
    public void addMapLayer (MapLayer mapLayer, MapLayerLegend legend)

        throws Exception {

        // No classification attribute: a null name and -1 as the attribute type.
        addMapLayer(mapLayer, legend, null, -1);
        return;
    }
    public void addMapLayer (MapLayer mapLayer) throws Exception {
        // The cast selects the MapLayerLegend overload; a null legend there leads to the default
        // legend.
        addMapLayer (mapLayer, (MapLayerLegend) null);
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Delete map layer from map context
     */
    public void deleteMapLayer(String layerId)
        throws Exception {

        // Blank ids, including ones made only of spaces, are refused with an exception rather than
        // ignored.
        if (layerId == null || layerId.trim().length()<=0) {
            throw new Exception
                ("MapData.deleteMapLayer - Layer id is not correct!");
        }

        MapLayer mapLayer = getMapLayerByID(layerId);
        if (mapLayer == null) {
            throw new Exception
                ("MapData.deleteMapLayer - Map layer \""
                + layerId + "\" is not found!");
        }

        // The index is read before removal, because afterwards the layer is no longer in the
        // context; observers get the position it had.
        int index = mapContext.indexOf(mapLayer);

        mapContext.removeLayer(mapLayer);

        // The legend entry goes with the layer, so getMapLayerLegend returns null for this id
        // afterwards.
        mapLayerLeg.remove(layerId);

        setChanged();
        notifyObservers(new MapEvent(MapEvent.MAP_EVENT_DELETE_LAYER,
                                     this,
                                     index,
                                     layerId));
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Move layer position in layer stack
     */
    public void moveMapLayer (int sourcePos, int destinationPos) {

        if (mapContext == null)
            return;

        int lcount = mapContext.getLayerCount();
        // Invalid positions, or moving a layer onto itself, return silently and send no event.
        if (sourcePos < 0 || sourcePos >= lcount)
            return;

        if (destinationPos < 0 || destinationPos >= lcount
            || sourcePos == destinationPos) {
            return;
        }

        mapContext.moveLayer(sourcePos, destinationPos);

        setChanged();
        // The event carries the destination index and a fixed text rather than a layer id.
        notifyObservers(new MapEvent(MapEvent.MAP_EVENT_MOVE_LAYER,
                                     this,
                                     destinationPos,
                                     "LayerMoved"));
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Set map layer visible/invisible
     */
    public void setVisible (String layerId, boolean visible) {

        // Unknown ids are ignored and send no event.
        MapLayer mapLayer = getMapLayerByID (layerId);
        if (mapLayer == null) {
            return;
        }

        // The position is read only for the event; visibility is set on the layer object the
        // context holds.
        int index = mapContext.indexOf (mapLayer);
        mapLayer.setVisible (visible);

        setChanged();
        notifyObservers(new MapEvent(MapEvent.MAP_EVENT_SHOWHIDE_LAYER,
                                     this,
                                     index,
                                     layerId));
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Set multiple map layers visible/invisible
     */
    public void setVisible (Vector<String> layerIds, boolean visible) {

        if (layerIds == null || layerIds.size() <= 0) {
            return;
        }

        // Only ids that were found are collected, comma-separated, so for ["a", "x", "b"] with "x"
        // unknown the event text is "a,b".
        String lids = "";
        MapLayer mapLayer;
        for (String lid : layerIds) {

            mapLayer = getMapLayerByID (lid);
            if (mapLayer == null) {
               continue;
            }

            mapLayer.setVisible (visible);

            if (lids.length()>0) lids += ",";
            lids += lid;
        }

        // One event covers the whole batch, with index -1, and is sent even when no id matched and
        // the text is empty.
        setChanged();
        notifyObservers(new MapEvent(MapEvent.MAP_EVENT_SHOWHIDE_LAYER, this, -1, lids));

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  get selected payload attribute for such classified maps
     */
    public String getMapLayerSelAttr(String layerName) {

        if (layerName == null) {
            return null;
        }

        // The table is keyed by layer id, so layerName must be a layer id to match.
        LayerLegInfo legInfo = mapLayerLeg.get(layerName);
        if (legInfo == null) {
            return null;
        }
        return legInfo.getAttrName();
    }


    //-----------------------------------------------------------------------
    /**
     *  get the specified map layer legend info
     *   - must be used for rendering features!
     */
    public LayerLegInfo getMapLayerLegend(String layerID) {

        if (layerID == null) {
            return null;
        }

        return mapLayerLeg.get(layerID);
    }


    //-----------------------------------------------------------------------
    /**
     *  Set the specified map layer legend and regenerate the layer style
     */
    public void setMapLayerLegend(String layerID, LayerLegInfo legend) {

        MapLayer mapLayer = getMapLayerByID (layerID);
        if (mapLayer == null) {
            return;
        }

        // The style is regenerated before the table entry is replaced, so both change together; an
        // unknown id changes nothing and sends no event.
        mapLayer.setStyle(legToStyleBuilder.genMapLayerStyle(mapLayer,
                                                             legend,
                                                             false));
        mapLayerLeg.put(layerID, legend);
        int index = mapContext.indexOf (mapLayer);

        setChanged();
        notifyObservers(new MapEvent(MapEvent.MAP_EVENT_CHANGELEGEND,
                                     this,
                                     index,
                                     layerID));
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *   Returns the style for the selected layer features on the screen
     */
    public Style createSelFeaturesStyle(String layerName) {

        MapLayer mapLayer = getMapLayerByID (layerName);
        if (mapLayer == null) {
            return null;
        }

        // The legend comes from the table; true asks LegToStyleBuilder for the selection style.
        LayerLegInfo legInfo = mapLayerLeg.get(layerName);

        return legToStyleBuilder.genMapLayerStyle(mapLayer, legInfo, true);
    }


    //-----------------------------------------------------------------------
    /**
     *  correctly shuts down all
     */
    public void dispose() {

        // Only the context is disposed; capture, clipboard and undo history are left as they are.
        mapContext.dispose();
        return;
    }	
	

    //-----------------------------------------------------------------------
    /**
     *  FEATURE CREATOR METHODS!
     */
    public FeatureCreator getFeatureCreator() {

        return featureCreator;
    }


    //-----------------------------------------------------------------------
    public void setFeatureCreator (FeatureCreator fc) {

        featureCreator = fc;
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  FEATURES CAPTURE METHODS!
     */
    public FeaturesCapture getFeaturesCapture() {

        return featuresCapture;
    }


    //-----------------------------------------------------------------------
    /**
     *  Set features capture and notify observers
     */
    public void setFeaturesCapture (FeaturesCapture fc) {

        // Notifies by default; the two-argument form with false swaps the capture without an
        // event.
        setFeaturesCapture(fc, true);
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Set features capture, optionally notifying observers
     */
    public void setFeaturesCapture (FeaturesCapture fc, boolean notify) {

        // Stored even when null; unlike releaseFeaturesCapture, the previous capture is not
        // cleared.
        featuresCapture = fc;
        if (notify) {
            setChanged();
            notifyObservers(new MapEvent(MapEvent.MAP_EVENT_CAPTURE_FEATURE,
                                         this,
                                         -1,
                                         null));
        }
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Clear and drop the current features capture
     */
    public void releaseFeaturesCapture() {

        if (featuresCapture != null) {

            // The layer id is read before clearing so the event can still name the layer that held
            // the selection.
            String lid = featuresCapture.getLayerId();

            featuresCapture.clear();
            featuresCapture = null;
            setChanged();
            notifyObservers(new MapEvent(MapEvent.MAP_EVENT_CAPTURE_FEATURE,
                                         this,
                                         -1,
                                         lid));

        }

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Check if functions forFeaturesCapture can be used or not
     */
    public boolean featuresCaptureExists() {

        // True only when a capture exists and holds at least one feature id.
        if (featuresCapture == null) {
            return false;
        }

        Vector<String> fids = featuresCapture.getVecCapturedFid();

        if (fids == null || fids.size() <= 0) {
            return false;
        }

        return true;
    }


    //-----------------------------------------------------------------------
    /**
     *  Create specified geom types features on the specified map layer
     */
    public boolean addNewFeatureToStorage() {

        if (featureCreator == null) {
            return false;
        }

        // Null from the creator means nothing was created, so no event is sent.
        Vector<String> fids = featureCreator.createFeatureAndAddToLayer();
        if (fids == null) {
            return false;
        }

        // The event text has the form type=Add;lid=<layer>;fids=<ids>, for example
        // type=Add;lid=roads;fids=12,15.
        String lid = featureCreator.getLastEditedLid();

        setChanged();
        notifyObservers(new MapEvent(MapEvent.MAP_EVENT_ADD_FEATURE,
                                     this,
                                     -1,
                                     "type=Add"
                                       + ";lid=" + lid
                                       + ";fids=" + vecToCommaSeparatedString(fids) ));
        return true;
    }


    //-----------------------------------------------------------------------
    /**
     *  Write edits of the captured features (such as vertex deletion
     *  or insertion) to the storage
     */
    public boolean writeUpdatedFeaturesToStorage(int vertexIndex) {

        if (featuresCapture == null) {
            return false;
        }

        // Ids are read before the storage write so the event lists the features captured when the
        // edit began.
        Vector<String> fids = featuresCapture.getVecCapturedFid();

        // Only a successful write sends an event; on failure false is returned with no
        // notification.
        boolean ok = featuresCapture.writeUpdatedFeaturesToStorage(vertexIndex);
        if (ok) {

            String lid = featuresCapture.getLayerId();
            String strFids = vecToCommaSeparatedString(fids);
            if (strFids == null) strFids = "";

            setChanged();
            // Here the event index carries the vertex index instead of a layer position.
            notifyObservers(new MapEvent(MapEvent.MAP_EVENT_EDIT_FEATURE,
                                         this,
                                         vertexIndex,
                                         "type=Edit"
                                         + ";lid=" + lid
                                         + ";fids=" + strFids));
        }
        return ok;
    }

    //the same for the given point
    public boolean writeUpdatedFeaturesToStorage(Point2D ptx) {

        if (featuresCapture == null) {
            return false;
        }

        // Same flow as the vertex-index form, but the edit is located by a point and the event
        // index is -1.
        Vector<String> fids = featuresCapture.getVecCapturedFid();

        boolean ok = featuresCapture.writeUpdatedFeaturesToStorage(ptx);
        if (ok) {

            String lid = featuresCapture.getLayerId();
            String strFids = vecToCommaSeparatedString(fids);
            if (strFids == null) strFids = "";

            setChanged();
            notifyObservers(new MapEvent(MapEvent.MAP_EVENT_EDIT_FEATURE,
                                         this,
                                         -1,
                                         "type=Edit"
                                         + ";lid=" + lid
                                         + ";fids=" + strFids));
        }
        return ok;
    }


    //-----------------------------------------------------------------------
    /**
     *  Move the captured features in the storage by dx, dy
     */
    public boolean moveCapturedFeaturesInStorage (double dx, double dy) {

        if (featuresCapture == null) {
            return false;
        }

        Vector<String> fids = featuresCapture.getVecCapturedFid();

        // dx and dy are offsets in map units; the event is of type Move with the same lid and fids
        // text as edits.
        boolean ok = featuresCapture.moveFeaturesInStorage (dx, dy);
        if (ok) {

            String lid = featuresCapture.getLayerId();
            String strFids = vecToCommaSeparatedString(fids);
            if (strFids == null) strFids = "";

            setChanged();
            notifyObservers(new MapEvent(MapEvent.MAP_EVENT_MOVE_FEATURE,
                                         this,
                                         -1,
                                         "type=Move"
                                         + ";lid=" + lid
                                         + ";fids=" + strFids));
        }
        return ok;
    }


    //-----------------------------------------------------------------------
    /**
     *  Delete the captured features from the storage
     */
    public boolean deleteCapturedFeaturesFromStorage() {

        // Deletion also requires the capture to report isCaptureVertex; otherwise nothing is
        // written and false is returned.
        if (featuresCapture == null || !featuresCapture.isCaptureVertex()) {
            return false;
        }

        Vector<String> fids = featuresCapture.getVecCapturedFid();

        boolean ok = featuresCapture.deleteCapturedFeaturesFromStorage();
        if (ok) {

            String lid = featuresCapture.getLayerId();
            String strFids = vecToCommaSeparatedString(fids);
            if (strFids == null) strFids = "";

            // After deletion the capture names features no longer in storage, so it is cleared and
            // dropped before observers are told.
            featuresCapture.clear();
            featuresCapture = null;

            setChanged();
            notifyObservers(new MapEvent(MapEvent.MAP_EVENT_DELETE_FEATURE,
                                         this,
                                         -1,
                                         "type=Delete"
                                         + ";lid=" + lid
                                         + ";fids=" + strFids));
        }
        return ok;
    }


    //-----------------------------------------------------------------------
    /**
     *  Copy captured geometry to the clipboard
     */
    public void copyCapturedFeatures() throws Exception {

        if (featuresClipboard == null) {
            // The clipboard is made on first use and holds a reference to this MapData.
            featuresClipboard = new FeaturesClipboard(this);
        }

        // Copy needs a capture that reports isCaptureVertex and has both a layer id and a fid
        // list; otherwise an exception is thrown and nothing is copied.
        if (featuresCapture == null || !(featuresCapture.isCaptureVertex()) ) {
            throw new Exception("No features captured! Copy failed!");
        }

        String  lid = featuresCapture.getLayerId();
        Vector<String> fids = featuresCapture.getVecCapturedFid();

        if (lid == null || fids == null) {
            throw new Exception("No features captured! Copy failed!");
        }

        // Copy sends no event from this method.
        featuresClipboard.copy(lid, fids);

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Cut (clear feature after) captured geometry to the clipboard
     */
    public void cutCapturedFeatures() throws Exception {

        if (featuresClipboard == null) {
            featuresClipboard = new FeaturesClipboard(this);
        }

        if (featuresCapture == null || !(featuresCapture.isCaptureVertex()) ) {
            throw new Exception("No features captured! Cut failed!");
        }

        String  lid = featuresCapture.getLayerId();
        Vector<String> fids = featuresCapture.getVecCapturedFid();

        if (lid == null || fids == null) {
            throw new Exception("No features captured! Cut failed!");
        }

        // Unlike delete, cut sends no event here and leaves featuresCapture in place.
        featuresClipboard.cut(lid, fids);

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Paste geometry from the clipboard
     *  TODO: check layerId for compatibility
     */
    public void pasteFeatures(String layerId) throws Exception  {

        // Paste needs a clipboard that holds features; the target layerId is passed on as given.
        if (featuresClipboard == null || !(featuresClipboard.containsFeatures())) {
            throw new Exception ("No features found to paste!");
        }

        featuresClipboard.paste (layerId);

        setChanged();
        // Reported as a feature edit with no payload, so observers cannot tell from this event
        // which features were added.
        notifyObservers(new MapEvent(MapEvent.MAP_EVENT_EDIT_FEATURE,
                                     this,
                                     -1,
                                     null));

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Undo created action...
     */
    public void undoEdit() {

        if (undoManager.canUndo()) {

            // Undo runs first and the capture is rebuilt next, so observers notified afterwards
            // see a selection matching the restored storage.
            undoManager.undo();

            reinitFeaturesCapture();

            setChanged();
            notifyObservers(new MapEvent(MapEvent.MAP_EVENT_UNDOREDO,
                                         this, -1, null));
        }

        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  Redo some cancelled edits back...
     */
    public void redoEdit() {

        if (undoManager.canRedo()) {

            // Mirrors undoEdit: redo, rebuild the capture, then send one UNDOREDO event.
            undoManager.redo();

            reinitFeaturesCapture();

            setChanged();
            notifyObservers(new MapEvent(MapEvent.MAP_EVENT_UNDOREDO,
                                         this, -1, null));
        }
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  post undoable edit to the undo manager
     */
    public void postUndoableEdit(UndoableEdit ue) {

        // Goes through undoSupport rather than straight to undoManager, so any other registered
        // listener also receives the edit.
        undoSupport.postEdit(ue);
        return;
    }


    //-----------------------------------------------------------------------
    /**
     *  method for testing undoManager undo
     */
    public boolean canUndo() {
        return undoManager.canUndo();
    }


    //-----------------------------------------------------------------------
    /**
     *  method for testing undoManager redo
     */
    public boolean canRedo() {
        return undoManager.canRedo();
    }


    //-----------------------------------------------------------------------
    /**
     *  Save map layer legends to the specified file as XML structure!
     */
    public void saveLayerLegendsToFile(String fname) throws Exception {

        // An existing file is overwritten, since FileOutputStream is opened without append.
        File f = new File(fname);

        // try-with-resources closes the writer even when writing a legend fails, though the file
        // may then hold partial XML.
        try (Writer fw = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {

            fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");
            fw.write("<LLEGS>\n");
            String lid;

            LayerLegInfo llinfo;
            // Hashtable iteration order is unspecified, so legends may appear in any order rather
            // than stack order; each writes its own XML through toXml, one per line inside the
            // LLEGS root.
            Iterator<String> itr = mapLayerLeg.keySet().iterator();
            while (itr.hasNext()) {

                lid = itr.next();
                llinfo = mapLayerLeg.get(lid);
                if (llinfo == null)
                    continue;

                fw.write(llinfo.toXml());
                fw.write('\n');
            }

            fw.write("</LLEGS>");
        }
        return;
    }


    //-----------------------------------------------------------------------
} // end of class "MapData"
