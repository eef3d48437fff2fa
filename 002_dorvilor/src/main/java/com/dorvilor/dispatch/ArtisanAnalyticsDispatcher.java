package com.dorvilor.dispatch;

import com.dorvilor.analytics.AnalyticsDispatcher;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.EventSubmitTask;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.database.EventRecorder;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Set;
import java.util.concurrent.Future;

public final class ArtisanAnalyticsDispatcher implements AnalyticsDispatcher {

	private DispatchScheduler scheduler = null;
	private IArtisanService service = null;

	public ArtisanAnalyticsDispatcher(IArtisanService service) {
		this.service = service;
		scheduler = new DispatchScheduler(service);
	}
	
	@Override
	public final boolean send(AnalyticsEvent event) {
		// Null events are rejected. Otherwise true only means the task was queued on the executor.
		if (event == null) {
			return false;
		}
		
		EventSubmitTask task = new EventSubmitTask(this.service,event);
		
		this.service.getExecutorService().submit(task);

		return true;
	}


	@Override
	public final boolean queue(AnalyticsEvent event) {

		// A null or blank label, control or control event becomes "". The event is changed in
		// place.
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

		// An event with no session, while the service has none either, is dropped and false
		// returned.
		event = this.cleanAnalyticsEvent(event);
		if (event == null) {
			return false;
		}

		this.service.getAnalyticsManager().getEventRecorder().recordEvent(event);

		return true;
	}

	@Override
	public final Future<?> flush()
	  {
	    // Submits one final dispatch and stops the periodic timer. The returned future tracks only
	    // that final dispatch.
	    Future localFuture = this.scheduler.submitDispatch();
	    this.scheduler.stop();
	    return localFuture;
	  }

	@Override
	public final boolean isPropertyEnabled(ArtisanConfigOption.AnalyticsProperty property) {
		if (property == null) {
			ArtisanDebug.e("", "AnalyticsProperty is null, so not able to start analytics dispatcher");
			return false;
		}

		// Default endpoint, used when the property gives no server URL.
		String serverUrl = new String(
		          "https://analytics-v2.acme.example/analytics");

		if (property.getServerURL() != null) {
			serverUrl = property.getServerURL();
		}

		ArtisanConfiguration config = this.service.getConfiguration();
		// appId is taken from the config version and appVersion from the API version.
		String appId = config.getConfigVersion();
		String appVersion = config.getApiVersion();

		if ((appId == null) || (appVersion == null)) {
			ArtisanDebug.e("", "appId or appVersion is null, so not able to start analytics dispatcher");
			return false;
		}

		ArtisanDebug.d("",  String.format("Acme Analytics App ID set to: %s, Version Number set to: %s", appId, appVersion));

		// A dispatch period of zero or less falls back to 60 seconds.
		int period = 60;
		if (property.getDispatchPeriod() > 0)
			period = property.getDispatchPeriod();

		ArtisanDebug.d("",  String.format("Dispatch period set to: %d", period));

		// start returns quietly if already running, yet this method still returns true.
		this.scheduler.start(appId, appVersion, serverUrl, period);
		ArtisanDebug.d("ArtisanAnalyticsDispatcher started to dispatch event details");
		return true;
	}

	@Override
	public final void setSessionVariables(Set<AnalyticsVariable> paramSet) {
	    EventRecorder localEventRecorder = this.service.getAnalyticsManager().getEventRecorder();
	    // Variables are dropped when the service has no session.
	    if (null != this.service.getSession())
	    {
	      String str = String.valueOf(this.service.getSession().getId());
	      localEventRecorder.storeVariables(paramSet, str);
	    }
	}

	// Gives the event the service's session if it has none; null when no session is available.
	private AnalyticsEvent cleanAnalyticsEvent(AnalyticsEvent event) {
	    if (event.getSession() == null) {
	      event.setSession(this.service.getSession());

	      if (event.getSession() == null) {
	        ArtisanDebug.e("cleanAnalyticsEvent returning null. Due to Service.getAppSession being null. Event not persisted to database.");

	        event = null;
	      }

	    }

	    return event;
	  }


}
