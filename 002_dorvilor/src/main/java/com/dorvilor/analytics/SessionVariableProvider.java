/*
 * Supplies a set of analytics variables to attach to the current session.
 */
package com.dorvilor.analytics;

import java.util.Set;

public interface SessionVariableProvider {
	public Set<AnalyticsVariable> getSessionVariables();
}
