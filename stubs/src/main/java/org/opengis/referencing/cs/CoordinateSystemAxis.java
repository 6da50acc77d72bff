// Stands in for OpenGIS' org.opengis.referencing.cs.CoordinateSystemAxis: one axis with its unit.
package org.opengis.referencing.cs;

import javax.measure.unit.Unit;

public interface CoordinateSystemAxis {

    Unit<?> getUnit();
}
