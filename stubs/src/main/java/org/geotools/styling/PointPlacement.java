// Stands in for GeoTools' org.geotools.styling.PointPlacement: a label placed at a point of the feature.
package org.geotools.styling;

public class PointPlacement implements LabelPlacement {
}
