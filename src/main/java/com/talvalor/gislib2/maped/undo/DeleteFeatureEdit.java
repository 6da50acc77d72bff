/*
 * Records a deletion of features from one map layer so it can be undone and redone. The
 * constructor reads the features by ID from the layer and keeps copies of them, so it must run
 * while those features still exist in the layer. Undo adds the copies back and replaces featureIds
 * with the IDs that the add returns, and redo deletes by those IDs. featureIds is therefore shared
 * state that each undo rewrites for the following redo. Failures are logged to standard error and
 * become CannotUndoException or CannotRedoException.
 */
package com.talvalor.gislib2.maped.undo;

import com.talvalor.gislib2.MapController;
import com.talvalor.gislib2.utils.LayerEditorUtils;

import java.util.HashSet;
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

public class DeleteFeatureEdit extends AbstractUndoableEdit
{
    private MapController mapController = null;
    private String layerId = null;
    private Vector<String> featureIds = null;           // the delete FIDs (used to redo a delete)
    private Vector<SimpleFeature> vecFeatures = null;   // the delete SimpleFeature copies (used to undo a delete)
    
    public DeleteFeatureEdit(MapController mc, String lid, Vector<String> fids)
    {
        mapController = mc;
        layerId = lid;
        featureIds = fids;
        MapLayer mapLayer = mapController.getMapData().getMapLayerByID(layerId);
        // If the features cannot be read or none match, vecFeatures is null.
        vecFeatures = this.makeFeaturesCopy(mapLayer, fids);
    }
    
    /**
     * Builds an ID filter from the FID strings, fetches the matching features and copies each one,
     * skipping copies that come back null. Duplicate FIDs collapse in the set, so each feature is
     * copied once. If an exception occurs midway, the copies made so far are still returned; with
     * no copies at all the result is null.
     */
    private Vector<SimpleFeature> makeFeaturesCopy(MapLayer mapLayer, Vector<String> fids)
    {
        Vector<SimpleFeature> vec = new Vector<SimpleFeature>();
        FeatureIterator fitr = null;
         
        try
        {
            FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(null);
            HashSet<FeatureId> mapFids = new HashSet<FeatureId>();
            for (String fid : fids)
                mapFids.add(ff.featureId(fid));
            Filter filter = ff.id(mapFids);
 
            FeatureCollection features = mapLayer.getFeatureSource().getFeatures(filter);
            fitr = features.features();
            while (fitr.hasNext())
            {
                SimpleFeature sf = (SimpleFeature)fitr.next();
                
                SimpleFeature newsf = LayerEditorUtils.makeSimpleFeatureCopy(mapLayer, sf);
                if (newsf != null)
                    vec.addElement(newsf);
            }
        }
        catch (Exception ex)
        {
            System.err.println("DeleteFeatureEdit.makeFeaturesCopy - " + ex.toString());
        }
        finally
        {
            // Closing the iterator in finally releases it even when reading fails.
            if (fitr != null)
                fitr.close();
        }
        
        if (vec.size() <= 0)
            return null;
        else
            return vec;
    }
    
    private boolean undoDeleteFeatures() // undo a delete features operation
    {
        try
        {
            MapLayer mapLayer = mapController.getMapData().getMapLayerByID(layerId);
            // Redo deletes by the IDs returned here rather than by those given to the constructor.
            featureIds = LayerEditorUtils.addFeatures(mapLayer, vecFeatures);
            return true;
        }
        catch (Exception ex)
        {
            System.err.println("DeleteFeatureEdit.undoDeleteFeatures - " + ex.toString());
            return false;
        }
    }
    
    private boolean redoDeleteFeatures(Vector<String> fids) // redo the delete features operation
    {
        if ((fids == null) || (fids.size() <= 0) )
            return false;
        
        try
        {
            MapLayer mapLayer = mapController.getMapData().getMapLayerByID(layerId);
            LayerEditorUtils.deleteFeatures(mapLayer, fids);
            return true;
        }
        catch (Exception ex)
        {
            System.err.println("DeleteFeatureEdit.redoDeleteFeatures - " + ex.toString());
            return false;
        }
    }
    
    public void undo() throws CannotUndoException 
    {
        // super.undo() verifies and flips the done state before the layer is touched.
        super.undo();
        
        boolean ok = this.undoDeleteFeatures();
        if (ok == false)
            throw new CannotUndoException();
    }
    
    public void redo() throws CannotRedoException
    {
        super.redo();
        
        boolean ok = this.redoDeleteFeatures(featureIds);
        if (ok == false)
            throw new CannotRedoException();
    }
    
    public String getPresentationName()
    {
        return "Delete Feature";
    }
}
