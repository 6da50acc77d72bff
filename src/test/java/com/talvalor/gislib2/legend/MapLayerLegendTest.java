/*
 * Checks MapLayerLegend built from uniform ranges and from lists of values: how many elements it
 * keeps, how MapLegendRenderer draws them, whether toXml and the XML constructor round-trip
 * elements and value lookups, and how LegElem and LayerLegInfo write JSON, null values and empty
 * input included.
 */
package com.talvalor.gislib2.legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;

public class MapLayerLegendTest {

    @Test
    public void drawsARowPerElementInTheElementColours() {
        MapLayerLegend legend = MapLayerLegend.generateUniformSegmentsLegend(4, ColorThemeFactory.createDarkTheme(), 0, 100);
        assertEquals(4, legend.getVecElems().size());
        // Four input values with 'b' twice give three elements, so repeated values share one
        // element.
        MapLayerLegend vec = MapLayerLegend.generateVectorLegend(MapLayerLegend.LEG_TYPE_STR, 3,
                ColorThemeFactory.createEarthTheme(), new Object[] {"b", "a", "b", "c"});
        assertEquals(3, vec.getVecElems().size());

        BufferedImage img = new MapLegendRenderer(3, legend, true).drawLegend();
        // 5 px top margin, 25 px per element and for the default row
        assertEquals(5 + 25 * 5 + 1, img.getHeight());
        for (int i = 0; i < 4; i++) {
            Color expected = legend.getVecElems().get(i).getFillColor();
            // Samples x 19 at y 14, 39, 64 and 89, one pixel per row 25 px apart, and allows 2
            // levels of difference per channel from the fill colour.
            Color drawn = new Color(img.getRGB(19, 7 + 25 * i + 7), true);
            assertEquals(expected.getRed(), drawn.getRed(), 2);
            assertEquals(expected.getGreen(), drawn.getGreen(), 2);
            assertEquals(expected.getBlue(), drawn.getBlue(), 2);
        }
    }

    @Test
    public void keepsElementsThroughXmlAndFindsValues() {
        // 0..90 cut into three uniform segments gives 0-30, 30-60 and 60-90, so 45.0 must find
        // element 1.
        MapLayerLegend legend = MapLayerLegend.generateUniformSegmentsLegend(3, ColorThemeFactory.createSet1Theme(), 0, 90);
        MapLayerLegend read = new MapLayerLegend(legend.toXml());
        assertEquals(MapLayerLegend.LEG_TYPE_RANGE, read.getType());
        assertEquals(3, read.getVecElems().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(legend.getVecElems().get(i).getFillColor(), read.getVecElems().get(i).getFillColor());
            assertEquals(legend.getVecElems().get(i).getVecValue().get(0), read.getVecElems().get(i).getVecValue().get(0));
        }
        assertSame(read.getVecElems().get(1), read.getElemByValue(45.0));

        MapLayerLegend ints = MapLayerLegend.generateVectorLegend(MapLayerLegend.LEG_TYPE_INT, 3,
                ColorThemeFactory.createDarkTheme(), new Object[] {3, 1, 2});
        MapLayerLegend readInts = new MapLayerLegend(ints.toXml());
        assertSame(readInts.getVecElems().get(1), readInts.getElemByValue(2));
        Vector<Object> values = new Vector<Object>();
        values.add(3);
        values.add(7);
        // A list lookup returns one element per value: 3 finds element 2, and 7, which no element
        // holds, gets one carrying the default fill colour.
        assertSame(readInts.getVecElems().get(2), readInts.getElemByValue(values).get(0));
        assertEquals(readInts.getDefFillColor(), readInts.getElemByValue(values).get(1).getFillColor());
    }

    @Test
    public void keepsStringValuesWithMarkupCharactersThroughXml() {
        MapLayerLegend legend = MapLayerLegend.generateVectorLegend(MapLayerLegend.LEG_TYPE_STR, 2,
                ColorThemeFactory.createDarkTheme(), new Object[] {"R&D", "<none>"});
        MapLayerLegend read = new MapLayerLegend(legend.toXml());
        assertEquals(2, read.getVecElems().size());
        assertSame(read.getVecElems().get(1), read.getElemByValue("R&D"));
        assertSame(read.getVecElems().get(0), read.getElemByValue("<none>"));
    }

    @Test
    public void writesValidJsonForQuotesBackslashesAndNoData() {
        LegElem elem = new LegElem();
        elem.setTextLabel("the \"old\" town");
        elem.addValue("C:\\maps");
        elem.addValue(7L);
        // The quotes in the label and the backslash in the value must come out escaped, and the
        // Long 7 as a bare number.
        assertTrue(elem.toJson(), elem.toJson().startsWith(
                "{\"textLabel\":\"the \\\"old\\\" town\",\"vecValue\":[\"C:\\\\maps\",7],"));
        // A null no-data value is written as JSON null, not as a string.
        assertEquals("{\"layerType\":5,\"noDataValue\":null}", new LayerLegInfo(5, null).toJson());
    }

    @Test
    public void rangeLegendOfOnlyNullValuesHasNoElements() {
        MapLayerLegend legend = MapLayerLegend.generateVectorLegend(MapLayerLegend.LEG_TYPE_RANGE, 8,
                ColorThemeFactory.createDarkTheme(), new Object[] {null, null});
        assertEquals(MapLayerLegend.LEG_TYPE_RANGE, legend.getType());
        // Input of only nulls gives a null element list rather than an empty one, while the type
        // stays range.
        assertNull(legend.getVecElems());
    }
}
