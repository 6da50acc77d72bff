// Stands in for GeoTools' org.geotools.styling.SLD: static helpers that build whole styles.
package org.geotools.styling;

import java.awt.Color;

import org.geotools.factory.CommonFactoryFinder;
import org.opengis.feature.type.FeatureType;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.filter.FilterFactory2;

import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

public class SLD {

    private SLD() {
    }

    /** A style that draws all the given symbolizers for every feature. */
    public static Style wrapSymbolizers(Symbolizer... symbolizers) {
        // This stub puts the symbolizers straight into one flat list, with no feature type style
        // or rule around them as GeoTools' SLD builds.
        return new StyleImpl(symbolizers);
    }

    public static Style createSimpleStyle(FeatureType type) {
        return createSimpleStyle(type, Color.GRAY);
    }

    /** A plain style for the schema's geometry type, drawn in the given colour. */
    public static Style createSimpleStyle(FeatureType type, Color color) {
        FilterFactory2 ff = CommonFactoryFinder.getFilterFactory2(null);
        Stroke stroke = new Stroke(ff.literal(color.darker()), ff.literal(1), ff.literal(1.0), null, null);
        Fill fill = new Fill(ff.literal(color), ff.literal(1.0), null);

        Mark mark = new Mark("circle");
        mark.setFill(fill);
        mark.setStroke(stroke);
        Graphic graphic = new Graphic();
        graphic.graphicalSymbols().add(mark);
        graphic.setSize(ff.literal(6));
        PointSymbolizer point = new PointSymbolizer(graphic);
        LineSymbolizer line = new LineSymbolizer(new Stroke(ff.literal(color), ff.literal(1), ff.literal(1.0), null, null));
        PolygonSymbolizer polygon = new PolygonSymbolizer(stroke, fill);

        GeometryDescriptor geom = type == null ? null : type.getGeometryDescriptor();
        Class<?> binding = geom == null ? null : geom.getType().getBinding();
        if (binding != null) {
            if (Point.class.isAssignableFrom(binding) || MultiPoint.class.isAssignableFrom(binding)) {
                return wrapSymbolizers(point);
            }
            if (LineString.class.isAssignableFrom(binding) || MultiLineString.class.isAssignableFrom(binding)) {
                return wrapSymbolizers(line);
            }
            if (Polygon.class.isAssignableFrom(binding) || MultiPolygon.class.isAssignableFrom(binding)) {
                return wrapSymbolizers(polygon);
            }
        }
        // Unknown geometry type: the renderer applies each symbolizer to the geometries it suits.
        return wrapSymbolizers(polygon, line, point);
    }
}
