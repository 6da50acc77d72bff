// Stands in for OpenGIS' org.opengis.referencing.crs.CoordinateReferenceSystem: how coordinates relate to the earth or a local plane.
package org.opengis.referencing.crs;

import java.util.Set;

import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.cs.CoordinateSystem;

public interface CoordinateReferenceSystem {

    Set<ReferenceIdentifier> getIdentifiers();

    CoordinateSystem getCoordinateSystem();

    String toWKT();
}
