package com.dorvilor.utils;

import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;

import java.util.UUID;

public final class SessionStarter {

	private IArtisanService artisanService;

	public SessionStarter(IArtisanService artisanService) {
		this.artisanService = artisanService;
	}

	public final void startNewSession() {
		long time = System.currentTimeMillis() / 1000;
		String newSessionId = "t" + time + "-"
				+ UUID.randomUUID().toString();

		Session newSession = new Session(newSessionId);

		// Save the new session
		artisanService.setSession(newSession);

		ArtisanDebug.d("Generated New Session: " + artisanService.getSession());
		// insert to log table
		AnalyticsManager analyticsManager = artisanService.getAnalyticsManager();
		
		analyticsManager.getAnalyticsLog().insertSession(newSession);
		ArtisanDebug.i("New session inserted to DB..." );
		analyticsManager.changeState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
 
	}

}
