/*
 * Begins a new session: it stamps an id, installs the session on the service, saves it to the
 * database and then moves the analytics manager to foreground.
 */
package com.dorvilor.utils;

import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;

import java.util.UUID;

public final class SessionStarter {

 private IArtisanService service;

 public SessionStarter(IArtisanService service) {
  this.service = service;
 }

 public final void startNewSession() {
  long time = System.currentTimeMillis() / 1000;
  // With time 1234 this gives "t1234-" followed by a random UUID; the stamp is in seconds, not
  // milliseconds.
  String sessionId = "t" + time + "-" + UUID.randomUUID().toString();
  Session activeSession = new Session(service.getContext(), sessionId);
  // Set before logging so getSession prints the new session.
  service.setSession(activeSession);
  ArtisanDebug.d("Generated New Session: " + service.getSession());
  // insert to log table (the live DAO's session-row insert)
  service.getAnalyticsManager().getDatabase().saveSession(activeSession);
  ArtisanDebug.i("New session inserted to DB...");
  // Switches to FOREGROUND and records the "Foregrounded" event.
  service.getAnalyticsManager().onSession(
          AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
 }
}
