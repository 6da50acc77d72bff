// Stands in for OpenGIS' org.opengis.filter.Filter: a test that a feature passes or fails.
package org.opengis.filter;

public interface Filter {

    boolean evaluate(Object object);
}
