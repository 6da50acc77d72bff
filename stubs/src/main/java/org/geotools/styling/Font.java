// Stands in for GeoTools' org.geotools.styling.Font: the font of a label.
package org.geotools.styling;

public class Font {

    private final java.awt.Font font;

    public Font(java.awt.Font font) {
        this.font = font;
    }

    public java.awt.Font getAwtFont() {
        return font;
    }
}
