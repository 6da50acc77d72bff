// Stands in for GeoTools' org.geotools.referencing.cs.DefaultEllipsoidalCS: a longitude/latitude coordinate system.
package org.geotools.referencing.cs;

import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.cs.CoordinateSystemAxis;

public class DefaultEllipsoidalCS implements CoordinateSystem {

    private final CoordinateSystemAxis[] axes;

    public DefaultEllipsoidalCS(CoordinateSystemAxis... axes) {
        this.axes = axes.clone();
    }

    public int getDimension() {
        return axes.length;
    }

    public CoordinateSystemAxis getAxis(int dimension) {
        return axes[dimension];
    }
}
