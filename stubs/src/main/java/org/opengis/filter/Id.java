// Stands in for OpenGIS' org.opengis.filter.Id: a filter passing the features with the given ids.
package org.opengis.filter;

import java.util.Set;

import org.opengis.filter.identity.FeatureId;

public interface Id extends Filter {

    Set<FeatureId> getIdentifiers();
}
