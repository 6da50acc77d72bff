// Stands in for GeoTools' org.geotools.styling.StyleFactory: creates the parts of a style.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;
import org.opengis.style.ContrastMethod;

public interface StyleFactory {

    Stroke createStroke(Expression color, Expression width, Expression opacity);

    /** lineJoin, lineCap and the two graphics are not drawn by the stand-in renderer. */
    Stroke createStroke(Expression color, Expression width, Expression opacity, Expression lineJoin,
            Expression lineCap, float[] dashArray, Expression dashOffset, Graphic graphicFill,
            Graphic graphicStroke);

    Fill createFill(Expression color, Expression opacity);

    /** The background is not drawn by the stand-in renderer. */
    Fill createFill(Expression color, Expression backgroundColor, Expression opacity, Graphic graphicFill);

    Mark createMark();

    Mark getCircleMark();

    Mark getXMark();

    Mark getCrossMark();

    Mark getStarMark();

    Mark getTriangleMark();

    Mark getSquareMark();

    Graphic createDefaultGraphic();

    Halo createHalo(Fill fill, Expression radius);

    PointSymbolizer createPointSymbolizer(Graphic graphic, String geometryPropertyName);

    LineSymbolizer createLineSymbolizer(Stroke stroke, String geometryPropertyName);

    PolygonSymbolizer createPolygonSymbolizer(Stroke stroke, Fill fill, String geometryPropertyName);

    TextSymbolizer createTextSymbolizer(Fill fill, Font[] fonts, Halo halo, Expression label,
            LabelPlacement labelPlacement, String geometryPropertyName);

    RasterSymbolizer createRasterSymbolizer();

    RasterSymbolizer getDefaultRasterSymbolizer();

    ColorMap createColorMap();

    ColorMapEntry createColorMapEntry();

    ContrastEnhancement contrastEnhancement(Expression gamma, ContrastMethod method);

    SelectedChannelType createSelectedChannelType(String channelName, ContrastEnhancement enhancement);

    ChannelSelection channelSelection(SelectedChannelType red, SelectedChannelType green, SelectedChannelType blue);
}
