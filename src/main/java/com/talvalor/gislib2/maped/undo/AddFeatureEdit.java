/*
 * Records the adding of features to one map layer so a Swing undo manager can reverse and replay
 * it. Undo deletes the features named by featureIds from the layer looked up by layerId. Redo adds
 * the stored SimpleFeature records back and keeps the IDs that the add returns as the new
 * featureIds, so undo and redo pass state to each other through that field. Any failure is logged
 * to standard error and surfaces as CannotUndoException or CannotRedoException.
 */
package com.talvalor.gislib2.maped.undo;

import com.talvalor.gislib2.MapController;
import com.talvalor.gislib2.utils.LayerEditorUtils;

import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;

public class AddFeatureEdit extends AbstractUndoableEdit
{
    private MapController mapController = null;
    private String layerId = null;
    private Vector<String> featureIds = null;         // the add FIDs (used to undo an add)
    private Vector<SimpleFeature> vecFeatures = null; // the add SimpleFeature records (used to redo an add-delete)
    
    public AddFeatureEdit(MapController mc, String lid, Vector<String> fids, Vector<SimpleFeature> sfs)
    {
        mapController = mc;
        layerId = lid;
        featureIds = fids;
        vecFeatures = sfs;
    }
    
    private boolean undoAddFeature(Vector<String> fids) // undo an add feature operation
    {
        // An edit with no feature IDs has nothing to delete and reports failure; that includes an
        // edit whose last redo returned none.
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
            System.err.println("AddFeatureEdit.undoAddFeature - " + ex.toString());
            return false;
        }
    }
    
    private boolean redoAddFeature() // redo the add feature operation
    {
        try
        {
            MapLayer mapLayer = mapController.getMapData().getMapLayerByID(layerId);
            // Keeping the returned IDs is what lets a later undo find the re-added features.
            featureIds = LayerEditorUtils.addFeatures(mapLayer, vecFeatures);
            return true;
        }
        catch (Exception ex)
        {
            System.err.println("AddFeatureEdit.redoAddFeature - " + ex.toString());
            return false;
        }
    }
    
    public void undo() throws CannotUndoException 
    {
        // super.undo() throws unless the edit is live and currently done, then marks it undone, so
        // the layer is changed only after that check passes.
        super.undo();
        
        boolean ok = this.undoAddFeature(featureIds);
        if (ok == false)
            throw new CannotUndoException();
    }
    
    public void redo() throws CannotRedoException
    {
        super.redo();
        
        boolean ok = this.redoAddFeature();
        if (ok == false)
            throw new CannotRedoException();
    }
    
    public String getPresentationName()
    {
        return "Add Feature";
    }
}
