package com.dorvilor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.services.LocationTracker;
import com.dorvilor.storage.AnalyticsRecorder;
import com.dorvilor.storage.AnalyticsStore;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Base receiver responsible for capturing and passing on analytics events to be processed
 */
public abstract class AnalyticsManager extends BroadcastReceiver {
	protected IArtisanService service = null;
	protected final AnalyticsHandler handler;
	protected AnalyticsStore database = null;
	protected AnalyticsRecorder logger = null;
	protected AtomicBoolean active = new AtomicBoolean(false);
	/**
	 * Keys are the session text plus the event key; entries are never removed, so the map grows
	 * with each new session.
	 */
	private Map<String, Boolean> powerHookStates = null;

	public final void deactivate() {
		this.active.set(false);
	}

	public final boolean activate() {
		// Returns true only to the caller that flips false to true; later calls return false until
		// deactivate().
		return active.compareAndSet(false, true);
	}

	public AnalyticsManager(AnalyticsHandler handler, AnalyticsStore database, AnalyticsRecorder logger) {
		this.handler = handler;
		this.database = database;
		this.logger = logger;
		this.powerHookStates = new HashMap<String, Boolean>();
	}

	public abstract void onSession(AnalyticsManagerState sessionState);

	public abstract boolean handleEvent(AnalyticsEvent event);

	public abstract void handleScreen(String category);

	public abstract boolean isEnabled();

	public abstract Collection<? extends AnalyticsVariable> getVariables();

	public abstract void flush();

	public abstract LocationTracker getSessionState();
	public abstract ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty();

	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		String messageType = bundle.getString("broadcast_msg_type");
		ArtisanDebug.d("ART", "AnalyticsManager got Broadcast message of type: " + messageType);

		if (messageType.equals("ActivityScreenAppeared")) {
			handleScreen(bundle.getString("data"));
		} else if (messageType.equals("EventOccurred")) {
			boolean needEventActuated = bundle.getBoolean("needEventActuated");
			AnalyticsEvent event = (AnalyticsEvent) bundle.getSerializable("eventDetail");
			event.setSession(this.service.getSession());

			// power hook events are handled only once per session and key
			boolean isDuplicate = false;
			if (event.getOrigin() == AnalyticsEvent.EventOrigin.POWERHOOK) {
				// Built by string concatenation, so a null session or key becomes the text "null"
				// and such events share one key.
				String key = event.getSession() + event.getKey();
				if (this.powerHookStates.get(key) != null) {
					isDuplicate = this.powerHookStates.get(key).booleanValue();
				}
			}

			if (!isDuplicate) {
				handleEvent(event);
				// The key is marked after handleEvent runs, whatever that call returns.
				if (event.getOrigin() == AnalyticsEvent.EventOrigin.POWERHOOK) {
					String key = event.getSession() + event.getKey();
					this.powerHookStates.put(key, Boolean.valueOf(true));
				}
			}

			// Sent even when a duplicate power hook event was skipped above; it needs only the
			// sender's flag and a connected service.
			if (needEventActuated && this.service.getState().isConnected()) {
				List<Map<String, String>> rules = new ArrayList<Map<String, String>>();
				Map<String, String> rule = new HashMap<String, String>();
				rule.put("action", event.getAction());
				// The event's category is sent under "location", not its location field.
				rule.put("location", event.getCategory());
				rules.add(rule);
				String eventActuationMsg =
						OutboundMessageManager.buildEventActuationMessage(event.getLabel(),
								event.getControl(), event.getControlEvent(), rules);
				this.service.getMessageManager().sendMessage(eventActuationMsg);
			}

		}
	}

	public final AnalyticsRecorder getLogger() {
		return logger;
	}

	public final AnalyticsStore getDatabase() {
		return database;
	}

	public final AnalyticsHandler getHandler() {
		return handler;
	}

}
