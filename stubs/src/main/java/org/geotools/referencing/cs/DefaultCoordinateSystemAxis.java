// Stands in for GeoTools' org.geotools.referencing.cs.DefaultCoordinateSystemAxis: a named axis with its unit.
package org.geotools.referencing.cs;

import javax.measure.unit.Unit;

import org.opengis.referencing.cs.CoordinateSystemAxis;

public class DefaultCoordinateSystemAxis implements CoordinateSystemAxis {

    private final String name;
    private final Unit<?> unit;

    public DefaultCoordinateSystemAxis(String name, Unit<?> unit) {
        this.name = name;
        this.unit = unit;
    }

    public Unit<?> getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        // GeoTools prints an axis as WKT; here, name and unit.
        return name + " (" + unit + ")";
    }
}
