/*
 * Records a change to the geometries of features on one layer so it can be undone and redone. The
 * constructor takes the new geometries keyed by FID, reads the current default geometry of those
 * same features from the layer, and keeps both maps. It must therefore be built before the new
 * geometries are written, or both maps would hold the same shapes. Undo writes the old geometries
 * back and redo writes the new ones, each looking up the layer by ID at call time. Failures are
 * logged and raised as CannotUndoException or CannotRedoException.
 */
package com.talvalor.gislib2.maped.undo;

import com.talvalor.gislib2.MapData;
import com.talvalor.gislib2.utils.LayerEditorUtils;
import com.vividsolutions.jts.geom.Geometry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.identity.FeatureId;

public class MoveVertexEdit extends AbstractUndoableEdit
{
    private MapData mapData = null;
    private String layerId = null;
    
    private HashMap<String, Geometry> mapSrcGeom = null;    // Map<FID,Geometry> for edit undo operation
    private HashMap<String, Geometry> mapDstGeom = null;    // Map<FID,Geometry> for edit redo operation
    
    public MoveVertexEdit(MapData mapData, String lid, HashMap<String, Geometry> updatedGeom)
    {
        this.mapData = mapData;
        layerId = lid;
        
        // A null or empty map yields null FIDs; building the filter then throws inside
        // getFeatureGeometry, which catches the exception and leaves mapSrcGeom null.
        Vector<String> fids = this.getFidsFromMap(updatedGeom);
        MapLayer mapLayer = mapData.getMapLayerByID(layerId);
        mapSrcGeom = this.getFeatureGeometry(mapLayer, fids);
        mapDstGeom = updatedGeom;
    }
    
    /**
     * Turns FID strings into one ID filter; repeated FIDs collapse in the set.
     */
    private Filter getFilter(Vector<String> fids) // get filter to find features by ID
    {
        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(null);
        HashSet<FeatureId> mapFids = new HashSet<FeatureId>();
        for (String fid : fids)
            mapFids.add(ff.featureId(fid));
        return ff.id(mapFids);
    }
    
    /**
     * Copies the map's keys into a vector, returning null for a null or empty map.
     */
    private Vector<String> getFidsFromMap(HashMap<String, Geometry> map)
    {
        if ((map == null) || (map.size() <= 0) )
            return null;
        
        Vector<String> vec = new Vector<String>();
        
        Iterator<String> itr = map.keySet().iterator();
        while (itr.hasNext())
        {
            String fid = itr.next();
            vec.addElement(fid);
        }
        
        if (vec.size() <= 0)
            return null;
        
        return vec;
    }
    
    /**
     * Queries the layer with an ID filter and maps each returned feature's ID to its default
     * geometry. FIDs with no matching feature are left out, so the result can be smaller than the
     * input. It is null when nothing matches or on any exception, and the iterator is closed in
     * finally either way.
     */
    private HashMap<String, Geometry> getFeatureGeometry(MapLayer mapLayer, Vector<String> fids)
    {
        FeatureIterator fitr = null;
        HashMap<String, Geometry> map = new HashMap<String, Geometry>();
                
        try
        {
            Filter filter = this.getFilter(fids);
            
            FeatureCollection features = mapLayer.getFeatureSource().getFeatures(filter);
            fitr = features.features();
            while (fitr.hasNext())
            {
                SimpleFeature sf = (SimpleFeature)fitr.next();
                
                Geometry geom = (Geometry)sf.getDefaultGeometry();
                map.put(sf.getID(), geom);
            }
            
            if (map.size() <= 0)
                return null;
            else
                return map;
        }
        catch (Exception ex)
        {
            System.err.println("MoveVertexEdit.getFeatureGeometry - " + ex.toString());
            return null;
        }
        finally
        {
            if (fitr != null)
                fitr.close();
        }
    }
    
    private boolean undoMoveVertex()
    {
        try
        {
            MapLayer mapLayer = mapData.getMapLayerByID(layerId);
            // Only features that were found at construction get their old geometry restored.
            LayerEditorUtils.editFeatureGeometry(mapLayer, mapSrcGeom);
            return true;
        }
        catch (Exception ex)
        {
            System.err.println("MoveVertexEdit.undoMoveVertex - " + ex.toString());
            return false;
        }
    }
    
    private boolean redoMoveVertex()
    {
        try
        {
            MapLayer mapLayer = mapData.getMapLayerByID(layerId);
            LayerEditorUtils.editFeatureGeometry(mapLayer, mapDstGeom);
            return true;
        }
        catch (Exception ex)
        {
            System.err.println("MoveVertexEdit.redoMoveVertex - " + ex.toString());
            return false;
        }
    }
    
    public void undo() throws CannotUndoException
    {
        super.undo();
        
        boolean ok = this.undoMoveVertex();
        if (ok == false)
            throw new CannotUndoException();
    }
    
    public void redo() throws CannotRedoException
    {
        super.redo();
        
        boolean ok = this.redoMoveVertex();
        if (ok == false)
            throw new CannotRedoException();
    }
    
    public String getPresentationName()
    {
        return "Move Vertex";
    }
}
