/*
 * Records a paste of features into a destination layer, optionally paired with a cut of the same
 * features from a source layer, so both can be undone and redone together. After each step,
 * featureIds holds the IDs of the features wherever they now live. The same SimpleFeature records
 * in vecFeatures are added to whichever layer needs them. Undo removes the pasted features and,
 * for a cut, restores them to the source; redo reverses that order. Failures are logged and raised
 * as CannotUndoException or CannotRedoException.
 */
package com.talvalor.gislib2.maped.undo;

import com.talvalor.gislib2.MapData;
import com.talvalor.gislib2.utils.LayerEditorUtils;

import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;

public class PasteFeatureEdit extends AbstractUndoableEdit
{
    private MapData mapData = null;
    private String srcLayerId = null;                   // the source layer ID
    private String dstLayerId = null;                   // the destination layer ID
    private boolean cutFlag = false;                    // true if this edit represents a cut operation
    private Vector<String> featureIds = null;           // the add FIDs (used to undo an add)
    private Vector<SimpleFeature> vecFeatures = null;   // the add SimpleFeature records (used to redo an add-delete)
    
    /**
     * fids must name the pasted features in the destination layer, since the first undo deletes
     * them there.
     */
    public PasteFeatureEdit(MapData mapData, String srcLid, String dstLid, boolean cut, Vector<String> fids, Vector<SimpleFeature> sfs)
    {
        this.mapData = mapData;
        srcLayerId = srcLid;
        dstLayerId = dstLid;
        cutFlag = cut;
        featureIds = fids;
        vecFeatures = sfs;
    }
    
    private boolean deleteFeatures(MapLayer mapLayer, Vector<String> fids)
    {
        if (mapLayer == null)
            return false;
        
        if ((fids == null) || (fids.size() <= 0) )
            return false;
            
        try
        {
            LayerEditorUtils.deleteFeatures(mapLayer, fids);
            return true;
        }
        catch (Exception ex)
        {
            System.err.println("PasteFeatureEdit.deleteFeatures - " + ex.toString());
            return false;
        }
    }
    
    private Vector<String> addFeatures(MapLayer mapLayer, Vector<SimpleFeature> features)
    {
        if (mapLayer == null)
            return null;
        
        if ((features == null) || (features.size() <= 0) )
            return null;
            
        try
        {
            return LayerEditorUtils.addFeatures(mapLayer, features);
        }
        catch (Exception ex)
        {
            System.err.println("PasteFeatureEdit.addFeatures - " + ex.toString());
            return null;
        }
    }
    
    /**
     * Deleting from the destination comes first; if it fails, nothing is restored to the source.
     * For a cut, featureIds becomes the source-layer IDs returned by the add, which the next redo
     * deletes. Without a cut, featureIds keeps the old destination IDs, which redo replaces
     * without reading.
     */
    private boolean undoPasteFeature() // undo a paste feature operation, will undo cut too if required
    {
        MapLayer dstMapLayer = mapData.getMapLayerByID(dstLayerId);
        boolean ok = this.deleteFeatures(dstMapLayer, featureIds);
        if (ok == false)
            return false;
        
        if (cutFlag)
        {
            MapLayer srcMapLayer = mapData.getMapLayerByID(srcLayerId);
            featureIds = this.addFeatures(srcMapLayer, vecFeatures);
            if (featureIds == null)
                return false;
        }
        
        return true;
    }
    
    private boolean redoPasteFeature() // redo the paste feature operation, will redo cut too if required
    {
        // The source copies are removed before the paste is replayed, so a failed delete leaves
        // the destination untouched.
        if (cutFlag)
        {
            MapLayer srcMapLayer = mapData.getMapLayerByID(srcLayerId);
            boolean ok = this.deleteFeatures(srcMapLayer, featureIds);
            if (!ok)
                return false;
        }

        MapLayer dstMapLayer = mapData.getMapLayerByID(dstLayerId);
        // Whether or not this was a cut, featureIds now holds the destination IDs that the next
        // undo deletes.
        featureIds = this.addFeatures(dstMapLayer, vecFeatures);
        if (featureIds == null)
            return false;
        
        return true;
    }
    
    public void undo() throws CannotUndoException 
    {
        super.undo();
        
        boolean ok = this.undoPasteFeature();
        if (ok == false)
            throw new CannotUndoException();
    }
    
    public void redo() throws CannotRedoException
    {
        super.redo();
        
        boolean ok = this.redoPasteFeature();
        if (ok == false)
            throw new CannotRedoException();
    }
    
    public String getPresentationName()
    {
        return "Paste Feature";
    }
}
