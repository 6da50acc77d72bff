// Stands in for OpenGIS' org.opengis.geometry.DirectPosition: a position given by its ordinates.
package org.opengis.geometry;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public interface DirectPosition {

    CoordinateReferenceSystem getCoordinateReferenceSystem();

    int getDimension();

    double getOrdinate(int dimension);
}
