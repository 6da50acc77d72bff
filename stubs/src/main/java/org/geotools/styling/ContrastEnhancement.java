// Stands in for GeoTools' org.geotools.styling.ContrastEnhancement: a contrast stretch method and gamma.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;
import org.opengis.style.ContrastMethod;

public class ContrastEnhancement {

    private final Expression gamma;
    private final ContrastMethod method;

    /**
     * Gamma and method are fixed at construction in this stub, while GeoTools' ContrastEnhancement
     * also has setters for them.
     */
    public ContrastEnhancement(Expression gamma, ContrastMethod method) {
        this.gamma = gamma;
        this.method = method;
    }

    public Expression getGammaValue() {
        return gamma;
    }

    public ContrastMethod getMethod() {
        return method;
    }
}
