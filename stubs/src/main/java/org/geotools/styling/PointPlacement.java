// Stands in for GeoTools' org.geotools.styling.PointPlacement: a label centred on a point of the feature.
package org.geotools.styling;

public class PointPlacement implements LabelPlacement {
}
