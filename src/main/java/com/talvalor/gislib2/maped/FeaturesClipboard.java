/*
 * Holds one set of features, copied or cut from a map layer, for pasting into a layer of the same
 * type. copy and cut record the source layer id and feature ids, then read the matching features
 * through an id filter and keep copies of them in memory. paste adds those copies to the target
 * layer. If the features were cut, it then deletes the originals and posts an undo edit to
 * MapData. The kept copies survive a paste, so the same clipboard can be pasted again until reset,
 * copy or cut replaces it.
 */
package com.talvalor.gislib2.maped;

import com.talvalor.gislib2.MapData;
import com.talvalor.gislib2.maped.undo.PasteFeatureEdit;
import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.LayerEditorUtils;

import java.util.HashSet;
import java.util.Vector;

import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.identity.FeatureId;

public class FeaturesClipboard  {
    //**************************************************************************
    private MapData mapData = null;
    private String layerId = null;
    /**
     * These ids are the source features chosen at copy or cut time. A cut paste uses them to
     * delete the originals.
     */
    private Vector<String> fids = null;
    /**
     * When true, the next paste also deletes the source features.
     */
    private boolean cutFlag = false;
    /**
     * Holds the feature copies made at copy or cut time. It is null when nothing was found or
     * after a reset.
     */
    private Vector<SimpleFeature> internalCopy = null;
  //****************************************************************************
    public FeaturesClipboard(MapData mapData) {
        super();
        this.mapData = mapData;
    }
  //****************************************************************************
    private Vector<SimpleFeature> copyFeaturesToMem() throws Exception {
    
        // This uses the layerId set by copy or cut just before this call.
        MapLayer mapLayer = mapData.getMapLayerByID(layerId);
    
        if (mapLayer == null) 
          throw new Exception("FeaturesClipboard.paste - Map layer with the given ID is not found!");
    
        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(null);
        HashSet<FeatureId> mapFids = new HashSet<FeatureId>();
    
        // Every id goes into one id filter, so the feature source returns only the features with
        // those ids. Ids that match nothing are simply absent from the result.
        for (String fid:fids)
          mapFids.add(ff.featureId(fid));
        Filter filter = ff.id(mapFids);        
    
        FeatureCollection fc = mapLayer.getFeatureSource().getFeatures(filter);
    
        Vector<SimpleFeature> vec = new Vector<SimpleFeature>();
        FeatureIterator fitr = null;
        try {
            fitr = fc.features();
            while (fitr.hasNext()) {
                  SimpleFeature sf = (SimpleFeature)fitr.next();
                  vec.addElement(LayerEditorUtils.makeSimpleFeatureCopy(mapLayer, sf));              
            }              
            
        }
        catch (Exception ex) {
          // An error while iterating is only logged. Any features read before the failure stay in
          // the vector, so the clipboard can hold a partial set.
          System.err.println("FeaturesClipboard.copyFeaturesToMem - " + ex.toString());
        }
        finally {
          if (fitr != null)
            fitr.close();
        }       
    
        // An empty result becomes null. containsFeatures and paste both treat null as "nothing to
        // paste".
        if (vec.size() <= 0)
          return null;
        
        return vec;
    }  
  //****************************************************************************
    public String getLayerId() {
        return layerId;
    }
  //****************************************************************************    
    public boolean containsFeatures() {
        // Both a source layer id and at least one copied feature are required.
        if (layerId == null)
            return false;
        if (internalCopy != null && internalCopy.size() > 0)
             return true;
        return false;
    }
  //****************************************************************************
    public void copy(String layerId, Vector<String> fids) throws Exception {
        this.layerId = layerId;
        // The caller's vector is copied, so later changes to it do not alter which features a cut
        // paste deletes.
        this.fids = new Vector<String>(fids);
        cutFlag = false;
        // Copies are taken now, not at paste time, so the pasted content is the state of the
        // features at the moment of copy or cut.
        internalCopy = copyFeaturesToMem();
    }
  //****************************************************************************
    public void cut(String layerId, Vector<String> fids) throws Exception {
        this.layerId = layerId;
        this.fids = new Vector<String>(fids);
        cutFlag = true;
        internalCopy = copyFeaturesToMem();        
    }
  //****************************************************************************
    public void paste(String lid) throws Exception {
        if (internalCopy != null && internalCopy.size() > 0) {
          // Both layers are looked up by id on every paste. If the source layer has been removed
          // since the copy, paste fails even though copies are held.
          MapLayer source = mapData.getMapLayerByID(layerId);
          MapLayer destination = mapData.getMapLayerByID(lid);
          if (source != null && destination != null) {
              int sourceType = GisUtils.getMapLayerType(source);
              int destinationType = GisUtils.getMapLayerType(destination);
              // Layer types are compared as the ints returned by GisUtils.getMapLayerType. Any
              // mismatch aborts before anything is added.
              if (sourceType != destinationType)
              throw new Exception("FeaturesClipboard.paste - Source and destination layer have different types!");
              
              // The copies are added before the source features are deleted, so if adding fails
              // the cut features stay in the source.
              Vector<String> newFids = LayerEditorUtils.addFeatures(destination, internalCopy);
              if (cutFlag)
              LayerEditorUtils.deleteFeatures(source, fids);
           
              // The undo edit gets both layer ids, the cut flag, the ids assigned to the new
              // features and the pasted copies. It is posted only after the add, and the delete if
              // any, have run.
              PasteFeatureEdit uedit = new PasteFeatureEdit(mapData, layerId, lid, cutFlag, newFids, internalCopy);
              mapData.postUndoableEdit(uedit);
              // Only the first paste after a cut moves the features; later pastes copy them.
              cutFlag = false;
             
          }
          else {
            throw new Exception("FeaturesClipboard.paste - Map layer which is necessary for paste operation is not found!");
          }
        }
        else {
          throw new Exception("FeaturesClipboard.paste - There are no features in clipboard to paste!");
        }
    }
   //************************************************************************** 
    public void reset() {
        // All four fields are cleared, so containsFeatures returns false until the next copy or
        // cut.
        layerId = null;
        fids = null;
        cutFlag = false;  
        internalCopy = null;
    }
}
