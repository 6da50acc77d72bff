// Stands in for OpenGIS' org.opengis.geometry.BoundingBox: a two-dimensional envelope.
package org.opengis.geometry;

public interface BoundingBox extends Envelope {

    double getMinX();

    double getMaxX();

    double getMinY();

    double getMaxY();
}
