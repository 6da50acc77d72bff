// Stands in for GeoTools' org.geotools.styling.ColorMap: the entries that colour raster values.
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

public class ColorMap {

    private final List<ColorMapEntry> entries = new ArrayList<ColorMapEntry>();

    public void addColorMapEntry(ColorMapEntry entry) {
        entries.add(entry);
    }

    /** The entries in the order they were added. */
    public List<ColorMapEntry> getColorMapEntries() {
        // The live list, not a copy; GeoTools returns an array.
        return entries;
    }
}
