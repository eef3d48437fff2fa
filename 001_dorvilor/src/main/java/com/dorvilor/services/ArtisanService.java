/*
 * Creates and wires the SDK's managers when the service is created, registers them as local
 * broadcast receivers and event bus subscribers, and releases them when it is destroyed.
 * Activities announce themselves with connection and disconnection events, and the inner handler
 * keeps an ordered list of them. When the last client leaves it starts a 1.5 second background
 * timer and a 40 minute shutdown timer. The first client to connect stops both timers and, if more
 * than a second passed since the last disconnect, starts a new session and asks for fresh
 * playlists and configuration. onStartCommand turns incoming intents into push and edit-mode
 * events on the bus.
 */
package com.dorvilor.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.analytics.PushCampaignTracker;
import com.dorvilor.analytics.UserProfileManager;
import com.dorvilor.auth.LoginManager;
import com.dorvilor.changes.PlaylistChangesApplier;
import com.dorvilor.changes.PlaylistChangesHandler;
import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.config.ConfigurationUpdater;
import com.dorvilor.database.AnalyticsDao;
import com.dorvilor.dispatch.ArtisanAnalyticsDispatcher;
import com.dorvilor.errors.StorageException;
import com.dorvilor.gesture.ConnectionNotifier;
import com.dorvilor.gesture.NotificationHelper;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.network.ApiEndpoints;
import com.dorvilor.network.ArtisanMessageManager;
import com.dorvilor.optional.Optional;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanAppForegroundEvent;
import com.dorvilor.otto.event.ArtisanClientConnectionEvent;
import com.dorvilor.otto.event.ArtisanClientDisconnectionEvent;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.otto.event.ArtisanPushReceivedEvent;
import com.dorvilor.otto.event.ArtisanServiceDestroyedEvent;
import com.dorvilor.otto.event.ArtisanServiceInitializedEvent;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.otto.event.ArtisanStopEditModeEvent;
import com.dorvilor.persistence.PlaylistStore;
import com.dorvilor.persistence.PlaylistStorage;
import com.dorvilor.playlistmanagement.ArtisanPlaylistManager;
import com.dorvilor.playlistmanagement.PlaylistManager;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.push.PushEventHandler;
import com.dorvilor.push.PushRegistrar;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.tracking.ScreenTracker;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;
import com.dorvilor.utils.SessionStarter;
import com.dorvilor.viewmanagement.ArtisanCanvasHandler;
import com.dorvilor.viewmanagement.ArtisanCanvasManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Other components reach the managers through the IArtisanService getters; every manager is built
 * in onCreate, so the getters return null before it runs.
 */
public class ArtisanService extends Service implements IArtisanService {

  // logging
  public static final String LIFECYCLE_TAG = "ArtisanService::Lifecycle";

  // constants for time operations
  private static final TimeUnit shutdownTimeUnit = TimeUnit.MINUTES;
  /**
   * Paired with the 1500 passed to the background timer in onCreate, this gives a 1.5 second
   * delay; the shutdown timer's 40 uses minutes.
   */
  private static final TimeUnit backgroundTimeUnit = TimeUnit.MILLISECONDS;

  /**
   * Static, so any code can read it without a service reference; it is set in onCreate and
   * onDestroy does not clear it.
   */
  public static Context APP_CONTEXT;
  private Session session;
  /**
   * Kept in connection order, so the last element is the most recently connected activity;
   * ArrayList allows the same activity twice and remove drops only the first match.
   */
  private ArrayList<Activity> connectedClients = new ArrayList<>();
  /**
   * SystemClock.elapsedRealtime() value recorded when the client count drops to zero; it stays 0
   * until the first such disconnect.
   */
  private long lastDisconnectTime = 0;
  /**
   * Registered on the bus separately from the service itself, so its timer and client
   * subscriptions live and die with the service's registrations.
   */
  private ServiceEventHandler eventHandler = new ServiceEventHandler();
  private TickScheduler<ServiceShutdownEvent> shutdownTimer;
  private TickScheduler<ServiceBackgroundEvent> backgroundTimer;

  /* Managers */
  private ArtisanMessageManager messageManager = null;
  private ArtisanAnalyticsManager analyticsManager = null;
  private PushCampaignTracker campaignTracker = null;
  private PushEventHandler pushEventHandler = null;
  private UserProfileManager userProfileManager = null;
  private ArtisanPlaylistManager playlistManager = null;
  private ArtisanExperimentManager experimentManager = null;
  private ArtisanConfiguration configuration = null;
  private ArtisanState state;
  private ArtisanManager artisanManager = null;
  private PlaylistStore fileManager = null;
  private ArtisanCanvasManager canvasManager = null;
  private PlaylistChangesApplier changeManager = null;
  private ExecutorService executorService;
  private RequestQueue requestQueue;
  private ConfigurationUpdater launchTask;
  private ApiEndpoints artisanApi;
  private DeviceInfo systemInfo;

  @Override
  public void onCreate() {
    super.onCreate();
    // Both subscribers are registered before any manager exists, so a handler fired this early
    // would meet null managers.
    EventBus.register(this);
    EventBus.register(eventHandler);
    ArtisanDebug.d(LIFECYCLE_TAG, "Artisan Service CREATED.");

    // Created stopped; only the last client's disconnect starts it, and a new first client stops
    // it again.
    shutdownTimer = new TickScheduler<>(40, shutdownTimeUnit,
      new ServiceShutdownEvent());

    backgroundTimer = new TickScheduler<>(1500, backgroundTimeUnit,
      new ServiceBackgroundEvent());

    APP_CONTEXT = getApplicationContext();
    fileManager = new PlaylistStore(this);
    artisanManager = ArtisanManager.getInstance();
    // The service reference is handed over before startArtisanManager runs a few lines below.
    artisanManager.setArtisanService(this);
    configuration = new ArtisanConfiguration(this);
    state = new ArtisanState();
    artisanApi = new ApiEndpoints(configuration, state);
    userProfileManager = new UserProfileManager(this);
    ArtisanProfileManager.getInstance().setArtisanService(this);
    artisanManager.startArtisanManager();
    executorService = Executors.newFixedThreadPool(2);
    requestQueue = Volley.newRequestQueue(getContext());
    ArtisanDebug.init(getApplicationContext(), "ArtisanLogFile.txt");

    experimentManager = ArtisanExperimentManager.getInstance();
    experimentManager.setArtisanService(this);

    playlistManager = new ArtisanPlaylistManager(this);
    ArtisanDebug.d("API URL:" + configuration.getApiBaseUrl());

    systemInfo = new DeviceInfo(this);
    messageManager = new ArtisanMessageManager(this);
    // One DAO serves the analytics manager and the push campaign table.
    AnalyticsDao analyticsDao = new AnalyticsDao(getContext());
    // Uses the same DAO as the campaign tracker created next, so analytics events and push
    // campaign rows share one database helper.
    analyticsManager = new ArtisanAnalyticsManager(this, analyticsDao,
        new ArtisanAnalyticsDispatcher(this));
    campaignTracker = new PushCampaignTracker(analyticsDao, this);
    pushEventHandler = new PushEventHandler();
    canvasManager = new ArtisanCanvasManager(this);
    changeManager = new PlaylistChangesApplier(this);

    // The message manager only hears "EventActuated" broadcasts; the canvas manager is not
    // registered here but through registerCanvasManagerReceiver.
    LocalBroadcastManager.getInstance(this).registerReceiver(messageManager,
      new IntentFilter("EventActuated"));
    IntentFilter analyticsFilter = new IntentFilter();
    analyticsFilter.addAction("ActivityScreenAppeared");
    analyticsFilter.addAction("EventOccurred");
    // The analytics manager receives the "ActivityScreenAppeared" broadcast that the connect
    // handler sends for each new client.
    LocalBroadcastManager.getInstance(this).registerReceiver(analyticsManager,
      analyticsFilter);
    IntentFilter stateFilter = new IntentFilter();
    stateFilter.addAction(ArtisanState.STATE_CHANGED_ACTION);
    // The playlist manager reacts to state changes broadcast under
    // ArtisanState.STATE_CHANGED_ACTION.
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistManager,
      stateFilter);
    EventBus.register(playlistManager);
    EventBus.register(pushEventHandler);
    // the manager's subscribers take the events posted on the bus (tracking API, view delegates)
    EventBus.register(analyticsManager);
    // Sends analytics left over from earlier runs as soon as the analytics manager is set up.
    analyticsManager.flush();

    // Stored playlists are loaded before the configuration update is requested, so there is
    // content to apply while the network call is pending.
    playlistManager.reloadFromDisk();

    launchTask = new ConfigurationUpdater(this);
    launchTask.requestUpdate();
    // Push registration needs the app version from DeviceInfo, so systemInfo must already be
    // built.
    PushRegistrar.getInstance().start(this, systemInfo.getAppVersion());

    ArtisanDebug.d(LIFECYCLE_TAG, "******* Artisan service started *******");
    // Posted last, so subscribers that receive the initialized event get a service whose managers
    // are all in place.
    publishServiceInitialized();
  }

  @Override
  public void onDestroy() {
    // Unregistering first means the destroyed event posted at the end is not delivered to this
    // service or its handler.
    EventBus.unregister(this);
    EventBus.unregister(eventHandler);
    ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service DESTROYED.");
    // A destroyed service's timers must not post their events to the next service's handler.
    shutdownTimer.stop();
    backgroundTimer.stop();

    LocalBroadcastManager.getInstance(this).unregisterReceiver(analyticsManager);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(messageManager);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(canvasManager);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManager);
    EventBus.unregister(playlistManager);
    EventBus.unregister(pushEventHandler);
    EventBus.unregister(analyticsManager);
    EventBus.unregister(campaignTracker);
    // Pending Volley requests are stopped; the queue is created again only by a new onCreate.
    requestQueue.stop();
    publishServiceDestroyed();
  }

  /**
   * Activities do not bind; they reach the service through the bus events and the initialized
   * event instead.
   */
  @Override
  public IBinder onBind(Intent intent) {
    // we're not exposing an IBinder for ArtisanService, set this to return null always
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent may be null. The extra "NOTIFICATION_CLICKED" equal to "LOGOUT" (or the
    // action "com.dorvilor.ACTION_LOGOUT") stops edit mode;
    // a push (the push service's RECEIVE action) and the push notification's actions carry the
    // raw push text in "com.dorvilor.EXTRA_MESSAGE".
    if (intent != null) {
      String action = intent.getAction();
      String notificationClicked =
          intent.getStringExtra("NOTIFICATION_CLICKED");
      // The logout check runs independently of the push dispatch below, so one intent can both
      // stop edit mode and post a push event.
      if ((notificationClicked != null
          && notificationClicked.equals("LOGOUT"))
          || "com.dorvilor.ACTION_LOGOUT".equals(action)) {

        // the logout notification action stops edit mode
        EventBus.post(new ArtisanStopEditModeEvent());
      }
      String rawMessage = intent.getStringExtra("com.dorvilor.EXTRA_MESSAGE");
      // With no message extra the value stays null; the launch, power hook and cleared events are
      // still posted, carrying that null message.
      ArtisanPushMessage message = rawMessage == null ? null : new ArtisanPushMessage(rawMessage);
      // a push without a message shows and records nothing
      if ("com.google.android.c2dm.intent.RECEIVE".equals(action) && message != null) {
        // The notification is shown before the received event is posted, so subscribers see the
        // push after it is visible.
        new NotificationHelper(this).showPush(message);
        EventBus.post(new ArtisanPushReceivedEvent(message));
      } else if ("com.dorvilor.ACTION_LAUNCH_ACTIVITY".equals(action)) {
        EventBus.post(new ArtisanPushLaunchActivityEvent(message, this));
      } else if ("com.dorvilor.ACTION_EXECUTE_POWERHOOK".equals(action)) {
        EventBus.post(new ArtisanPushExecutePowerHookEvent(message, this));
      } else if ("com.dorvilor.ACTION_PUSH_CLEARED".equals(action)) {
        EventBus.post(new ArtisanPushClearedEvent(message));
      }
    }

    // Tells Android not to recreate the service on its own after killing it; it restarts only for
    // a new start request.
    return START_NOT_STICKY;
  }

  public void publishServiceInitialized() {
    // The holder registers on creation; it must exist before the event goes out, or activities
    // that start later wait for the service forever.
    ServiceHolder.getInstance();
    EventBus.post(new ArtisanServiceInitializedEvent(this));
  }

  /**
   * Called at the end of onDestroy, after the service has left the bus.
   */
  public void publishServiceDestroyed() {
    EventBus.post(new ArtisanServiceDestroyedEvent());
  }

  @Override
  public ArtisanExperimentManager getExperimentManager() {
    return experimentManager;
  }

  @Override
  public PlaylistManager getPlaylistManager() {
    return playlistManager;
  }

  @Override
  public AnalyticsManager getAnalyticsManager() {
    return analyticsManager;
  }

  @Override
  public ArtisanMessageManager getMessageManager() {
    return messageManager;
  }

  @Override
  public PushCampaignTracker getArtisanCampaignAnalytics() {
    return campaignTracker;
  }

  @Override
  public ArtisanManager getArtisanManager() {
    return artisanManager;
  }

  public UserProfileManager getUserProfileManager() {
    return userProfileManager;
  }

  @Override
  public ArtisanConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public ArtisanState getState() {
    return state;
  }

  @Override
  public Context getContext() {
    return this.getApplicationContext();
  }

  public PlaylistStorage getFileManager() {
    return fileManager;
  }

  public RequestQueue getRequestQueue() {
    return requestQueue;
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  @Override
  public ArtisanCanvasHandler getCanvasManager() {
    return canvasManager;
  }

  @Override
  public void setSession(Session session) {
    // A null session is rejected with StorageException and the previous session is kept.
    if (session == null) {
      throw new StorageException("setting null session!");
    } else {
      this.session = session;
    }
  }

  @Override
  public Session getSession() {
    // Null until a session has been set; the background handler checks for this before logging.
    return session;
  }

  @Override
  public DeviceInfo getSystemInfo() {
    return systemInfo;
  }

  /**
   * Kept as an empty method; calling it has no effect, like the three below.
   */
  @Deprecated
  public void registerPowerhooks() {
  }

  @Deprecated
  public void registerInCodeExperiments() {
  }

  @Deprecated
  public void startArtisanManager(ArtisanManager artisanManager) {
  }

  @Deprecated
  public void registerUserProfileVariables() {
  }

  @Override
  public ApiEndpoints getArtisanAPI() {
    return artisanApi;
  }

  @Override
  public PlaylistChangesHandler getChangeManager() {
    return changeManager;
  }

  @Override
  public Optional<Activity> getLastConnectedClient() {
    // Returns the activity registered last; with A then B connected it returns B, and after B
    // disconnects it returns A.
    if (connectedClients.size() > 0) {
      return Optional.of(connectedClients.get(connectedClients.size() - 1));
    } else {
      return Optional.absent();
    }
  }

  @Override
  public void registerClient(Activity client) {
    connectedClients.add(client);
  }

  @Override
  public void unregisterClient(Activity client) {
    connectedClients.remove(client);
  }

  @Override
  public void registerCanvasManagerReceiver() {
    // The canvas manager hears screen appearances and state changes only between this call and
    // unregisterCanvasManagerReceiver.
    IntentFilter ifilter = new IntentFilter();
    ifilter.addAction("ActivityScreenAppeared");
    ifilter.addAction(ArtisanState.STATE_CHANGED_ACTION);
    LocalBroadcastManager.getInstance(this).registerReceiver(canvasManager,
        ifilter);
  }

  @Override
  public void unregisterCanvasManagerReceiver() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(canvasManager);
  }

  /**
   * Example: last disconnect at 10,000 ms and a check at 10,600 ms gives 600, not above 1000, so
   * false; at exactly 1000 ms it is still false.
   */
  private boolean isDisconnectGraceExpired() {
    long currentTime = SystemClock.elapsedRealtime();
    long disconnectGrace = 1000; // grace period after the last client disconnected
    if ((currentTime - lastDisconnectTime) > disconnectGrace) {
      return true;
    }
    return false;
  }

  /**
   * Receives the timer and client events for this service.
   */
  private final class ServiceEventHandler {

    // shut down the service once the shutdown timer expires.
    @Subscribe
    public synchronized final void timeout(ServiceShutdownEvent event) {
      ArtisanDebug.d(LIFECYCLE_TAG,
        String.format(
          "Service shutdown timer EXPIRED after %d %s(s). Calling stopSelf() and shutting down sevice.",
          event.count, event.unit));
      // stopSelf makes Android destroy the service, which runs onDestroy and posts the destroyed
      // event.
      stopSelf();
    }

    // treat the app as backgrounded once the background timer expires
    // and no client is connected.
    @Subscribe
    public synchronized final void timeout(ServiceBackgroundEvent event) {
      ArtisanDebug.d(LIFECYCLE_TAG,
        String.format(
          "Service background timer EXPIRED after %d %s(s). Calling " +
                  "appEnteredIntoBackground().",
          event.count, event.unit));

      ArtisanDebug.d(LIFECYCLE_TAG, "Background event: LAST client disconnected.");


      // Aborts if an activity reconnected before the timer fired, or if the last disconnect is
      // still within the one second grace.
      if (connectedClients.size() > 0 || !isDisconnectGraceExpired()) {
        ArtisanDebug.w(LIFECYCLE_TAG,
            "Background timer fired, but there is a connected client. " +
                    "appEnteredIntoBackground() has been aborted.");
        return;
      }

      // Static flag cleared so ArtisanManager code sees the app as no longer started.
      ArtisanManager.started = false;

      // With a live socket the socket is torn down; only otherwise is the background session state
      // logged and the analytics handler stopped.
      if (messageManager.isConnected()) {
        ArtisanDebug.d(LIFECYCLE_TAG,
          "****** Clearing Artisan Notification and Disconnecting Websocket ******");
        new ConnectionNotifier(ArtisanService.this);
        NotificationManager notificationManager = ConnectionNotifier.getNotificationManager();
        // Removes the notification posted under this id before the socket is stopped.
        notificationManager.cancel(2784726);
        messageManager.stop();
        // reset the login state
        LoginManager.resetState(state);
      } else {

        // log the transition into background
        if (session != null) {
          ArtisanDebug.i(LIFECYCLE_TAG, "App entered into Background");
          analyticsManager.handleSessionState(
            AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND, session);
        } else {
          ArtisanDebug.e("ArtisanService tried to log background event, "
            + "but failed due to null session");
        }

        analyticsManager.getHandler().stop();
      }

      // kill any outbound downloads
      Timer downloadTimer = playlistManager.getDownloadTimer();
      if (downloadTimer != null) {
        downloadTimer.cancel();
      }

      systemInfo.clearNewDevice();
    }

    // Only receive this kind of event from contextual Activity class.
    // This event contains that Activity object reference.
    @Subscribe
    public synchronized final void connect(ArtisanClientConnectionEvent event) {
      ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service CONNECTED to client.");
      ArtisanDebug.d(LIFECYCLE_TAG,
          String.format("Client name: %s", event.activity));

      // Registered before the size check below, so a count of one means this activity is the only
      // client.
      registerClient(event.activity);

      // broadcast that a new activity screen appeared
      String refId = event.activity.getClass().getCanonicalName();
      ScreenTracker.getInstance().setCurrentScreen(refId);
      Intent intent =
          new Intent("ActivityScreenAppeared");
      intent.putExtra("data", refId);
      intent.putExtra(
          "broadcast_msg_type",
          "ActivityScreenAppeared");
      // Sent on the local broadcast manager, so the analytics manager and a registered canvas
      // manager receive it.
      LocalBroadcastManager.getInstance(event.activity).sendBroadcast(intent);

      // check if there are any pending changes for the activity
      changeManager.applyChanges(event.activity);

      // A second or later client leaves the timers and session untouched.
      boolean isFirstClient = connectedClients.size() == 1;
      if (isFirstClient) {
        shutdownTimer.stop();
        backgroundTimer.stop();
        // A reconnect within the grace period, such as a switch between activities, stops the
        // timers without starting a new session.
        if (isDisconnectGraceExpired()) {
          ArtisanDebug.d(LIFECYCLE_TAG,
              "Foreground event: FIRST client connected.");
          EventBus.post(new ArtisanAppForegroundEvent());
          new SessionStarter(ArtisanService.this).startNewSession();

          // download latest playlist(s) if we have a host
          String host = configuration.getApiBaseUrl();
          // A null or blank base URL skips the playlist download, but the configuration update
          // below is still requested.
          if (host != null && host.trim().length() > 0) {
            playlistManager.refreshPlaylist();
          } else {
            ArtisanDebug.e(String.format("ApiHostPort is %s, so failed to initiate download operation from artisan service", host));
          }

          launchTask.requestUpdate();

          analyticsManager.applyAnalyticsProperty();
        }
      }
    }

    @Subscribe
    public synchronized final void disconnect(ArtisanClientDisconnectionEvent event) {
      ArtisanDebug.d(LIFECYCLE_TAG,
          "Artisan service DISCONNECTED from client.");
      ArtisanDebug.d(LIFECYCLE_TAG,
          String.format("Client name: %s", event.activity));

      unregisterClient(event.activity);

      // Only when no activity remains are the disconnect time recorded and both timers started.
      boolean isLastClient = connectedClients.size() == 0;
      if (isLastClient) {
        lastDisconnectTime = SystemClock.elapsedRealtime();
        shutdownTimer.start();
        backgroundTimer.start();
      }

      // undo the changes applied to the activity
      changeManager.unwindChanges(event.activity);
    }

    @Subscribe
    public synchronized final void startEditMode(ArtisanStartEditModeEvent event) {
      ArtisanDebug.d(LIFECYCLE_TAG, "Edit mode started.");
    }

    @Subscribe
    public synchronized final void stopEditMode(ArtisanStopEditModeEvent event) {
      ArtisanDebug.d(LIFECYCLE_TAG, "Edit mode stopped.");
      // The socket is disconnected first, then login state is reset and stored analytics are sent.
      messageManager.disconnect();

      // always reset all login state when edit mode stops
      LoginManager.resetState(state);

      analyticsManager.flush();
    }
  }

  /**
   * A separate subclass per timer lets the bus pick the matching timeout overload; the count and
   * unit fields logged there come from TickScheduler.TickEvent.
   */
  private static class ServiceShutdownEvent extends TickScheduler.TickEvent {
  }

  private static class ServiceBackgroundEvent extends TickScheduler.TickEvent {
  }
}
