// Stands in for GeoTools' org.geotools.styling.Mark: a named shape (circle, square, ...) with fill and stroke.
package org.geotools.styling;

public class Mark {

    private final String wellKnownName;
    private Fill fill;
    private Stroke stroke;
    private ExternalMarkImpl externalMark;

    public Mark(String wellKnownName) {
        this.wellKnownName = wellKnownName;
    }

    /** One of circle, square, triangle, star, cross, x. */
    public String getWellKnownName() {
        return wellKnownName;
    }

    public Fill getFill() {
        return fill;
    }

    public void setFill(Fill fill) {
        this.fill = fill;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public ExternalMarkImpl getExternalMark() {
        return externalMark;
    }

    public void setExternalMark(ExternalMarkImpl externalMark) {
        this.externalMark = externalMark;
    }
}
