// Stands in for OpenGIS' org.opengis.referencing.operation.MathTransform: a coordinate transformation.
package org.opengis.referencing.operation;

import org.opengis.geometry.DirectPosition;

public interface MathTransform {

    /** Transforms ptSrc into ptDst, or into a new position when ptDst is null. */
    DirectPosition transform(DirectPosition ptSrc, DirectPosition ptDst);
}
