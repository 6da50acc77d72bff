/*
 * Builds default legends for map layers and turns a layer's legend into a GeoTools Style that
 * draws the layer. genMapLayerDefLegend asks GisUtils for the layer type and picks a default
 * legend for points, lines, polygons classified on their first numeric attribute, world images, or
 * grids with their no-data value, wrapped in a LayerLegInfo. genMapLayerStyle takes such a
 * LayerLegInfo and dispatches on its layer type to the point, line, polygon or raster builder. The
 * selection flag swaps in fixed highlight colours and drops labels. Every builder shares the style
 * and filter factories held in the fields.
 */
package com.talvalor.gislib2.legend;

import com.talvalor.gislib2.utils.GisUtils;
import com.talvalor.gislib2.utils.ImgUtils;

import java.awt.Color;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.geotools.coverage.GridSampleDimension;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.map.MapLayer;
import org.geotools.styling.ChannelSelection;
import org.geotools.styling.ColorMap;
import org.geotools.styling.ColorMapEntry;
import org.geotools.styling.ContrastEnhancement;
import org.geotools.styling.ExternalMarkImpl;
import org.geotools.styling.Fill;
import org.geotools.styling.Font;
import org.geotools.styling.Graphic;
import org.geotools.styling.LabelPlacement;
import org.geotools.styling.LineSymbolizer;
import org.geotools.styling.Mark;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.PolygonSymbolizer;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.SLD;
import org.geotools.styling.SelectedChannelType;
import org.geotools.styling.Stroke;
import org.geotools.styling.Style;
import org.geotools.styling.StyleBuilder;
import org.geotools.styling.StyleFactory;
import org.geotools.styling.Symbolizer;
import org.geotools.styling.TextSymbolizer;
import org.opengis.filter.FilterFactory2;
import org.opengis.filter.expression.Expression;
import org.opengis.style.ContrastMethod;

public class LegToStyleBuilder
{
    /**
     * Obtained once per builder and shared by every style method; null hints ask for the default
     * factory implementations.
     */
    private StyleFactory styleFactory = CommonFactoryFinder.getStyleFactory(null);
    private FilterFactory2 filterFactory = CommonFactoryFinder.getFilterFactory2(null);

    /**
     * Pale yellow, fully opaque fill used for selected points and inside the polygon selection
     * mark.
     */
    private Color selectionFillColor = new Color(255,255,204);
    private Color selectionOutlineColor = Color.DARK_GRAY;

    /**
     * Loaded once at construction and used as the external image of the polygon selection pattern.
     */
    private ImageIcon selectionImg = ImgUtils.createImageIcon("img/selection.png");


    /**
     * Chooses a grid legend by reader format: ArcGrid and grass get 8 uniform segments over band
     * 0's min/max with the dark theme, image formats get a simple black/white legend, and any
     * other format leaves null. On an exception the message is printed and whatever legend was
     * built so far, possibly null, is returned.
     */
    private MapLayerLegend genDefLegend_Raster(MapLayer mapLayer)
    {
        MapLayerLegend mapLegend = null;

        try
        {
            AbstractGridCoverage2DReader reader = GisUtils.getGridCoverageReader(mapLayer);

            String formatName = reader.getFormat().getName();

            if (formatName.equalsIgnoreCase("ArcGrid") || formatName.equalsIgnoreCase("grass"))
            {
                ColorTheme colorTheme = ColorThemeFactory.createDarkTheme();

                double[] minMaxValues = GisUtils.getRasterMinMaxValues(mapLayer,0);

                // Both a minimum and a maximum are needed to span the segments; otherwise a plain
                // single-colour legend is used.
                if (minMaxValues!=null && minMaxValues.length>=2)
                {
                    mapLegend = MapLayerLegend.generateUniformSegmentsLegend(8, colorTheme,
                                                                             minMaxValues[0], minMaxValues[1]);
                } else
                {
                    mapLegend = MapLayerLegend.generateSimpleLegend(Color.BLACK, Color.LIGHT_GRAY, 200, 1);
                }
            } else if (formatName.equalsIgnoreCase("WorldImage") || formatName.equalsIgnoreCase("GeoTiff"))
            {
                return MapLayerLegend.generateSimpleLegend(Color.BLACK, Color.WHITE, 200, 1);
            }

            reader.dispose();

        } catch (Exception ex)
        {
            System.err.println("LegToStyleBuilder.genDefLegend_Raster - "+ex.toString());
        }

        return mapLegend;
    }

    /**
     * Point defaults: black outline, light grey fill, width 1, alpha 200.
     */
    private MapLayerLegend genDefLegend_Points()
    {
        MapLayerLegend leg = new MapLayerLegend();

        leg.setDefLineColor(Color.BLACK);
        leg.setDefFillColor(Color.LIGHT_GRAY);
        leg.setDefLineWidth(1);
        leg.setAlpha(200);

        return leg;
    }

    /**
     * Line defaults use width 2, one wider than the point outline default.
     */
    private MapLayerLegend genDefLegend_Lines()
    {
        MapLayerLegend leg = new MapLayerLegend();

        leg.setDefLineColor(Color.DARK_GRAY);
        leg.setDefFillColor(Color.LIGHT_GRAY);
        leg.setDefLineWidth(2);
        leg.setAlpha(200);

        return leg;
    }

    /**
     * Fetches every value of the classification attribute and hands them to the range legend
     * generator with 8 classes. Returns null on any exception, which genMapLayerDefLegend replaces
     * with an empty legend.
     */
    private MapLayerLegend genDefLegend_Polygons(MapLayer mapLayer, String classificationAttr)
    {
        MapLayerLegend legend = null;

        try
        {
            ColorTheme colorTheme = ColorThemeFactory.createSuperChillTheme();

            Object[] attrValues = GisUtils.getAttributeValues(mapLayer, classificationAttr);

            legend = MapLayerLegend.generateVectorLegend(MapLayerLegend.LEG_TYPE_RANGE, 8, colorTheme, attrValues);

        } catch (Exception ex)
        {
            System.err.println("LegToStyleBuilder.genDefLegend_Polygons - "+ex.toString());
        }

        return legend;
    }



    /**
     * Picks which bands feed red, green and blue by band description, then builds a raster
     * symbolizer whose channel selection uses those 1-based band numbers.
     */
    private Style createRGBStyle(GridCoverage2D coverage)
    {
        int numBands = coverage.getNumSampleDimensions();

        // Fewer than three bands cannot fill a red/green/blue selection, so such a coverage, for
        // example a greyscale image, is drawn by the default raster symbolizer.
        if (numBands<3)
        {
            return SLD.wrapSymbolizers(styleFactory.getDefaultRasterSymbolizer());
        }

        String[] sampleDimensionNames = new String[numBands];

        for (int i = 0; i < numBands; i++)
        {
            final GridSampleDimension dim = coverage.getSampleDimension(i);
            sampleDimensionNames[i] = dim.getDescription().toString();
        }

        // Indices into channelNum, not band numbers.
        final int RED   = 0;
        final int GREEN = 1;
        final int BLUE  = 2;

        // -1 marks a colour that no band description has matched yet.
        int[] channelNum = { -1, -1, -1 };

        for (int i = 0; i < numBands; i++)
        {
            String name = sampleDimensionNames[i].toLowerCase();

            if (name != null)
            {
                // matches() must cover the whole string, so "red.*" means the description starts
                // with red; a later band starting with the same colour overwrites an earlier
                // match.
                if (name.matches("red.*"))
                {
                    // SLD channel names are 1-based, hence i + 1; for descriptions "Blue",
                    // "Green", "Red" this gives red=3, green=2, blue=1.
                    channelNum[RED] = i + 1;

                } else if (name.matches("green.*"))
                {
                    channelNum[GREEN] = i + 1;

                } else if (name.matches("blue.*"))
                {
                    channelNum[BLUE] = i + 1;
                }
            }
        }

        // If any colour stays unmatched, for example bands described "band_1" to "band_3", all
        // three fall back to bands 1, 2, 3 in order.
        if (channelNum[RED] < 0 || channelNum[GREEN] < 0 || channelNum[BLUE] < 0)
        {
            channelNum[RED]   = 1;
            channelNum[GREEN] = 2;
            channelNum[BLUE]  = 3;
        }

        SelectedChannelType[] sct = new SelectedChannelType[coverage.getNumSampleDimensions()];

        // One contrast enhancement object is shared by all three channels; NORMALIZE stretches
        // each channel's values over the full display range.
        ContrastEnhancement ce = styleFactory.contrastEnhancement(filterFactory.literal(1.0), ContrastMethod.NORMALIZE);

        // Only the first three slots are filled, and only those three go into the channel
        // selection.
        for (int i = 0; i < 3; i++)
        {
            sct[i] = styleFactory.createSelectedChannelType(String.valueOf(channelNum[i]), ce);
        }

        // Starting from the default symbolizer keeps its other settings; only the channel
        // selection is replaced.
        RasterSymbolizer sym = styleFactory.getDefaultRasterSymbolizer();

        ChannelSelection sel = styleFactory.channelSelection(sct[0], sct[1], sct[2]);

        sym.setChannelSelection(sel);

        return SLD.wrapSymbolizers(sym);
    }



    /**
     * Builds a colour map whose first entry makes no-data cells transparent, followed by one entry
     * per numeric legend value in legend element order, or a single default-colour entry when the
     * legend has no usable elements.
     */
    private ColorMap createColorMapFromLegend(LayerLegInfo legInfo)
    {
        MapLayerLegend legend = legInfo.getLayerLegend();

        ColorMap colorMap = styleFactory.createColorMap();

        ColorMapEntry entry = styleFactory.createColorMapEntry();
        entry.setLabel("no data");
        // Zero alpha plus zero opacity makes cells at the no-data quantity invisible.
        entry.setColor(filterFactory.literal(new Color(255,255,255,0)));
        entry.setOpacity(filterFactory.literal(0.0));
        double noDataValue = legInfo.getNoDataValue();
        // NaN means the layer reported no no-data value; -9999 is then used as the usual grid
        // no-data code.
        if (Double.isNaN(noDataValue))
        {
            noDataValue = -9999.0;
        }
        entry.setQuantity(filterFactory.literal(noDataValue));
        colorMap.addColorMapEntry(entry);


        int legType = legInfo.getLayerLegend().getType();
        Vector<LegElem> vecElems = legend.getVecElems();

        // String legends and negative types get only the single default-colour entry below.
        if (vecElems!=null && vecElems.size()>0 && legType>=0 && legType!=MapLayerLegend.LEG_TYPE_STR)
        {
            // Holds the quantity of the entry being built for the current value.
            double value = 0;
            for (LegElem elem : vecElems)
            {
                Vector<Object> vecValue = elem.getVecValue();
                for (Object obj : vecValue)
                {
                    // range values and exact numeric values; others are skipped
                    switch (legType)
                    {
                        case MapLayerLegend.LEG_TYPE_RANGE:
                            // A range contributes its lower bound, so a range 10 to 20 yields an
                            // entry at quantity 10 with the element's fill colour.
                            value = ((DoubleRange)obj).getMin();
                            break;

                        case MapLayerLegend.LEG_TYPE_INT:
                            // An integer legend value is parsed from its text, so 3 becomes 3.0;
                            // text that is not a number throws NumberFormatException out of this
                            // method.
                            value = Double.parseDouble(obj.toString());
                            break;

                        default:
                            // continue moves the inner loop to the next value, so no entry is
                            // added for this one.
                            continue;
                    }

                    entry = styleFactory.createColorMapEntry();
                    entry.setLabel(elem.getTextLabel());
                    entry.setColor(filterFactory.literal(elem.getFillColor()));
                    // Opacity comes from the legend-wide alpha, not from the element.
                    entry.setOpacity(filterFactory.literal(legend.getAlphaNorm()));
                    entry.setQuantity(filterFactory.literal(value));
                    colorMap.addColorMapEntry(entry);
                }
            }

        } else
        {
            entry = styleFactory.createColorMapEntry();
            entry.setLabel("default color");
            entry.setColor(filterFactory.literal(legend.getDefFillColor()));
            entry.setOpacity(filterFactory.literal(legend.getAlphaNorm()));
            // Quantity -9998 sits just above the default no-data quantity -9999 used above.
            entry.setQuantity(filterFactory.literal(-9998.0));
            colorMap.addColorMapEntry(entry);
        }

        return colorMap;
    }

    /**
     * Reads the coverage to learn the format, then styles grids with a colour map from the legend,
     * world images and GeoTIFFs by RGB band selection, and anything else, or a read failure, with
     * a light grey simple style built from the layer schema.
     */
    private Style createRasterStyle(MapLayer mapLayer, LayerLegInfo legInfo)
    {
        String formatName = null;
        GridCoverage2D coverage = null;

        AbstractGridCoverage2DReader reader = GisUtils.getGridCoverageReader(mapLayer);

        try
        {
            formatName = reader.getFormat().getName();

            // The coverage is only needed by createRGBStyle to inspect its bands.
            coverage = reader.read(null);

        } catch (Exception ex)
        {
            System.err.println("MapData.createRasterStyle - Error getting grid coverage! " + ex.toString());
            return SLD.createSimpleStyle(mapLayer.getFeatureSource().getSchema(), Color.LIGHT_GRAY);
        }

        if (formatName.equalsIgnoreCase("ArcGrid") || formatName.equalsIgnoreCase("grass"))
        {
            ColorMap colorMap = createColorMapFromLegend(legInfo);

            RasterSymbolizer rsym = styleFactory.createRasterSymbolizer();
            rsym.setColorMap(colorMap);

            return SLD.wrapSymbolizers(rsym);

        } else if (formatName.equalsIgnoreCase("WorldImage") || formatName.equalsIgnoreCase("GeoTiff"))
        {
            return createRGBStyle(coverage);
        }

        return SLD.createSimpleStyle(mapLayer.getFeatureSource().getSchema(), Color.LIGHT_GRAY);
    }

    /**
     * With legend elements the fill colour is computed per feature by ColorLookupFunction over
     * legInfo; without them every feature gets the default fill colour.
     */
    private Expression createFillExpression(LayerLegInfo legInfo)
    {
        MapLayerLegend legend = legInfo.getLayerLegend();

        if (legend.getVecElems()!=null && legend.getVecElems().size()>0)
        {
            return new ColorLookupFunction(legInfo);
        } else {
            return filterFactory.literal(legend.getDefFillColor());
        }
    }


    /**
     * Builds a label whose text is the named attribute, drawn in the legend's label colour and
     * font with a halo of radius 1 in the halo colour. Line placement keeps labels along the line
     * with offset 1.0; otherwise default point placement is used.
     */
    private TextSymbolizer createTextSymbolizer(String labelAttrName, MapLayerLegend legend, boolean linePlacement)
    {
        StyleBuilder sb = new StyleBuilder( filterFactory );

        LabelPlacement lp = null;

        if (linePlacement)
        {
            lp = sb.createLinePlacement(1.0);
        } else
        {
            lp = sb.createPointPlacement();
        }

        TextSymbolizer textSymbolizer =
            styleFactory.createTextSymbolizer(
                sb.createFill(legend.getLabelColor()),
                new Font[] { sb.createFont( legend.getLabelFont()) },
                styleFactory.createHalo( sb.createFill(legend.getLabelHaloColor()), filterFactory.literal(1) ),
                sb.attributeExpression(labelAttrName),
                lp,
                null );

        return textSymbolizer;
    }

    private Style createLineStyle(LayerLegInfo legInfo, boolean selection)
    {
        Stroke stroke = null;

        MapLayerLegend legend = legInfo.getLayerLegend();

        if (selection)
        {
            // selected lines are drawn wider than normal
            stroke = styleFactory.createStroke(
                    filterFactory.literal(selectionOutlineColor),
                    filterFactory.literal(legend.getDefLineWidth()+4),
                    filterFactory.literal(1.0f));

        } else
        {
            // Arguments in order are colour, width, opacity, line join, line cap, dash array from
            // the legend's line type, dash offset 0, and no graphic fill or graphic stroke.
            stroke = styleFactory.createStroke(
                    filterFactory.literal(legend.getDefLineColor()),
                    filterFactory.literal(legend.getDefLineWidth()),
                    filterFactory.literal(legend.getAlphaNorm()),
                    null,
                    null,
                    legend.getDefLineTypeAsFloatArr(),
                    filterFactory.literal(0.0f),
                    null, null);
        }

        LineSymbolizer lineSymbolizer =
            styleFactory.createLineSymbolizer(
                stroke,
                null);

        Style style = null;

        String labelAttrName = legInfo.getLabelAttrName();
        // Labels are added only to the normal style, so the selection style never repeats them.
        if (labelAttrName!=null && !selection)
        {
            TextSymbolizer textSymbolizer = createTextSymbolizer(labelAttrName, legend, true);

            style = SLD.wrapSymbolizers(lineSymbolizer, textSymbolizer);

        } else
        {
            style = SLD.wrapSymbolizers(lineSymbolizer);
        }

        return style;
    }

    private Style createPointStyle(LayerLegInfo legInfo, boolean selection)
    {
        Fill fill = null;
        Stroke stroke = null;

        MapLayerLegend legend = legInfo.getLayerLegend();

        // A legend size of 6 becomes 8 when selected.
        float markSize = legend.getDefPointSize();

        if (selection)
        {
            // selected points are drawn larger than normal
            markSize = markSize + 2.0f;

            stroke = styleFactory.createStroke(
                    filterFactory.literal(selectionOutlineColor),
                    filterFactory.literal(legend.getDefLineWidth() + 1),
                    filterFactory.literal(1.0f));

            fill = styleFactory.createFill(filterFactory.literal(selectionFillColor),
                                           filterFactory.literal(1.0f));

        } else
        {
            stroke = styleFactory.createStroke(
                    filterFactory.literal(legend.getDefLineColor()),
                    filterFactory.literal(legend.getDefLineWidth()),
                    filterFactory.literal(legend.getAlphaNorm()));

            fill = styleFactory.createFill(filterFactory.literal(legend.getDefFillColor()),
                                           filterFactory.literal(legend.getAlphaNorm()));
        }

        Mark pointMark = null;

        // point type codes of the legend
        switch (legend.getDefPointType())
        {
            case MapLayerLegend.PTYPE_CIRCLE:
                pointMark = styleFactory.getCircleMark();
                break;

            case MapLayerLegend.PTYPE_X:
                pointMark = styleFactory.getXMark();
                break;

            case MapLayerLegend.PTYPE_CROSS:
                pointMark = styleFactory.getCrossMark();
                break;

            case MapLayerLegend.PTYPE_STAR:
                pointMark = styleFactory.getStarMark();
                break;

            case MapLayerLegend.PTYPE_TRIANGLE:
                pointMark = styleFactory.getTriangleMark();
                break;

            case MapLayerLegend.PTYPE_SQUARE:
                pointMark = styleFactory.getSquareMark();
                break;

            // Any unlisted point type code draws a circle.
            default:
                pointMark = styleFactory.getCircleMark();
                break;
        }

        pointMark.setStroke(stroke);
        pointMark.setFill(fill);


        // The graphic's symbol list is cleared so the configured mark is the only symbol drawn.
        Graphic g = styleFactory.createDefaultGraphic() ;
        g.graphicalSymbols().clear();
        g.graphicalSymbols().add(pointMark);
        g.setSize( filterFactory.literal(markSize) ) ;


        PointSymbolizer pointSymbolizer =
            styleFactory.createPointSymbolizer(
                g,
                null
            );

        Style style = null;

        String labelAttrName = legInfo.getLabelAttrName();
        if (labelAttrName!=null && !selection)
        {
            TextSymbolizer textSymbolizer = createTextSymbolizer(labelAttrName, legend, false);

            style = SLD.wrapSymbolizers(pointSymbolizer, textSymbolizer);
        } else
        {
            style = SLD.wrapSymbolizers(pointSymbolizer);
        }

        return style;
    }

    /**
     * The normal style uses the legend's stroke and a per-feature or default fill; the selection
     * style uses a thin dark outline and a pattern fill made from a mark carrying the selection
     * image.
     */
    private Style createPolygonStyle(LayerLegInfo legInfo, boolean selection)
    {
        Fill fill = null;
        Stroke stroke = null;

        MapLayerLegend legend = legInfo.getLayerLegend();

        if (selection)
        {
            Mark selMark = styleFactory.createMark();

            stroke = styleFactory.createStroke(
                    filterFactory.literal(selectionOutlineColor),
                    filterFactory.literal(0.5f),
                    filterFactory.literal(1.0f));

            selMark.setStroke(stroke);

            selMark.setFill(styleFactory.createFill(filterFactory.literal(selectionFillColor),
                                                    filterFactory.literal(1.0f)));

            selMark.setExternalMark(new ExternalMarkImpl(selectionImg));

            Graphic graphic = styleFactory.createDefaultGraphic();
            graphic.graphicalSymbols().clear();
            graphic.graphicalSymbols().add(selMark);

            // NIL colour and background leave only the graphic pattern as fill, drawn at opacity
            // 0.8.
            fill = styleFactory.createFill(Expression.NIL, Expression.NIL, filterFactory.literal(0.8f), graphic);
        } else
        {
            stroke = styleFactory.createStroke(
                    filterFactory.literal(legend.getDefLineColor()),
                    filterFactory.literal(legend.getDefLineWidth()),
                    filterFactory.literal(legend.getAlphaNorm()));

            // Outline and fill share the legend's normalised alpha.
            fill = styleFactory.createFill(createFillExpression(legInfo), filterFactory.literal(legend.getAlphaNorm()));
        }

        PolygonSymbolizer polygonSymbolizer =
            styleFactory.createPolygonSymbolizer(
                stroke,
                fill,
                null
                );


        Style style = null;

        String labelAttrName = legInfo.getLabelAttrName();
        if (labelAttrName!=null && !selection)
        {
            TextSymbolizer textSymbolizer = createTextSymbolizer(labelAttrName, legend, false);

            style = SLD.wrapSymbolizers(polygonSymbolizer, textSymbolizer);
        } else
        {
            style = SLD.wrapSymbolizers(polygonSymbolizer);
        }

        return style;
    }



    /**
     * Returns null for a null layer; otherwise a LayerLegInfo whose legend is null only for
     * unknown or unlisted layer types.
     */
    public LayerLegInfo genMapLayerDefLegend(MapLayer mapLayer)
    {
        if (mapLayer == null)
        {
            return null;
        }

        String layerID = null;
        String attrName = null;
        // Stays -1, with attrName null, when no numeric attribute is found or the layer is not a
        // polygon layer.
        Integer attrType = -1;
        MapLayerLegend legend = null;
        LayerLegInfo legInfo = null;

        // The layer ID is the local part of the schema name.
        layerID = mapLayer.getFeatureSource().getSchema().getName().getLocalPart();

        // 0: error, 1: point, 2: line, 3: polygon, 4: simple raster, 5: color-mapped raster
        int layerType = GisUtils.getMapLayerType(mapLayer);
        switch (layerType)
        {
            case GisUtils.LTYPE_UNKNOWN:
                // Unknown and unlisted types get no legend. genMapLayerStyle then falls back to the
                // simple schema style.
                return new LayerLegInfo(layerType,null);

            case GisUtils.LTYPE_POINTS:
                legend = genDefLegend_Points();

                legInfo = new LayerLegInfo(layerType, legend, attrName, attrType);
                legInfo.setLayerID(layerID);
                return legInfo;

            case GisUtils.LTYPE_LINES:
                legend = genDefLegend_Lines();

                legInfo = new LayerLegInfo(layerType, legend);
                legInfo.setLayerID(layerID);
                return legInfo;

            case GisUtils.LTYPE_POLYGONS:
                // The array holds the attribute name at index 0 and its type code as an Integer at
                // index 1.
                Object[] arr = GisUtils.getFirstNumericAttr(mapLayer);
                if (arr != null)
                {
                    attrName = (String) arr[0];
                    attrType = (Integer) arr[1];
                    legend = genDefLegend_Polygons(mapLayer, attrName);
                }

                // An empty legend keeps the layer on the polygon style path, since
                // genMapLayerStyle falls back to the simple style only when the legend is null.
                if (legend == null)
                {
                    legend = new MapLayerLegend();
                }

                legInfo = new LayerLegInfo(layerType, legend, attrName, attrType);
                legInfo.setLayerID(layerID);
                return legInfo;

            case GisUtils.LTYPE_RASTER_WIMAGE:
                legend = MapLayerLegend.generateSimpleLegend(Color.BLACK, Color.WHITE, 200, 1);

                legInfo = new LayerLegInfo(layerType, legend);
                legInfo.setLayerID(layerID);
                return legInfo;

            case GisUtils.LTYPE_RASTER_GRID:
                legend = genDefLegend_Raster(mapLayer);
                if (legend == null)
                {
                    legend = new MapLayerLegend();
                }

                // Stays NaN if the lookup throws, and createColorMapFromLegend then uses -9999
                // instead.
                double noDataValue = Double.NaN;
                try
                {
                    noDataValue = GisUtils.getNoDataValue(mapLayer);
                } catch (Exception ex){}

                legInfo = new LayerLegInfo(layerType, legend);
                legInfo.setLayerID(layerID);
                legInfo.setNoDataValue(noDataValue);
                return legInfo;

            default:
                return new LayerLegInfo(layerType, null);
        }
    }

    /**
     * Selects a builder by the layer type stored in legInfo; the selection flag reaches only the
     * point, line and polygon builders.
     */
    public Style genMapLayerStyle(MapLayer mapLayer, LayerLegInfo legInfo, boolean selection)
    {
        // A missing legend, as for unknown layer types, gives the simple style derived from the
        // layer schema.
        if (legInfo==null || legInfo.getLayerLegend()==null)
        {
            return SLD.createSimpleStyle(mapLayer.getFeatureSource().getSchema());
        }

        Style style = null;

        switch (legInfo.getLayerType())
        {
            case GisUtils.LTYPE_UNKNOWN:
                style = SLD.createSimpleStyle(mapLayer.getFeatureSource().getSchema());
                break;

            case GisUtils.LTYPE_POINTS:
                style = createPointStyle(legInfo, selection);
                break;

            case GisUtils.LTYPE_LINES:
                style = createLineStyle(legInfo, selection);
                break;

            case GisUtils.LTYPE_POLYGONS:
                style = createPolygonStyle(legInfo, selection);
                break;

            case GisUtils.LTYPE_RASTER_WIMAGE:
            // Both raster types share one builder, which chooses between colour map and RGB by the
            // reader's format rather than by layer type.
            case GisUtils.LTYPE_RASTER_GRID:
                style = createRasterStyle(mapLayer, legInfo);
                break;

            default:
                style = SLD.createSimpleStyle(mapLayer.getFeatureSource().getSchema());
                break;
        }

        return style;
    }

}
