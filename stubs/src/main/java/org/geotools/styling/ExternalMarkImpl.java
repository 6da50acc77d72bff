// Stands in for GeoTools' org.geotools.styling.ExternalMarkImpl: an image used in place of a mark's shape.
package org.geotools.styling;

import javax.swing.ImageIcon;

public class ExternalMarkImpl {

    private final ImageIcon icon;

    public ExternalMarkImpl(ImageIcon icon) {
        this.icon = icon;
    }

    /** The image, or null when none was loaded. */
    public ImageIcon getInlineContent() {
        return icon;
    }
}
