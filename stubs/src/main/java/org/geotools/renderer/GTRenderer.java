// Stands in for GeoTools' org.geotools.renderer.GTRenderer: draws a map context into a Graphics2D.
package org.geotools.renderer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Map;

import org.geotools.map.MapContext;

import com.vividsolutions.jts.geom.Envelope;

public interface GTRenderer {

    void setJava2DHints(RenderingHints hints);

    void setRendererHints(Map<?, ?> hints);

    void setContext(MapContext context);

    /** Draws the map area into the paint area, maxY at the top. */
    void paint(Graphics2D graphics, Rectangle paintArea, Envelope mapArea);
}
