// Stands in for GeoTools' org.geotools.styling.LabelPlacement: where a label goes (at a point or along a line).
package org.geotools.styling;

public interface LabelPlacement {
}
