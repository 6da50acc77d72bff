// Stands in for OpenGIS' org.opengis.parameter.GeneralParameterValue: a parameter given to a reader or writer.
package org.opengis.parameter;

public interface GeneralParameterValue {
}
