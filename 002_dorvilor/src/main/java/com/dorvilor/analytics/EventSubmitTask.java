package com.dorvilor.analytics;

import com.dorvilor.storage.AnalyticsRecorder;
import com.dorvilor.services.IArtisanService;

/**
 * A task used to handle the submission of events.
 */
public final class EventSubmitTask implements Runnable {
	
	private AnalyticsEvent event = null;
	private IArtisanService service = null;
	
	public EventSubmitTask(IArtisanService service, AnalyticsEvent event) {
		this.service = service;
		this.event = event;
	}
	
	/**
	 * Order matters here: the dispatcher's session variables are replaced with this event's set,
	 * even if it is null, before the event is recorded.
	 */
	public void run() {
		//Get event recorder
		AnalyticsRecorder eventRecorder = this.service.getAnalyticsManager().getLogger();

		//Pass the event variables to the dispatcher
		this.service.getAnalyticsManager().getHandler().saveVariables(event.getVariables());

		//Record event
		eventRecorder.recordEvent(this.event);
	}
}
