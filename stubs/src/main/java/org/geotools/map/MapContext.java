// Stands in for GeoTools' org.geotools.map.MapContext: the ordered layers of a map and its CRS.
package org.geotools.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.vividsolutions.jts.geom.Envelope;

import org.geotools.feature.FeatureCollection;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.styling.Style;
import org.opengis.feature.Feature;
import org.opengis.feature.type.FeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** Layers are drawn in list order, index 0 first. Readers always see a consistent list. */
public class MapContext {

    private volatile List<MapLayer> layers = Collections.emptyList();
    private CoordinateReferenceSystem crs;
    private ReferencedEnvelope areaOfInterest;

    /** crs may be null. */
    public MapContext(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    public void setCoordinateReferenceSystem(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public void setAreaOfInterest(Envelope area, CoordinateReferenceSystem crs) {
        areaOfInterest = new ReferencedEnvelope(area, crs);
    }

    /** A copy of the area set last; empty if none was set. */
    public ReferencedEnvelope getAreaOfInterest() {
        ReferencedEnvelope a = areaOfInterest;
        return a == null ? new ReferencedEnvelope(new Envelope(), crs) : new ReferencedEnvelope(a, a.getCoordinateReferenceSystem());
    }

    /** Appends the layer; false if it is null or already here. */
    public synchronized boolean addLayer(MapLayer layer) {
        if (layer == null || indexOf(layer) >= 0) {
            return false;
        }
        List<MapLayer> list = new ArrayList<>(layers);
        list.add(layer);
        // No listener hears of the change here; GeoTools' MapContext fires a layer-list event.
        layers = Collections.unmodifiableList(list);
        return true;
    }

    /** Appends a layer showing the collection's features. */
    public boolean addLayer(FeatureCollection<? extends FeatureType, ? extends Feature> collection, Style style) {
        return addLayer(new MapLayer(collection, style));
    }

    public synchronized boolean removeLayer(MapLayer layer) {
        int i = indexOf(layer);
        if (i < 0) {
            return false;
        }
        List<MapLayer> list = new ArrayList<>(layers);
        list.remove(i);
        layers = Collections.unmodifiableList(list);
        return true;
    }

    /** Moves the layer at index from to index to. */
    public synchronized void moveLayer(int from, int to) {
        List<MapLayer> list = new ArrayList<>(layers);
        if (from < 0 || from >= list.size() || to < 0 || to >= list.size()) {
            throw new IndexOutOfBoundsException("Cannot move layer " + from + " to " + to + " of " + list.size());
        }
        list.add(to, list.remove(from));
        layers = Collections.unmodifiableList(list);
    }

    public MapLayer getLayer(int index) {
        return layers.get(index);
    }

    public MapLayer[] getLayers() {
        return layers.toArray(new MapLayer[0]);
    }

    public int getLayerCount() {
        return layers.size();
    }

    /** Position of this very layer object, or -1. */
    public int indexOf(MapLayer layer) {
        List<MapLayer> list = layers;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == layer) {
                return i;
            }
        }
        return -1;
    }

    /** A new envelope around the data of all layers. */
    public ReferencedEnvelope getLayerBounds() {
        Envelope env = new Envelope();
        for (MapLayer layer : layers) {
            ReferencedEnvelope b = layer.getBounds();
            // Bounds are merged in their own CRS; GeoTools first reprojects each into the context
            // CRS.
            if (!b.isNull()) {
                env.expandToInclude(b);
            }
        }
        return new ReferencedEnvelope(env, crs);
    }

    /** Drops all layers; harmless to repeat. */
    public synchronized void dispose() {
        layers = Collections.emptyList();
    }
}
