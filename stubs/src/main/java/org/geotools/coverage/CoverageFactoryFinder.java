// Stands in for GeoTools' org.geotools.coverage.CoverageFactoryFinder: hands out coverage factories.
package org.geotools.coverage;

import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.factory.Hints;

public final class CoverageFactoryFinder {

    private CoverageFactoryFinder() {
    }

    /** Hints are ignored. */
    public static GridCoverageFactory getGridCoverageFactory(Hints hints) {
        return new GridCoverageFactory();
    }
}
