/*
 * Contract the analytics manager relies on to log new events, update existing ones, save event
 * variables, apply an analytics property and stop through a returned Future.
 */
package com.dorvilor.analytics;

import com.dorvilor.manager.ArtisanConfigOption;

import java.util.List;
import java.util.concurrent.Future;

public interface AnalyticsHandler {

	public boolean logEvent(AnalyticsEvent analyticsEvent);

	public boolean updateEvent(AnalyticsEvent analyticsEvent);

	public boolean configure(ArtisanConfigOption.AnalyticsProperty analyticsProperty);

	public void saveVariables(List<AnalyticsVariable> variables);

	public Future<?> stop();
}
