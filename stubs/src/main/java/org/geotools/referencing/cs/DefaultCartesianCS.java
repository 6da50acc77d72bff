// Stands in for GeoTools' org.geotools.referencing.cs.DefaultCartesianCS: a plane coordinate system.
package org.geotools.referencing.cs;

import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.cs.CoordinateSystemAxis;

public class DefaultCartesianCS implements CoordinateSystem {

    private final CoordinateSystemAxis[] axes;

    public DefaultCartesianCS(CoordinateSystemAxis... axes) {
        // No perpendicularity check here; GeoTools rejects non-perpendicular axes.
        this.axes = axes.clone();
    }

    public int getDimension() {
        return axes.length;
    }

    public CoordinateSystemAxis getAxis(int dimension) {
        return axes[dimension];
    }
}
