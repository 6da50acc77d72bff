// Stands in for OpenGIS' org.opengis.filter.spatial.Intersects: passes when the two geometries intersect.
package org.opengis.filter.spatial;

public interface Intersects extends BinarySpatialOperator {
}
