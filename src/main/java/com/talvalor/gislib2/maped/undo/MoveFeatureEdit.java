/*
 * Records a move of a set of features by a fixed offset on one layer, which is resolved once when
 * the edit is built. Undo moves them by the negated offset and redo by the original one; failures
 * are logged and raised as CannotUndoException or CannotRedoException.
 */
package com.talvalor.gislib2.maped.undo;

import com.talvalor.gislib2.MapController;
import com.talvalor.gislib2.utils.LayerEditorUtils;

import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.geotools.map.MapLayer;

public class MoveFeatureEdit extends AbstractUndoableEdit
{
    private MapLayer mapLayer = null;
    private Vector<String> vecFids = null;
    private double dx = 0.0;
    private double dy = 0.0;
    
    public MoveFeatureEdit(MapController mc, String lid, Vector<String> fids, double dx, double dy)
    {
        mapLayer = mc.getMapData().getMapLayerByID(lid);
        vecFids = fids;
        this.dx = dx;
        this.dy = dy;
    }
    
    private boolean moveFeatures(double dx, double dy) // move features by the given offset
    {
        // A layer ID that resolved to null at construction, or a null FID list, makes every undo
        // and redo fail, since neither field changes afterwards.
        if ((mapLayer == null) || (vecFids == null) )
            return false;
        
        try
        {
            LayerEditorUtils.moveFeatures(mapLayer, vecFids, dx, dy);
            return true;
        }
        catch (Exception ex)
        {
            System.err.println("MoveFeatureEdit.moveFeatures - " + ex.toString());
            return false;
        }
    }
    
    public void undo() throws CannotUndoException 
    {
        super.undo();
        
        // Negating the offset reverses the move: with dx 5 and dy -2 the features shift by -5 and
        // 2.
        boolean ok = this.moveFeatures(-dx, -dy);
        if (ok == false)
            throw new CannotUndoException();
    }
    
    public void redo() throws CannotRedoException
    {
        super.redo();
        
        boolean ok = this.moveFeatures(dx, dy);
        if (ok == false)
            throw new CannotRedoException();
    }
    
    public String getPresentationName()
    {
        return "Move Feature";
    }
}
