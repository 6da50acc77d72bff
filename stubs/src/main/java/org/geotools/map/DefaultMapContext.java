// Stands in for GeoTools' org.geotools.map.DefaultMapContext: the usual map context.
package org.geotools.map;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class DefaultMapContext extends MapContext {

    public DefaultMapContext(CoordinateReferenceSystem crs) {
        super(crs);
    }
}
