// Stands in for GeoTools' org.geotools.renderer.lite.LabelCache: remembers where labels were put during a paint.
package org.geotools.renderer.lite;

public interface LabelCache {

    /** Forgets all placed labels. */
    void clear();
}
