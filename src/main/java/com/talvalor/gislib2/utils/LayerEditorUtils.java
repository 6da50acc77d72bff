/*
 * Static helpers that create, copy, write and edit GeoTools vector layers, and create or patch
 * ArcGrid raster files on disk. Most vector edits share one sequence: turn string feature ids into
 * an id filter, open a FeatureWriter on the layer's data store under the transaction of the
 * layer's FeatureStore, change or remove each matched feature, then commit. On failure they print
 * the error, roll back unless the transaction is AUTO_COMMIT, and rethrow it wrapped. The copy and
 * write helpers rebuild each geometry with GeomUtils.rebuildGeometry to the target geometry
 * binding. The raster helpers write with ArcGridWriter using a GRASS flag and delete the .prj
 * companion file when the CRS is local.
 */
package com.talvalor.gislib2.utils;

import com.vividsolutions.jts.geom.Geometry;

import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.geotools.coverage.CoverageFactoryFinder;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.data.DataStore;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.FeatureStore;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.AttributeTypeBuilder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureCollections;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.gce.arcgrid.ArcGridWriter;
import org.geotools.map.MapLayer;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.FeatureType;
import org.opengis.feature.type.PropertyDescriptor;
import org.opengis.filter.Filter;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.identity.FeatureId;
import org.opengis.geometry.Envelope;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Every member is static, so the class keeps no per-instance state; the only shared value is the
 * public defCharset field.
 */
public class LayerEditorUtils {

    /**
     * The charset is looked up by name once, when the class is initialised; Charset.forName throws
     * if the JVM does not support that name, and then class initialisation fails.
     */
    public static Charset defCharset = Charset.forName("Cp1251");

    /**
     * Builds a feature type named id with the geometry attribute "the_geom" first, followed by one
     * attribute per attrs entry in the map's insertion order, and asks ds to create that empty
     * schema. For example, attrs {"NAME": [GisUtils.STRING, 50]} yields the_geom then NAME with
     * length 50.
     */
    public static void createVectorLayer(String id, int type, CoordinateReferenceSystem crs, LinkedHashMap<String, int[]> attrs, DataStore ds) throws Exception {
        // prepare the feature type
        SimpleFeatureTypeBuilder simpleFeatureTypeBuilder = new SimpleFeatureTypeBuilder();
        simpleFeatureTypeBuilder.setName(id);
        simpleFeatureTypeBuilder.setCRS(crs);

        // A null class means GisUtils has no feature class for this type code, so the method
        // throws before the store is touched.
        Class objClass = GisUtils.getMapLayerFeatureClass(type);
        if (objClass == null) {
            throw new Exception("LayerEditorUtils.createVectorLayer - Layer type is not supported!");
        }

        // add fields
        simpleFeatureTypeBuilder.add("the_geom", objClass, crs);
        // Only one attribute is named the_geom, so it becomes the default geometry that readers of
        // the schema look up.
        simpleFeatureTypeBuilder.setDefaultGeometry("the_geom");

        // One builder is reused for every attribute, and name and binding are set again on each
        // pass.
        AttributeTypeBuilder attrTypeBuilder = new AttributeTypeBuilder();
        Iterator<String> itr = attrs.keySet().iterator();
        while (itr.hasNext()) {
            String name = itr.next();
            int[] params=attrs.get(name);

            attrTypeBuilder.setName(name);
            attrTypeBuilder.setBinding(GisUtils.getAttributeClass(params[0]));
            // Only strings get the length from params[1]. Each
            // attrs value needs at least a type code, and strings also need a length.
            if (params[0]==GisUtils.STRING) {
                attrTypeBuilder.setLength(params[1]);
            }
            // buildType turns the builder's settings into an attribute type, and buildDescriptor
            // wraps it under the same name before it is appended to the feature type in order.
            simpleFeatureTypeBuilder.add(attrTypeBuilder.buildDescriptor(name, attrTypeBuilder.buildType()));
        }

        SimpleFeatureType newFeatureType = simpleFeatureTypeBuilder.buildFeatureType();

        Transaction transaction = null;

        try
        {
            // The finally block closes this transaction whether the commit ran or an error was
            // thrown.
            transaction = new DefaultTransaction("createEmtySchema");

            // create empty schema
            ds.createSchema(newFeatureType);
            transaction.commit();
        }

        catch (Exception ex)
        {
            System.err.println("LayerEditorUtils.createVectorLayer - " + ex.toString());
            // The failure is printed and then rethrown, wrapped, so callers know the schema was
            // not created.
            transaction.rollback();
            throw new Exception(ex);
        }

        finally
        {
            if (transaction != null)
            {
                transaction.close();
            }
        }
    }

    /**
     * Builds an in-memory collection named id that holds a copy of every feature, with each
     * geometry rebuilt to the source's geometry binding and each feature id prefixed. For example,
     * with id "tmp", the source id "roads.7" becomes "tmp.roads.7". Any error is printed and null
     * is returned, so callers must check for null rather than catch an exception.
     */
    public static FeatureCollection copyFeaturesToMem(String id, FeatureCollection features) {
        SimpleFeatureCollection newFeatures=null;
        FeatureIterator fitr=null;

        try {
            FeatureType ftype=features.getSchema();

            // prepare the feature type
            SimpleFeatureTypeBuilder simpleFeatureTypeBuilder = new SimpleFeatureTypeBuilder();
            simpleFeatureTypeBuilder.setName(id);
            CoordinateReferenceSystem crs=ftype.getCoordinateReferenceSystem();
            // A local CRS is dropped to null at type level; the geometry attribute added next
            // still carries the CRS of the source's geometry descriptor.
            if (GisUtils.isLocalCRS(crs)) crs=null;
            simpleFeatureTypeBuilder.setCRS(crs);

            //add geometry
            simpleFeatureTypeBuilder.add(
                    ftype.getGeometryDescriptor().getLocalName(),
                    ftype.getGeometryDescriptor().getType().getBinding(),
                    ftype.getGeometryDescriptor().getCoordinateReferenceSystem());
            // The geometry descriptor is added before the loop, so it is always the first
            // attribute of the new type.
            simpleFeatureTypeBuilder.setDefaultGeometry(ftype.getGeometryDescriptor().getLocalName());

            //add other fields
            Iterator<PropertyDescriptor> pitr=ftype.getDescriptors().iterator();
            while(pitr.hasNext()) {
                PropertyDescriptor pdescr=pitr.next();
                // A descriptor is skipped when its binding is the geometry binding or a subclass
                // of it. With binding Geometry, every geometry-typed attribute is skipped; with
                // binding MultiPolygon, a Point attribute would still be copied as an ordinary
                // field.
                if (ftype.getGeometryDescriptor().getType().getBinding().isAssignableFrom(pdescr.getType().getBinding())) continue;
                simpleFeatureTypeBuilder.add(pdescr.getName().getLocalPart(), pdescr.getType().getBinding());
            }

            SimpleFeatureType newFeatureType = simpleFeatureTypeBuilder.buildFeatureType();
            Geometry geom=null;

            // create empty collection
            newFeatures = FeatureCollections.newCollection(id);

            // create the feature builder
            SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(newFeatureType);
            // The iterator is closed in the finally block, so an error partway through still
            // releases it.
            fitr=features.features();
            while(fitr.hasNext()) {
                SimpleFeature f=(SimpleFeature)fitr.next();
                // The new type has the geometry first, wherever the source has it, so it is added
                // before the other values.
                geom = GeomUtils.rebuildGeometry(
                        newFeatureType.getGeometryDescriptor().getType().getBinding(),
                        (Geometry)f.getDefaultGeometry());
                featureBuilder.add(geom);
                Iterator<Property> aitr=f.getProperties().iterator();
                while(aitr.hasNext()) {
                    Property property=aitr.next();
                    // This geometry test matches the one used to build the type, so the other
                    // values are added in the same order as the new type's attributes.
                    if (!property.getType().getBinding().isAssignableFrom(
                            f.getDefaultGeometryProperty().getType().getBinding())) {
                        featureBuilder.add(property.getValue());
                    }
                }
                // The prefix keeps ids from different copies apart when several copies exist side
                // by side.
                String fid=id+"."+f.getID();
                SimpleFeature newf=featureBuilder.buildFeature(fid);
                // The rebuilt geometry is set again as default so the feature's default geometry
                // is the rebuilt object.
                newf.setDefaultGeometry(geom);
                newFeatures.add(newf);
            }

            return newFeatures;
        } catch (Exception ex) {
            System.err.println("LayerEditorUtils.copyFeaturesToMem - "+ex.toString());
            return null;
        } finally {
            if (fitr!=null) fitr.close();
        }
    }

    /**
     * Copies the features of a vector layer into a new schema in dataStore that has the same name
     * and type as the layer's schema, all under one transaction. Features with an empty or invalid
     * geometry are left out, and the method throws if the store already has a schema with that
     * name.
     */
    @SuppressWarnings({ "deprecation", "rawtypes" })
    public static void writeVectorMapLayerToStorage(DataStore dataStore, MapLayer mapLayer) throws Exception {
        Transaction transaction=null;
        FeatureWriter fw=null;
        FeatureIterator fitr=null;

        int layerType=GisUtils.getMapLayerType(mapLayer);
        // Raster and unknown types are refused, as the message says they are not vector layers.
        if (layerType==GisUtils.LTYPE_RASTER_WIMAGE ||
                layerType==GisUtils.LTYPE_RASTER_GRID ||
                layerType==GisUtils.LTYPE_UNKNOWN) {
            throw new Exception("LayerEditorUtils.writeVectorMapLayerToStorage - Incorrect map layer type (need vector layer)!");
        }

        try {
            transaction=new DefaultTransaction("featuresToPostgis");

            boolean schemaFound=false;
            // check if the schema already exist
            String schemaName=mapLayer.getFeatureSource().getSchema().getName().getLocalPart();
            try {
                // An exception from getSchema is taken to mean the schema is absent; only a
                // non-null result counts as existing.
                if (dataStore.getSchema(schemaName)!=null) schemaFound=true;
            } catch (Exception ex) {}
            if (schemaFound) throw new Exception("LayerEditorUtils.writeMapLayerToStorage - Schema with given name ("+schemaName+") already exists!");

            // create empty schema
            dataStore.createSchema((SimpleFeatureType)mapLayer.getFeatureSource().getSchema());

            // This is an append writer, so each next() yields a fresh feature to fill; nothing it
            // writes is committed until the commit after the loop.
            fw=dataStore.getFeatureWriterAppend(mapLayer.getFeatureSource().getSchema().getName().getLocalPart(), transaction);
            fitr=mapLayer.getFeatureSource().getFeatures().features();
            while(fitr.hasNext()) {
                SimpleFeature f=(SimpleFeature)fitr.next();
                Geometry srcGeom=(Geometry)f.getDefaultGeometry();
                // Empty geometries are dropped before isValid is asked, and any feature skipped
                // here is never written.
                if (srcGeom.isEmpty()) continue;
                if (!srcGeom.isValid()) continue;
                // The append slot is taken only after the checks above, so a skipped feature
                // leaves no unwritten slot in the writer.
                SimpleFeature newf=(SimpleFeature)fw.next();

                // The target binding is the layer schema's, which is also the new schema's,
                // because that schema was created from the layer's type.
                Geometry geom=GeomUtils.rebuildGeometry(mapLayer.getFeatureSource().getSchema().getGeometryDescriptor().getType().getBinding(),
                        (Geometry)f.getDefaultGeometry());

                Iterator<Property> itr=f.getProperties().iterator();
                while(itr.hasNext()) {
                    Property property=itr.next();
                    // A property whose binding is the default geometry's binding or a supertype of
                    // it receives the rebuilt geometry; every other value is copied unchanged by
                    // name.
                    if (property.getType().getBinding().isAssignableFrom(
                            f.getDefaultGeometryProperty().getType().getBinding())) {
                        newf.setAttribute(property.getName(), geom);
                    } else {
                        newf.setAttribute(property.getName(), property.getValue());
                    }
                }
                newf.setDefaultGeometry(geom);
                fw.write();
            }
            transaction.commit();
        } catch (Exception ex) {
            System.err.println("LayerEditorUtils.writeVectorMapLayerToStorage - "+ex.toString());
            // Errors are printed, the transaction is rolled back and the error is rethrown,
            // wrapped, to the caller.
            transaction.rollback();
            throw new Exception(ex);
        } finally {
            if (fitr!=null) fitr.close();
            if (fw!=null) fw.close();
            if (transaction!=null) transaction.close();
        }
    }

    /**
     * Sets attribute values of existing features. Each mapu key is "fid;propname" and its value is
     * the new value. Keys are grouped by fid, and one id filter selects all the features to
     * change. For example, the keys "roads.3;NAME" and "roads.3;LEN" produce a single filter id
     * and one write that changes both fields.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void editVectorMapLayerAttrs(DataStore dataStore, MapLayer mapLayer, LinkedHashMap<String, Object> mapu) throws Exception {
        Transaction transaction=null;
        FeatureWriter fw=null;

        int layerType=GisUtils.getMapLayerType(mapLayer);
        if (layerType==GisUtils.LTYPE_RASTER_WIMAGE ||
                layerType==GisUtils.LTYPE_RASTER_GRID ||
                layerType==GisUtils.LTYPE_UNKNOWN) {
            throw new Exception("LayerEditorUtils.editVectorMapLayerAttrs - Incorrect map layer type (need vector layer)!");
        }

        try {
            FilterFactory2 ff=CommonFactoryFinder.getFilterFactory2(null);

            //prepare data
            HashMap<String, HashMap<String, Object>> propVals=new HashMap<String, HashMap<String, Object>>();
            HashSet<FeatureId> fids=new HashSet<FeatureId>();
            Iterator<String> mitr=mapu.keySet().iterator();
            while(mitr.hasNext()) {
                String key=mitr.next();
                // A key with no ";" or with nothing after it has no arr[1], so it throws before
                // any writer is opened.
                String[] arr=key.split(";"); // fid; propname
                fids.add(ff.featureId(arr[0]));

                // Get-or-create keeps every property of a feature in one inner map, and a later
                // key for the same fid and property replaces the earlier value.
                HashMap<String, Object> m=propVals.get(arr[0]);
                if (m==null) m=new HashMap<String, Object>();
                m.put(arr[1], mapu.get(key));
                propVals.put(arr[0], m);
            }
            // The HashSet keeps each id once however many properties that feature has.
            Filter filter=ff.id(fids);

            String schemaName=mapLayer.getFeatureSource().getSchema().getName().getLocalPart();
            // The writer runs in the layer store's own transaction, and the commit and close below
            // act on that same object.
            transaction=((FeatureStore)mapLayer.getFeatureSource()).getTransaction();
            fw=dataStore.getFeatureWriter(schemaName, filter, transaction);


            // The filter restricts the writer to the listed ids, so only those features come back
            // here.
            while(fw.hasNext()) {
                SimpleFeature newf=(SimpleFeature)fw.next();
                String fid=newf.getIdentifier().getID();
                HashMap<String, Object> m=propVals.get(fid);
                Iterator<String> propItr=m.keySet().iterator();
                while(propItr.hasNext()) {
                    String pname=propItr.next();
                    Property property=newf.getProperty(pname);

                    property.setValue(m.get(pname));
                }

                // Changes made to newf reach the store only through write(); a feature left
                // unwritten keeps its stored values.
                fw.write();
            }

            transaction.commit();

        } catch (Exception ex) {
            System.err.println("LayerEditorUtils.editVectorMapLayerAttrs - "+ex.toString());
            // A key that fails to parse leaves the transaction unset, and AUTO_COMMIT cannot be
            // rolled back.
            if (transaction!=null && transaction!=Transaction.AUTO_COMMIT) transaction.rollback();
            throw new Exception(ex);
        } finally {
            if (fw!=null) fw.close();
            if (transaction!=null) transaction.close();
        }
    }

    /**
     * Replaces the default geometry of each feature whose id is a key of featureGeom, with no
     * conversion of the geometry. There is no layer-type check, and the data store is taken from
     * the layer's own feature source.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void editFeatureGeometry(MapLayer mapLayer, HashMap<String, Geometry> featureGeom) throws Exception {
        Transaction transaction=null;
        FeatureWriter fw=null;

        try {
            FilterFactory2 ff=CommonFactoryFinder.getFilterFactory2(null);

            HashSet<FeatureId> mapFids=new HashSet<FeatureId>();
            Iterator<String> itr=featureGeom.keySet().iterator();
            while(itr.hasNext()) {
                String fid=itr.next();
                mapFids.add(ff.featureId(fid));
            }
            Filter filter=ff.id(mapFids);

            String schemaName=mapLayer.getFeatureSource().getSchema().getName().getLocalPart();
            transaction=((FeatureStore)mapLayer.getFeatureSource()).getTransaction();

            DataStore ds=(DataStore)mapLayer.getFeatureSource().getDataStore();
            fw=ds.getFeatureWriter(schemaName, filter, transaction);

            while(fw.hasNext()) {
                SimpleFeature newf=(SimpleFeature)fw.next();
                String fid=newf.getIdentifier().getID();

                Geometry geom=featureGeom.get(fid);
                // A key mapped to null is still in the filter, but its feature is not written, so
                // its stored geometry stays as it was.
                if (geom==null) continue;
                newf.setDefaultGeometry(geom);
                fw.write();
            }

            transaction.commit();

        } catch (Exception ex) {
            System.err.println("LayerEditorUtils.editFeatureGeometry - "+ex.toString());
            if (transaction!=Transaction.AUTO_COMMIT) transaction.rollback();
            throw new Exception(ex);
        } finally {
            if (fw!=null) fw.close();
            if (transaction!=null) transaction.close();
        }
    }

    /**
     * Passes dx and dy unchanged to GeomUtils.moveGeometry for every listed feature. Ids collapse
     * in the HashSet, so an id listed twice is moved only once.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void moveFeatures(MapLayer mapLayer, Vector<String> vecFids, double dx, double dy) throws Exception {
        Transaction transaction=null;
        FeatureWriter fw=null;

        try {
            FilterFactory2 ff=CommonFactoryFinder.getFilterFactory2(null);

            HashSet<FeatureId> mapFids=new HashSet<FeatureId>();
            for(String fid:vecFids) {
                mapFids.add(ff.featureId(fid));
            }
            Filter filter=ff.id(mapFids);

            String schemaName=mapLayer.getFeatureSource().getSchema().getName().getLocalPart();
            transaction=((FeatureStore)mapLayer.getFeatureSource()).getTransaction();

            DataStore ds=(DataStore)mapLayer.getFeatureSource().getDataStore();
            fw=ds.getFeatureWriter(schemaName, filter, transaction);

            while(fw.hasNext()) {
                SimpleFeature newf=(SimpleFeature)fw.next();
                Geometry geom=(Geometry)newf.getDefaultGeometry();
                newf.setDefaultGeometry(GeomUtils.moveGeometry(geom, dx, dy));
                fw.write();
            }

            transaction.commit();

        } catch (Exception ex) {
            System.err.println("LayerEditorUtils.moveFeatures - "+ex.toString());
            if (transaction!=Transaction.AUTO_COMMIT) transaction.rollback();
            throw new Exception(ex);
        } finally {
            if (fw!=null) fw.close();
            if (transaction!=null) transaction.close();
        }
    }

    /**
     * Appends one new feature per input, copying values by property name and rebuilding the
     * geometry to the layer's geometry binding. It returns the new ids in input order, or null
     * when features is empty. Each id is read from the new feature right after its write().
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Vector<String> addFeatures(MapLayer mapLayer, Vector<SimpleFeature> features) throws Exception {
        Transaction transaction=null;
        FeatureWriter fw=null;

        try {
            String schemaName=mapLayer.getFeatureSource().getSchema().getName().getLocalPart();
            transaction=((FeatureStore)mapLayer.getFeatureSource()).getTransaction();
            Vector<String> fids=new Vector<String>();

            DataStore ds=(DataStore)mapLayer.getFeatureSource().getDataStore();
            fw=ds.getFeatureWriterAppend(schemaName, transaction);

            // Each pass takes a fresh append slot first and fills it afterwards, so every input
            // produces one written feature.
            for(SimpleFeature sf:features) {
                SimpleFeature newsf=(SimpleFeature)fw.next();

                Geometry geom = GeomUtils.rebuildGeometry(mapLayer.getFeatureSource().getSchema().getGeometryDescriptor().getType().getBinding(),
                        (Geometry)sf.getDefaultGeometry());

                Iterator<Property> itr=sf.getProperties().iterator();
                while(itr.hasNext()) {
                    Property property=itr.next();
                    if (property.getType().getBinding().isAssignableFrom(
                            sf.getDefaultGeometryProperty().getType().getBinding())) {
                        newsf.setAttribute(property.getName(), geom);
                    } else {
                        newsf.setAttribute(property.getName(), property.getValue());
                    }
                }
                newsf.setDefaultGeometry(geom);
                fw.write();
                fids.addElement(newsf.getID());
            }

            transaction.commit();

            // An empty input returns null rather than an empty vector, so callers must test for
            // null.
            return (fids.size()>0)?fids:null;

        } catch (Exception ex) {
            System.err.println("LayerEditorUtils.addFeatures - "+ex.toString());
            if (transaction!=Transaction.AUTO_COMMIT) transaction.rollback();
            throw new Exception(ex);
        } finally {
            if (fw!=null) fw.close();
            if (transaction!=null) transaction.close();
        }
    }

    /**
     * Removes every feature whose id appears in vecFids; ids that match no feature are simply not
     * returned by the writer.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void deleteFeatures(MapLayer mapLayer, Vector<String> vecFids) throws Exception {
        Transaction transaction=null;
        FeatureWriter fw=null;

        try {
            FilterFactory2 ff=CommonFactoryFinder.getFilterFactory2(null);

            HashSet<FeatureId> mapFids=new HashSet<FeatureId>();
            for(String fid:vecFids) {
                mapFids.add(ff.featureId(fid));
            }
            Filter filter=ff.id(mapFids);

            String schemaName=mapLayer.getFeatureSource().getSchema().getName().getLocalPart();
            transaction=((FeatureStore)mapLayer.getFeatureSource()).getTransaction();

            DataStore ds=(DataStore)mapLayer.getFeatureSource().getDataStore();
            fw=ds.getFeatureWriter(schemaName, filter, transaction);

            while(fw.hasNext()) {
                // next() has to position the writer on a feature before remove() can delete it.
                fw.next();
                fw.remove();
            }

            transaction.commit();

        } catch (Exception ex) {
            System.err.println("LayerEditorUtils.deleteFeatures - "+ex.toString());
            if (transaction!=Transaction.AUTO_COMMIT) transaction.rollback();
            throw new Exception(ex);
        } finally {
            if (fw!=null) fw.close();
            if (transaction!=null) transaction.close();
        }
    }

    /**
     * The writer is opened without a filter, so every feature of the schema is removed within the
     * layer's transaction.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void deleteAllFeatures(MapLayer mapLayer) throws Exception {
        Transaction transaction=null;
        FeatureWriter fw=null;

        try {
            String schemaName=mapLayer.getFeatureSource().getSchema().getName().getLocalPart();
            transaction=((FeatureStore)mapLayer.getFeatureSource()).getTransaction();

            DataStore ds=(DataStore)mapLayer.getFeatureSource().getDataStore();
            fw=ds.getFeatureWriter(schemaName, transaction);

            while(fw.hasNext()) {
                fw.next();
                fw.remove();
            }

            transaction.commit();

        } catch (Exception ex) {
            System.err.println("LayerEditorUtils.deleteAllFeatures - "+ex.toString());
            if (transaction!=Transaction.AUTO_COMMIT) transaction.rollback();
            throw new Exception(ex);
        } finally {
            if (fw!=null) fw.close();
            if (transaction!=null) transaction.close();
        }
    }

    /**
     * Builds a detached feature of the layer's type from sf's values in sf's property order,
     * rebuilding the geometry to the layer's binding. Values are added by position, so sf's
     * properties must be in the same order as the layer type's attributes. The copy is not stored
     * anywhere.
     */
    public static SimpleFeature makeSimpleFeatureCopy(MapLayer mapLayer, SimpleFeature sf) throws Exception {
        SimpleFeatureType featureType=(SimpleFeatureType)mapLayer.getFeatureSource().getSchema();
        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(featureType);
        Geometry geom=null;
        Iterator<Property> aitr=sf.getProperties().iterator();
        while(aitr.hasNext()) {
            Property property=aitr.next();
            if (property.getType().getBinding().isAssignableFrom(
                    sf.getDefaultGeometryProperty().getType().getBinding())) {
                geom = GeomUtils.rebuildGeometry(
                        featureType.getGeometryDescriptor().getType().getBinding(),
                        (Geometry)property.getValue());
                featureBuilder.add(geom);
            } else {
                featureBuilder.add(property.getValue());
            }
        }
        // A null id lets the builder generate an id for the new feature.
        SimpleFeature newsf=featureBuilder.buildFeature(null);
        newsf.setDefaultGeometry(geom);
        return newsf;
    }

    /**
     * Patches cells of an ArcGrid or GRASS grid and overwrites the source file; readers of any
     * other format are left untouched. Each mapu key is "row;col" and its value is parsed as a
     * double. For example, the key "2;5" with value "13.5" sets the cell at x=5, y=2 to 13.5.
     */
    public static void rewriteGridCoverage(AbstractGridCoverage2DReader reader, LinkedHashMap<String, Object> mapu) throws Exception {
        try {
            String layerId=Utils.getFileName(reader.getSource().toString());
            boolean grass=false;
            // The flag is taken from the file name's ending, not from the format name, and it
            // picks both the GRASS write option and the extension length used below.
            if (layerId.endsWith("grass")) grass=true;

            String formatName=reader.getFormat().getName();
            if (formatName.equalsIgnoreCase("ArcGrid") ||
                    formatName.equalsIgnoreCase("grass")) {
                GridCoverage2D gc=reader.read(null);
                String fname=reader.getSource().toString();

                // copyData(null) returns a new writable copy, so changes do not touch the coverage
                // that was read.
                WritableRaster wr=gc.getRenderedImage().copyData(null);

                Iterator<String> itr=mapu.keySet().iterator();
                while(itr.hasNext()) {
                    String key=itr.next();
                    String[] arr=key.split(";"); // row; col
                    int row=Integer.parseInt(arr[0]);
                    int col=Integer.parseInt(arr[1]);
                    double v=Double.parseDouble(mapu.get(key).toString());
                    // setPixel takes x before y, so the column comes first. The one-element array
                    // sets a single band, and a row or column outside the raster throws, which is
                    // caught and rethrown wrapped.
                    wr.setPixel(col, row, new double[]{v});
                }

                GridCoverageFactory gcf=CoverageFactoryFinder.getGridCoverageFactory(null);
                // The new coverage reuses the reader's original envelope, so the patched grid
                // keeps its extent.
                GridCoverage2D newgc=gcf.create(layerId, wr, reader.getOriginalEnvelope());

                // save to file and remove prj file if local crs
                File f=new File(fname);
                ArcGridWriter writer=new ArcGridWriter(f);

                // fileExtLen is the number of characters cut from the file name before "prj" is
                // appended. For example, "dem.asc" minus 3 characters gives "dem." and then
                // "dem.prj"; "dem.grass" minus 5 gives the same "dem.prj".
                int fileExtLen=3;
                // The descriptor is named "GRASS", accepts only true or false, and the final true
                // marks it as required, so a value is always set before the write.
                org.geotools.parameter.DefaultParameterDescriptor<Boolean> boolDescr = new org.geotools.parameter.DefaultParameterDescriptor<Boolean>(
                        null, "GRASS", Boolean.class, new Boolean[]{true, false}, null, null, null, null, true );
                org.geotools.parameter.Parameter<Boolean> p1 = new org.geotools.parameter.Parameter<Boolean>(boolDescr);
                if (grass) {
                    p1.setValue(true);
                    fileExtLen=5;
                } else {
                    p1.setValue(false);
                    fileExtLen=3;
                }

                GeneralParameterValue[] params={p1};
                writer.write(newgc, params);
                writer.dispose();

                // The .prj file is removed only when it exists, and the result of delete() is not
                // checked.
                if (GisUtils.isLocalCRS(reader.getCrs())) {
                    String prjfn=fname.substring(0, fname.length()-fileExtLen)+"prj";
                    File prjf=new File(prjfn);
                    if (prjf.exists()) prjf.delete();
                }
            }
        } catch (Exception ex) {
            // Errors are printed and rethrown, wrapped, so callers know the file may be left as it
            // was or half written.
            System.err.println("LayerEditorUtils.rewriteGridCoverage - "+ex.toString());
            throw new Exception(ex);
        }
    }

    /**
     * Writes a new grid of nrows by ncols cells, each set to noData, over the given bounds. For
     * example, ncols 4 and nrows 3 give 12 cells that all hold noData. The grass flag sets the
     * GRASS write option and the extension length, in the same way as in rewriteGridCoverage.
     */
    public static void createArcgridCoverage(String fname, int ncols, int nrows, float noData, Envelope bounds, boolean grass) throws Exception {
        try {
            File f=new File(fname);
            String layerId=f.getName();

            // The matrix is indexed as [row][column], so its outer length is nrows and each inner
            // row has ncols values.
            float[][] matrix=new float[nrows][ncols];
            for(int i=0;i<matrix.length;i++) {
                int sz=matrix[i].length;
                for(int j=0;j<sz;j++) {
                    matrix[i][j] = noData;
                }
            }

            GridCoverageFactory gcf=CoverageFactoryFinder.getGridCoverageFactory(null);
            // The factory spreads the matrix over bounds, so cell size is the envelope's width
            // divided by ncols and its height divided by nrows.
            GridCoverage2D newgc=gcf.create(layerId, matrix, bounds);

            // save to file and remove prj file if local crs
            ArcGridWriter writer=new ArcGridWriter(f);

            int fileExtLen=3;
            org.geotools.parameter.DefaultParameterDescriptor<Boolean> boolDescr = new org.geotools.parameter.DefaultParameterDescriptor<Boolean>(
                    null, "GRASS", Boolean.class, new Boolean[]{true, false}, null, null, null, null, true );
            org.geotools.parameter.Parameter<Boolean> p1 = new org.geotools.parameter.Parameter<Boolean>(boolDescr);
            if (grass) {
                p1.setValue(true);
                fileExtLen=5;
            } else {
                p1.setValue(false);
                fileExtLen=3;
            }

            GeneralParameterValue[] params={p1};
            writer.write(newgc, params);
            writer.dispose();

            // The local-CRS test uses the CRS of bounds, the only CRS this method receives.
            if (GisUtils.isLocalCRS(bounds.getCoordinateReferenceSystem())) {
                String prjfn=fname.substring(0, fname.length()-fileExtLen)+"prj";
                File prjf=new File(prjfn);
                if (prjf.exists()) prjf.delete();
            }
        } catch (Exception ex) {
            // Errors are printed and rethrown, wrapped, so callers can tell the file was not written.
            System.err.println("LayerEditorUtils.createGridCoverage - "+ex.toString());
            throw new Exception(ex);
        }
    }

}
