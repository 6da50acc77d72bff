// Stands in for OpenGIS' org.opengis.geometry.Envelope: a bounding box with its CRS.
package org.opengis.geometry;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface Envelope {

    CoordinateReferenceSystem getCoordinateReferenceSystem();

    double getMinimum(int dimension);

    double getMaximum(int dimension);
}
