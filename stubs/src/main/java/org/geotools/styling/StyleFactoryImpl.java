// Stands in for GeoTools' org.geotools.styling.StyleFactoryImpl: the plain StyleFactory.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;
import org.opengis.style.ContrastMethod;

public class StyleFactoryImpl implements StyleFactory {

    public Stroke createStroke(Expression color, Expression width, Expression opacity) {
        return new Stroke(color, width, opacity, null, null);
    }

    public Stroke createStroke(Expression color, Expression width, Expression opacity, Expression lineJoin,
            Expression lineCap, float[] dashArray, Expression dashOffset, Graphic graphicFill,
            Graphic graphicStroke) {
        return new Stroke(color, width, opacity, dashArray, dashOffset);
    }

    public Fill createFill(Expression color, Expression opacity) {
        return new Fill(color, opacity, null);
    }

    public Fill createFill(Expression color, Expression backgroundColor, Expression opacity, Graphic graphicFill) {
        return new Fill(color, opacity, graphicFill);
    }

    public Mark createMark() {
        return new Mark("square");
    }

    public Mark getCircleMark() {
        return new Mark("circle");
    }

    public Mark getXMark() {
        return new Mark("x");
    }

    public Mark getCrossMark() {
        return new Mark("cross");
    }

    public Mark getStarMark() {
        return new Mark("star");
    }

    public Mark getTriangleMark() {
        return new Mark("triangle");
    }

    public Mark getSquareMark() {
        return new Mark("square");
    }

    public Graphic createDefaultGraphic() {
        return new Graphic();
    }

    public Halo createHalo(Fill fill, Expression radius) {
        return new Halo(fill, radius);
    }

    /**
     * This stub ignores geometryPropertyName here and in the line, polygon and text factories
     * below, while GeoTools sets it as the symbolizer's geometry property.
     */
    public PointSymbolizer createPointSymbolizer(Graphic graphic, String geometryPropertyName) {
        return new PointSymbolizer(graphic);
    }

    public LineSymbolizer createLineSymbolizer(Stroke stroke, String geometryPropertyName) {
        return new LineSymbolizer(stroke);
    }

    public PolygonSymbolizer createPolygonSymbolizer(Stroke stroke, Fill fill, String geometryPropertyName) {
        return new PolygonSymbolizer(stroke, fill);
    }

    public TextSymbolizer createTextSymbolizer(Fill fill, Font[] fonts, Halo halo, Expression label,
            LabelPlacement labelPlacement, String geometryPropertyName) {
        return new TextSymbolizer(fill, fonts, halo, label, labelPlacement);
    }

    public RasterSymbolizer createRasterSymbolizer() {
        return new RasterSymbolizer();
    }

    /**
     * This stub gives the same empty symbolizer as createRasterSymbolizer, while GeoTools fills in
     * default settings.
     */
    public RasterSymbolizer getDefaultRasterSymbolizer() {
        return new RasterSymbolizer();
    }

    public ColorMap createColorMap() {
        return new ColorMap();
    }

    public ColorMapEntry createColorMapEntry() {
        return new ColorMapEntry();
    }

    public ContrastEnhancement contrastEnhancement(Expression gamma, ContrastMethod method) {
        return new ContrastEnhancement(gamma, method);
    }

    public SelectedChannelType createSelectedChannelType(String channelName, ContrastEnhancement enhancement) {
        return new SelectedChannelType(channelName, enhancement);
    }

    public ChannelSelection channelSelection(SelectedChannelType red, SelectedChannelType green, SelectedChannelType blue) {
        return new ChannelSelection(red, green, blue);
    }
}
