// Stands in for GeoTools' org.geotools.renderer.label.LabelCacheImpl: keeps labels from overlapping.
package org.geotools.renderer.label;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.geotools.renderer.lite.LabelCache;

public class LabelCacheImpl implements LabelCache {

    private final List<Rectangle2D> placed = new ArrayList<Rectangle2D>();

    public synchronized void clear() {
        placed.clear();
    }

    /** Takes the area for a label; false when it overlaps a label already placed. */
    public synchronized boolean reserve(Rectangle2D bounds) {
        for (Rectangle2D r : placed) {
            if (r.intersects(bounds)) {
                return false;
            }
        }
        placed.add(bounds);
        return true;
    }
}
