/*
 * Runnable that saves an event's variables through the analytics handler and then records the
 * event with the recorder, both fetched from the service's analytics manager when it runs rather
 * than at construction.
 */
package com.dorvilor.analytics;

import com.dorvilor.services.IArtisanService;
import com.dorvilor.storage.AnalyticsRecorder;

public final class EventDispatchTask implements Runnable {

	private IArtisanService service = null;
	private AnalyticsEvent event = null;

	public EventDispatchTask(IArtisanService service, AnalyticsEvent event) {
		this.service = service;
		this.event = event;
	}

	@Override
	public final void run() {
		AnalyticsRecorder recorder = this.service.getAnalyticsManager()
				.getLogger();
		this.service.getAnalyticsManager().getHandler()
				.saveVariables(this.event.getVariables());
		recorder.recordEvent(this.event);
	}
}
