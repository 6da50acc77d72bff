// Stands in for GeoTools' org.geotools.renderer.lite.StreamingRenderer: draws the context's layers with their styles.
package org.geotools.renderer.lite;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.Envelope2D;
import org.geotools.map.MapContext;
import org.geotools.map.MapLayer;
import org.geotools.renderer.GTRenderer;
import org.geotools.renderer.label.LabelCacheImpl;
import org.geotools.styling.ColorMap;
import org.geotools.styling.ColorMapEntry;
import org.geotools.styling.ContrastEnhancement;
import org.geotools.styling.Fill;
import org.geotools.styling.Graphic;
import org.geotools.styling.LinePlacement;
import org.geotools.styling.LineSymbolizer;
import org.geotools.styling.Mark;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.PolygonSymbolizer;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.SLD;
import org.geotools.styling.SelectedChannelType;
import org.geotools.styling.Stroke;
import org.geotools.styling.Style;
import org.geotools.styling.Symbolizer;
import org.geotools.styling.TextSymbolizer;
import org.opengis.feature.Feature;
import org.opengis.feature.GeometryAttribute;
import org.opengis.feature.Property;
import org.opengis.filter.expression.Expression;
import org.opengis.style.ContrastMethod;

import com.vividsolutions.jts.awt.PointShapeFactory;
import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Lineal;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

/**
 * A plain renderer: each visible layer of the context, index 0 first, is drawn feature by feature
 * with every symbolizer of its style. Polygon symbolizers draw polygons, line symbolizers lines,
 * point symbolizers points; labels are drawn last, over all layers, skipping overlapping ones.
 */
public class StreamingRenderer implements GTRenderer {

    private static final float DEFAULT_MARK_SIZE = 16;

    private MapContext context;
    private RenderingHints java2dHints;
    private LabelCacheImpl labelCache = new LabelCacheImpl();

    public void setJava2DHints(RenderingHints hints) {
        this.java2dHints = hints;
    }

    /** Only a "labelCache" entry is used; other hints are ignored. */
    public void setRendererHints(Map<?, ?> hints) {
        Object cache = hints == null ? null : hints.get("labelCache");
        if (cache instanceof LabelCacheImpl) {
            labelCache = (LabelCacheImpl) cache;
        }
    }

    public void setContext(MapContext context) {
        this.context = context;
    }

    public void paint(Graphics2D graphics, Rectangle paintArea, Envelope mapArea) {
        if (context == null || paintArea == null || paintArea.isEmpty() || mapArea == null
                || mapArea.getWidth() <= 0 || mapArea.getHeight() <= 0) {
            return;
        }
        double sx = paintArea.getWidth() / mapArea.getWidth();
        double sy = paintArea.getHeight() / mapArea.getHeight();
        AffineTransform worldToScreen = new AffineTransform(sx, 0, 0, -sy,
                paintArea.getX() - mapArea.getMinX() * sx, paintArea.getY() + mapArea.getMaxY() * sy);
        // features reaching into the area by up to 50 px (marks, labels) are drawn too
        Envelope queryArea = new Envelope(mapArea);
        queryArea.expandBy(50 / sx, 50 / sy);

        Graphics2D g = (Graphics2D) graphics.create();
        try {
            if (java2dHints != null) {
                g.addRenderingHints(java2dHints);
            }
            g.clip(paintArea);
            labelCache.clear();
            List<Label> labels = new ArrayList<Label>();
            for (MapLayer layer : context.getLayers()) {
                if (layer != null && layer.isVisible()) {
                    try {
                        drawLayer(g, layer, worldToScreen, queryArea, labels);
                    } catch (RuntimeException ex) {
                        // Layer failures are only printed to standard error here; GeoTools reports
                        // them to its registered render listeners, which this stub does not
                        // support.
                        System.err.println("StreamingRenderer.paint - layer " + layer.getTitle() + ": " + ex);
                    }
                }
            }
            for (Label label : labels) {
                label.draw(g, labelCache);
            }
        } finally {
            g.dispose();
        }
    }

    private void drawLayer(Graphics2D g, MapLayer layer, AffineTransform worldToScreen, Envelope queryArea,
            List<Label> labels) {
        Style style = layer.getStyle();
        if (style == null) {
            style = SLD.createSimpleStyle(layer.getFeatureSource().getSchema());
        }
        ShapeWriter shapes = new ShapeWriter((src, dest) -> worldToScreen.transform(new Point2D.Double(src.x, src.y), dest));
        // Features are read without a bounding-box query and drawn in their stored coordinates,
        // with no reprojection to the map's CRS as GeoTools performs.
        FeatureIterator<?> it = layer.getFeatureSource().getFeatures().features();
        try {
            while (it.hasNext()) {
                Feature feature = it.next();
                // Every symbolizer of the style is applied to every feature: rule filters and
                // scale ranges are not consulted here, unlike GeoTools, which picks rules per
                // feature and per scale.
                for (Symbolizer symbolizer : style.getSymbolizers()) {
                    if (symbolizer instanceof RasterSymbolizer) {
                        drawRaster(g, feature, (RasterSymbolizer) symbolizer, worldToScreen);
                        continue;
                    }
                    GeometryAttribute geomAttr = feature.getDefaultGeometryProperty();
                    Object geom = geomAttr == null ? null : geomAttr.getValue();
                    if (!(geom instanceof Geometry) || ((Geometry) geom).isEmpty()
                            || !queryArea.intersects(((Geometry) geom).getEnvelopeInternal())) {
                        continue;
                    }
                    if (symbolizer instanceof TextSymbolizer) {
                        Label label = makeLabel(g, feature, (Geometry) geom, (TextSymbolizer) symbolizer, worldToScreen);
                        if (label != null) {
                            labels.add(label);
                        }
                    } else {
                        drawGeometry(g, feature, (Geometry) geom, symbolizer, shapes, worldToScreen);
                    }
                }
            }
        } finally {
            it.close();
        }
    }

    /** Draws each part of the geometry that suits the symbolizer. */
    private void drawGeometry(Graphics2D g, Feature feature, Geometry geom, Symbolizer symbolizer,
            ShapeWriter shapes, AffineTransform worldToScreen) {
        if (geom instanceof GeometryCollection) {
            for (int i = 0; i < geom.getNumGeometries(); i++) {
                drawGeometry(g, feature, geom.getGeometryN(i), symbolizer, shapes, worldToScreen);
            }
        } else if (geom instanceof Polygon && symbolizer instanceof PolygonSymbolizer) {
            PolygonSymbolizer ps = (PolygonSymbolizer) symbolizer;
            Shape shape = shapes.toShape(geom);
            fillShape(g, shape, ps.getFill(), feature);
            strokeShape(g, shape, ps.getStroke(), feature);
        } else if (geom instanceof LineString && symbolizer instanceof LineSymbolizer) {
            strokeShape(g, shapes.toShape(geom), ((LineSymbolizer) symbolizer).getStroke(), feature);
        } else if (geom instanceof Point && symbolizer instanceof PointSymbolizer) {
            Graphic graphic = ((PointSymbolizer) symbolizer).getGraphic();
            if (graphic != null && !graphic.graphicalSymbols().isEmpty()) {
                Point2D p = worldToScreen.transform(new Point2D.Double(((Point) geom).getX(), ((Point) geom).getY()), null);
                float size = (float) number(graphic.getSize(), feature, DEFAULT_MARK_SIZE);
                drawMark(g, graphic.graphicalSymbols().get(0), p, size, feature);
            }
        }
    }

    private void fillShape(Graphics2D g, Shape shape, Fill fill, Object feature) {
        if (fill == null) {
            return;
        }
        Color color = color(fill.getColor(), fill.getOpacity(), feature);
        if (color != null) {
            g.setPaint(color);
            g.fill(shape);
        }
        Graphic graphicFill = fill.getGraphicFill();
        if (graphicFill != null && !graphicFill.graphicalSymbols().isEmpty()) {
            BufferedImage tile = graphicTile(graphicFill, feature);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setComposite(AlphaComposite.SrcOver.derive((float) clamp(number(fill.getOpacity(), feature, 1), 0, 1)));
            g2.setPaint(new TexturePaint(tile, new Rectangle2D.Double(0, 0, tile.getWidth(), tile.getHeight())));
            g2.fill(shape);
            g2.dispose();
        }
    }

    /** One tile of a graphic fill: the mark's image when it has one, else the mark itself. */
    private BufferedImage graphicTile(Graphic graphic, Object feature) {
        Mark mark = graphic.graphicalSymbols().get(0);
        Image image = mark.getExternalMark() == null || mark.getExternalMark().getInlineContent() == null
                ? null : mark.getExternalMark().getInlineContent().getImage();
        if (image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0) {
            BufferedImage tile = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = tile.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            return tile;
        }
        int size = Math.max(2, (int) Math.round(number(graphic.getSize(), feature, DEFAULT_MARK_SIZE)));
        BufferedImage tile = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tile.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawMark(g, mark, new Point2D.Double(size / 2.0, size / 2.0), size - 1, feature);
        g.dispose();
        return tile;
    }

    private void drawMark(Graphics2D g, Mark mark, Point2D p, float size, Object feature) {
        PointShapeFactory factory;
        String name = mark.getWellKnownName() == null ? "square" : mark.getWellKnownName().toLowerCase();
        switch (name) {
            case "circle": factory = new PointShapeFactory.Circle(size); break;
            case "triangle": factory = new PointShapeFactory.Triangle(size); break;
            case "star": factory = new PointShapeFactory.Star(size); break;
            case "cross": factory = new PointShapeFactory.Cross(size); break;
            case "x": factory = new PointShapeFactory.X(size); break;
            default: factory = new PointShapeFactory.Square(size); break;
        }
        Shape shape = factory.createPoint(p);
        fillShape(g, shape, mark.getFill(), feature);
        strokeShape(g, shape, mark.getStroke(), feature);
    }

    private void strokeShape(Graphics2D g, Shape shape, Stroke stroke, Object feature) {
        if (stroke == null) {
            return;
        }
        Color color = color(stroke.getColor(), stroke.getOpacity(), feature);
        if (color == null) {
            return;
        }
        float width = (float) Math.max(0, number(stroke.getWidth(), feature, 1));
        float[] dash = stroke.getDashArray();
        boolean dashed = false;
        if (dash != null) {
            for (float d : dash) {
                if (d < 0) {
                    dashed = false;
                    break;
                }
                dashed |= d > 0;
            }
        }
        float offset = (float) number(stroke.getDashOffset(), feature, 0);
        g.setPaint(color);
        // Cap and join are fixed at butt and miter here; the stroke's line cap and line join,
        // which GeoTools applies, are ignored.
        g.setStroke(dashed ? new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash, offset)
                : new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.draw(shape);
    }

    private Label makeLabel(Graphics2D g, Feature feature, Geometry geom, TextSymbolizer ts,
            AffineTransform worldToScreen) {
        Object value = ts.getLabel() == null ? null : ts.getLabel().evaluate(feature);
        String text = value == null ? "" : value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        java.awt.Font font = ts.getFonts() != null && ts.getFonts().length > 0 && ts.getFonts()[0] != null
                ? ts.getFonts()[0].getAwtFont() : null;
        if (font == null) {
            font = new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10);
        }
        Label label = new Label();
        label.layout = new TextLayout(text, font, g.getFontRenderContext());
        label.fill = ts.getFill() == null ? Color.BLACK : color(ts.getFill().getColor(), ts.getFill().getOpacity(), feature);
        if (ts.getHalo() != null && ts.getHalo().getFill() != null) {
            label.halo = color(ts.getHalo().getFill().getColor(), ts.getHalo().getFill().getOpacity(), feature);
            label.haloRadius = (float) number(ts.getHalo().getRadius(), feature, 1);
        }

        // the anchor: mid-length of lines, else a point inside the geometry
        Coordinate c = geom instanceof Lineal
                ? new LengthIndexedLine(geom).extractPoint(geom.getLength() / 2)
                : geom.getInteriorPoint().getCoordinate();
        if (c == null) {
            return null;
        }
        Point2D p = worldToScreen.transform(new Point2D.Double(c.x, c.y), null);
        Rectangle2D b = label.layout.getBounds();
        // Point placement anchor, displacement and rotation are ignored here, and line labels stay
        // straight; GeoTools positions labels by them.
        if (ts.getLabelPlacement() instanceof LinePlacement) {
            // centred above the line, the offset away from it
            double offset = ((LinePlacement) ts.getLabelPlacement()).getPerpendicularOffset();
            label.x = (float) (p.getX() - b.getCenterX());
            label.y = (float) (p.getY() - offset - b.getMaxY());
        } else if (geom.getDimension() == 0) {
            // starting at the point, vertically centred
            label.x = (float) p.getX();
            label.y = (float) (p.getY() - b.getCenterY());
        } else {
            label.x = (float) (p.getX() - b.getCenterX());
            label.y = (float) (p.getY() - b.getCenterY());
        }
        return label;
    }

    /** A label waiting to be drawn after all layers. */
    private static class Label {
        TextLayout layout;
        float x;
        float y;
        Color fill;
        Color halo;
        float haloRadius;

        void draw(Graphics2D g, LabelCacheImpl cache) {
            Shape outline = layout.getOutline(AffineTransform.getTranslateInstance(x, y));
            Rectangle2D bounds = outline.getBounds2D();
            bounds.setRect(bounds.getX() - haloRadius, bounds.getY() - haloRadius,
                    bounds.getWidth() + 2 * haloRadius, bounds.getHeight() + 2 * haloRadius);
            // Overlap is the only conflict test, so the first label queued wins; there is no
            // priority or space-around handling as in GeoTools' label cache.
            if (!cache.reserve(bounds)) {
                return;
            }
            if (halo != null && haloRadius > 0) {
                g.setPaint(halo);
                g.setStroke(new BasicStroke(2 * haloRadius, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(outline);
            }
            if (fill != null) {
                g.setPaint(fill);
                g.fill(outline);
            }
        }
    }

    /** Draws the coverage of a raster layer's feature, coloured by the colour map or RGB channels. */
    private void drawRaster(Graphics2D g, Feature feature, RasterSymbolizer rs, AffineTransform worldToScreen) {
        Property grid = feature.getProperty("grid");
        if (grid == null || !(grid.getValue() instanceof AbstractGridCoverage2DReader)) {
            return;
        }
        // The whole coverage is read with no envelope or size request and drawn without
        // reprojection; GeoTools reads only the area and resolution needed.
        GridCoverage2D coverage = ((AbstractGridCoverage2DReader) grid.getValue()).read(null);
        RenderedImage rendered = coverage.getRenderedImage();
        Raster data = rendered instanceof BufferedImage ? ((BufferedImage) rendered).getRaster() : rendered.getData();
        Object noDataProp = coverage.getProperty("GC_NODATA");
        double noData = noDataProp instanceof Number ? ((Number) noDataProp).doubleValue() : Double.NaN;

        BufferedImage image;
        if (rs.getColorMap() != null) {
            image = colorMapImage(data, rs.getColorMap(), noData);
        } else if (rs.getChannelSelection() != null) {
            image = rgbImage(data, rs.getChannelSelection().getRGBChannels(), noData);
        } else {
            return;
        }

        // image pixel (0,0) is the north-west corner of the coverage
        Envelope2D env = coverage.getEnvelope2D();
        AffineTransform at = new AffineTransform(worldToScreen);
        at.translate(env.getMinX(), env.getMaxY());
        at.scale(env.getWidth() / image.getWidth(), -env.getHeight() / image.getHeight());
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g2.drawImage(image, at, null);
        g2.dispose();
    }

    /** Each cell takes the entry with the greatest quantity not above its value; others stay transparent. */
    private static BufferedImage colorMapImage(Raster data, ColorMap colorMap, double noData) {
        List<ColorMapEntry> entries = new ArrayList<ColorMapEntry>();
        for (ColorMapEntry e : colorMap.getColorMapEntries()) {
            if (!Double.isNaN(number(e.getQuantity(), null, Double.NaN))) {
                entries.add(e);
            }
        }
        entries.sort((a, b) -> Double.compare(number(a.getQuantity(), null, 0), number(b.getQuantity(), null, 0)));
        double[] quantities = new double[entries.size()];
        int[] argb = new int[entries.size()];
        for (int i = 0; i < quantities.length; i++) {
            quantities[i] = number(entries.get(i).getQuantity(), null, 0);
            Color c = color(entries.get(i).getColor(), entries.get(i).getOpacity(), null);
            argb[i] = c == null ? 0 : c.getRGB();
        }

        int w = data.getWidth();
        int h = data.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double v = data.getSampleDouble(data.getMinX() + x, data.getMinY() + y, 0);
                if (Double.isNaN(v) || v == noData) {
                    continue;
                }
                // Every colour map acts as an intervals map here; GeoTools' default ramp type
                // interpolates between entries and gives values below the first entry its colour.
                int i = java.util.Arrays.binarySearch(quantities, v);
                if (i < 0) {
                    i = -i - 2;
                } else {
                    while (i + 1 < quantities.length && quantities[i + 1] == v) {
                        i++;
                    }
                }
                if (i >= 0) {
                    image.setRGB(x, y, argb[i]);
                }
            }
        }
        return image;
    }

    /** Red, green and blue from three 1-based bands; NORMALIZE stretches wider bands to 0..255. */
    private static BufferedImage rgbImage(Raster data, SelectedChannelType[] channels, double noData) {
        int w = data.getWidth();
        int h = data.getHeight();
        int[][] rgb = new int[3][w * h];
        for (int c = 0; c < 3; c++) {
            int band = channels[c] == null ? c : Integer.parseInt(channels[c].getChannelName().trim()) - 1;
            if (band < 0 || band >= data.getNumBands()) {
                throw new IllegalArgumentException("No band " + (band + 1) + " in the raster");
            }
            double[] values = data.getSamples(data.getMinX(), data.getMinY(), w, h, band, (double[]) null);
            ContrastEnhancement ce = channels[c] == null ? null : channels[c].getContrastEnhancement();
            double min = 0;
            double max = 255;
            // 8-bit bands are already in display range and keep their colours
            if (ce != null && ce.getMethod() == ContrastMethod.NORMALIZE && data.getSampleModel().getSampleSize(band) > 8) {
                min = Double.POSITIVE_INFINITY;
                max = Double.NEGATIVE_INFINITY;
                for (double v : values) {
                    if (!Double.isNaN(v) && v != noData) {
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                }
            }
            double gamma = ce == null ? 1 : number(ce.getGammaValue(), null, 1);
            for (int i = 0; i < values.length; i++) {
                double n = max > min ? clamp((values[i] - min) / (max - min), 0, 1) : clamp(values[i] / 255, 0, 1);
                if (gamma > 0 && gamma != 1) {
                    n = Math.pow(n, 1 / gamma);
                }
                rgb[c][i] = (int) Math.round(n * 255);
            }
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w * h; i++) {
            image.setRGB(i % w, i / w, 0xff000000 | (rgb[0][i] << 16) | (rgb[1][i] << 8) | rgb[2][i]);
        }
        return image;
    }

    /**
     * The colour of a colour expression. A colour that carries its own alpha is used as it is;
     * an opaque one gets the opacity. Null when there is no colour.
     */
    private static Color color(Expression colorExpr, Expression opacityExpr, Object feature) {
        Object value = colorExpr == null ? null : colorExpr.evaluate(feature);
        if (!(value instanceof Color)) {
            return null;
        }
        Color c = (Color) value;
        if (c.getAlpha() < 255) {
            return c;
        }
        int alpha = (int) Math.round(clamp(number(opacityExpr, feature, 1), 0, 1) * 255);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    private static double number(Expression expr, Object feature, double def) {
        Object value = expr == null ? null : expr.evaluate(feature);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException ex) {
                return def;
            }
        }
        return def;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
