// Stands in for OpenGIS' org.opengis.filter.identity.FeatureId: the identifier of one feature.
package org.opengis.filter.identity;

public interface FeatureId {

    String getID();
}
