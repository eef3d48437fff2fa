/*
 * Takes analytics events either for immediate submission on the service's executor (send) or for
 * local recording (queue). Uploads run through a DispatchScheduler built in the constructor. start
 * reads the server URL and period from an AnalyticsProperty and the ids from the service
 * configuration, then starts the scheduler. flush queues one last upload before stopping it. queue
 * normalises blank text fields and attaches the current session, dropping the event when there is
 * none.
 */
package com.dorvilor.dispatch;

import com.dorvilor.analytics.AnalyticsDispatcher;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsHandler;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.EventSubmitTask;
import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.storage.AnalyticsRecorder;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * The analytics dispatcher the service builds. It also serves analytics.AnalyticsHandler through
 * one-line bridges: logEvent = send, updateEvent = queue, configure = start,
 * saveVariables = setSessionVariables, stop = flush.
 */
public final class ArtisanAnalyticsDispatcher implements AnalyticsDispatcher, AnalyticsHandler {

	private DispatchScheduler scheduler = null;
	private IArtisanService service = null;

	public ArtisanAnalyticsDispatcher(IArtisanService service) {
		this.service = service;
		scheduler = new DispatchScheduler(service);
	}
	
	@Override
	public final boolean send(AnalyticsEvent event) {
		// A true result only means the task was handed to the executor, not that it succeeded.
		if (event == null) {
			return false;
		}
		
		EventSubmitTask task = new EventSubmitTask(this.service,event);
		
		this.service.getExecutorService().submit(task);

		return true;
	}


	@Override
	public final boolean queue(AnalyticsEvent event) {

		// A null or whitespace-only label, control or control event is each replaced by an empty
		// string, so a label of "  " is stored as "".
		String label = event.getLabel();
		if ((label == null) || (label.trim().isEmpty())) {
			event.setLabel("");
		}

		String control = event.getControl();
		if ((control == null) || (control.trim().isEmpty())) {
			event.setControl("");
		}

		String controlEvent = event.getControlEvent();
		if ((controlEvent == null) || (controlEvent.trim().isEmpty())) {
			event.setControlEvent("");
		}

		// A null result means no session could be attached. The event is then neither recorded nor
		// reported by an exception, only by the false return.
		event = this.cleanAnalyticsEvent(event);
		if (event == null) {
			return false;
		}

		this.service.getAnalyticsManager().getLogger().recordEvent(event);

		return true;
	}

	@Override
	public final Future<?> flush()
	  {
	    // Submitting before stop matters because stop cancels only the timer and the event-bus
	    // subscription, not the upload executor, so this upload still runs. The returned Future
	    // lets callers wait for it.
	    Future<?> finalDispatch = this.scheduler.submitDispatch();
	    this.scheduler.stop();
	    return finalDispatch;
	  }

	@Override
	public final boolean start(ArtisanConfigOption.AnalyticsProperty property) {
		if (property == null) {
			ArtisanDebug.e("", "AnalyticsProperty is null, so not able to start analytics dispatcher");
			return false;
		}

		String serverUrl = new String(
		          "https://analytics-v2.acme.example/analytics");

		// A URL supplied by the property overrides the default.
		if (property.getServerURL() != null) {
			serverUrl = property.getServerURL();
		}

		ArtisanConfiguration config = this.service.getConfiguration();
		// appId comes from the configuration's config version and appVersion from its API version.
		// If either is null, start returns false without touching the scheduler.
		String appId = config.getConfigVersion();
		String appVersion = config.getApiVersion();

		if ((appId == null) || (appVersion == null)) {
			ArtisanDebug.e("", "appId or appVersion is null, so not able to start analytics dispatcher");
			return false;
		}

		ArtisanDebug.d("",  String.format("Acme Analytics App ID set to: %s, Version Number set to: %s", appId, appVersion));

		// The period is in seconds, and a non-positive dispatch period falls back to 60. For
		// example, 0 gives 60 and 30 stays 30; the scheduler then multiplies it by 1000.
		int period = 60;
		if (property.getDispatchPeriod() > 0)
			period = property.getDispatchPeriod();

		ArtisanDebug.d("",  String.format("Dispatch period set to: %d", period));

		// If the scheduler is already running it ignores this call, yet this method still returns
		// true.
		this.scheduler.start(appId, appVersion, serverUrl, period);
		ArtisanDebug.d("ArtisanAnalyticsDispatcher started to dispatch event details");
		return true;
	}

	@Override
	public final void setSessionVariables(Set<AnalyticsVariable> variables) {
	    AnalyticsRecorder recorder = this.service.getAnalyticsManager().getLogger();
	    // Variables are saved only when the service has a session, otherwise they are dropped
	    // silently. The session's id becomes the string row id they attach to.
	    if (null != this.service.getSession())
	    {
	      String sessionRowId = String.valueOf(this.service.getSession().getId());
	      recorder.saveContextVariables(new ArrayList<>(variables), sessionRowId);
	    }
	}

	@Override
	public final boolean logEvent(AnalyticsEvent event) {
		return send(event);
	}

	@Override
	public final boolean updateEvent(AnalyticsEvent event) {
		return queue(event);
	}

	@Override
	public final boolean configure(ArtisanConfigOption.AnalyticsProperty property) {
		return start(property);
	}

	@Override
	public final void saveVariables(List<AnalyticsVariable> variables) {
		// Duplicates in the list collapse in the HashSet. setSessionVariables then copies them
		// into a new list, so the original order is not kept.
		setSessionVariables(new HashSet<>(variables));
	}

	@Override
	public final Future<?> stop() {
		return flush();
	}

	// Gives the event the service's session if it has none; null when no session is available.
	private AnalyticsEvent cleanAnalyticsEvent(AnalyticsEvent event) {
	    if (event.getSession() == null) {
	      event.setSession(this.service.getSession());

	      // An event that already carries a session keeps it, even if the service's current
	      // session differs.
	      if (event.getSession() == null) {
	        ArtisanDebug.e("cleanAnalyticsEvent returning null. Due to Service.getAppSession being null. Event not persisted to database.");

	        event = null;
	      }

	    }

	    return event;
	  }


}
