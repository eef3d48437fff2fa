/*
 * Lists what other components may use from the running service: its managers, configuration,
 * state, device info and executor, the current session, and the set of connected activities.
 * ArtisanService implements it, returning objects it builds in onCreate.
 */
package com.dorvilor.services;

import android.app.Activity;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.PushCampaignTracker;
import com.dorvilor.analytics.UserProfileManager;
import com.dorvilor.changes.PlaylistChangesHandler;
import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.network.ApiEndpoints;
import com.dorvilor.network.MessageSender;
import com.dorvilor.optional.Optional;
import com.dorvilor.persistence.PlaylistStorage;
import com.dorvilor.playlistmanagement.PlaylistManager;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.DeviceInfo;
import com.dorvilor.viewmanagement.ArtisanCanvasHandler;

import java.util.concurrent.ExecutorService;

public interface IArtisanService {

    ArtisanExperimentManager getExperimentManager();

    PlaylistManager getPlaylistManager();

    AnalyticsManager getAnalyticsManager();

    /**
     * ArtisanService narrows the return type to ArtisanMessageManager.
     */
    MessageSender getMessageManager();

    /**
     * The push campaign variables attached to each session.
     */
    PushCampaignTracker getArtisanCampaignAnalytics();

    ArtisanManager getArtisanManager();

    UserProfileManager getUserProfileManager();

    ArtisanConfiguration getConfiguration();

    ArtisanState getState();

    Context getContext();

    PlaylistStorage getFileManager();

    RequestQueue getRequestQueue();

    ExecutorService getExecutorService();

    ArtisanCanvasHandler getCanvasManager();

    /**
     * The ArtisanService implementation throws StorageException for null.
     */
    void setSession(Session session);

    Session getSession();

    ApiEndpoints getArtisanAPI();

    /**
     * Absent when no activity is registered; otherwise the most recently registered one.
     */
    Optional<Activity> getLastConnectedClient();

    /**
     * Clients are normally added and removed by the service's own connection events.
     */
    void registerClient(Activity client);

    void unregisterClient(Activity client);

    PlaylistChangesHandler getChangeManager();

    DeviceInfo getSystemInfo();

    /**
     * Pair each call with unregisterCanvasManagerReceiver; until then the canvas manager receives
     * no broadcasts.
     */
    void registerCanvasManagerReceiver();

    void unregisterCanvasManagerReceiver();
}
