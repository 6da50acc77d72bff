// Stands in for GeoTools' org.geotools.map.MapLayer: a feature source drawn on the map with a style.
package org.geotools.map;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.data.FeatureSource;
import org.geotools.data.collection.CollectionFeatureSource;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.styling.Style;
import org.opengis.feature.Feature;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.FeatureType;

public class MapLayer {

    private final FeatureSource<? extends FeatureType, ? extends Feature> source;
    private Style style;
    private String title;
    private boolean visible = true;

    public MapLayer(FeatureSource<? extends FeatureType, ? extends Feature> source, Style style) {
        if (source == null) {
            throw new IllegalArgumentException("No feature source given");
        }
        this.source = source;
        this.style = style;
    }

    /** A read-only layer over the collection's features. */
    @SuppressWarnings("unchecked")
    public MapLayer(FeatureCollection<? extends FeatureType, ? extends Feature> collection, Style style) {
        this(new CollectionFeatureSource((FeatureCollection<SimpleFeatureType, SimpleFeature>) collection), style);
    }

    /**
     * A raster layer: a "GridCoverage" schema with one feature whose "geom" is the coverage
     * extent and whose "grid" is the reader.
     */
    public MapLayer(AbstractGridCoverage2DReader reader, Style style) {
        this(coverageFeatures(reader), style);
    }

    private static FeatureCollection<SimpleFeatureType, SimpleFeature> coverageFeatures(AbstractGridCoverage2DReader reader) {
        org.opengis.geometry.Envelope extent = reader.getOriginalEnvelope();
        SimpleFeatureTypeBuilder tb = new SimpleFeatureTypeBuilder();
        tb.setName("GridCoverage");
        tb.setCRS(reader.getCrs());
        tb.add("geom", Polygon.class);
        tb.add("grid", AbstractGridCoverage2DReader.class);
        SimpleFeatureType type = tb.buildFeatureType();
        SimpleFeatureBuilder fb = new SimpleFeatureBuilder(type);
        fb.add(new GeometryFactory().toGeometry(new Envelope(extent.getMinimum(0), extent.getMaximum(0),
                extent.getMinimum(1), extent.getMaximum(1))));
        fb.add(reader);
        DefaultFeatureCollection features = new DefaultFeatureCollection("GridCoverage", type);
        features.add(fb.buildFeature("GridCoverage.1"));
        return features;
    }

    public FeatureSource<? extends FeatureType, ? extends Feature> getFeatureSource() {
        return source;
    }

    /** Extent of the layer's data; empty, never null, when there is none or it cannot be read. */
    public ReferencedEnvelope getBounds() {
        try {
            ReferencedEnvelope b = source.getBounds();
            return b != null ? b : new ReferencedEnvelope();
        } catch (RuntimeException e) {
            return new ReferencedEnvelope();
        }
    }

    public Style getStyle() {
        return style;
    }

    /**
     * Only stores the style here; GeoTools' layer also notifies its registered listeners, as its
     * title and visibility setters do, which here only store as well.
     */
    public void setStyle(Style style) {
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String toString() {
        return "MapLayer " + (title != null ? title : source.getName());
    }
}
