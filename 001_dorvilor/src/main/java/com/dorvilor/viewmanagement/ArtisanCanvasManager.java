/*
 * Captures the connected activity's view tree and screen image and sends them to a server, driven
 * by broadcasts, event-bus notifications and a polling timer. The capture paths build a
 * ReverseEngineeredView through reverseEngineer, which caches it in rootView and loads the view
 * metadata map once from the viewProperties.json asset. They then serialize the tree, upload
 * through ScreenshotUploader to the target chosen by currentUploadTarget, and clear rootView so
 * the next capture reads the screen again. rootView and serializedView are shared by the timer
 * thread and executor tasks. A state-change broadcast in screen-editing mode starts polling every
 * 100 ms, and polling stops itself once editing ends.
 */
package com.dorvilor.viewmanagement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.dorvilor.errors.StorageException;
import com.dorvilor.intents.IntentActions;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.optional.Optional;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanChangesApplied;
import com.dorvilor.otto.event.ArtisanChangesUnwound;
import com.dorvilor.reverseengineering.models.ReverseEngineeredView;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.dorvilor.services.IArtisanService;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.otto.Subscribe;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import static com.dorvilor.utils.ArtisanDebug.debug;
import static com.dorvilor.utils.ArtisanDebug.error;

public class ArtisanCanvasManager extends BroadcastReceiver implements ArtisanCanvasHandler {
  /**
   * External objects
   */
  IArtisanService artisanService = null;

  /**
   * Wall-clock milliseconds of the last upload started by the poll task; it starts at 0, so the
   * first tick always uploads.
   */
  private long lastSentTime;

  /**
   * CRC32 of the serialized tree seen on the previous poll tick, compared on each tick to detect a
   * changed screen.
   */
  private long lastChecksum = 0;

  /**
   * Runs on pollTimer's thread every 100 ms while a screen is being edited, uploading only when
   * the tree changed or more than three seconds have passed since the last upload.
   */
  public class ScreenPollTask extends TimerTask {

    @Override
    public void run() {
      // When editing has ended, the bus registration is dropped so change notifications stop, and
      // the timer is cancelled, which ends this task. A fresh Timer replaces it because a
      // cancelled Timer accepts no new tasks.
      if (!artisanService.getState().isEditingScreen()) {
        EventBus.unregister(ArtisanCanvasManager.this);
        if (pollTimer != null) {
          pollTimer.cancel();
        }
        pollTimer = new Timer();
        return;
      }
      Optional<Activity> activityOptional = artisanService.getLastConnectedClient();
      if (activityOptional.isPresent()) {
        try {
          rootView = reverseEngineer(activityOptional.get());
          serializedView = OutboundMessageManager.serialize(rootView);
          // cleared as the capture methods do, so the next tick reads the screen afresh
          rootView = null;
          CRC32 crc = new CRC32();
          crc.update(serializedView.getBytes());
          long checksum = crc.getValue();
          boolean screenChanged = true;
          // Example: same hash as before and 2000 ms since the last upload, so the tick returns;
          // same hash at 3500 ms uploads anyway; a different hash uploads at once.
          if (lastChecksum == checksum) {
            screenChanged = false;
          } else {
            lastChecksum = checksum;
          }
          long diff = new Date().getTime() - lastSentTime;
          if (!screenChanged && diff <= 3000) {
            // no screen metadata change and three seconds haven't passed, return
            return;
          }
          // The serialized tree travels with the image so a REFLECTOR upload can send it as
          // multipart data.
          ScreenshotUploader uploader =
                  new ScreenshotUploader(artisanService, activityOptional.get(), serializedView,
                          "screenshot.jpeg", currentUploadTarget());
          uploader.captureScreen();
          // captureScreen only queues drawing on the UI thread, so this marks when the upload was
          // started, not when it finished.
          lastSentTime = new Date().getTime();
        } catch (IOException e) {
          error("problem sending screenshot");
        }
      }
    }
  }

  /**
   * Serialized view info
   */
  String serializedView = null;

  /**
   * Cache for reverseEngineer: while non-null, reverseEngineer returns it without reading the
   * screen, so every capture path sets it back to null after use.
   */
  ReverseEngineeredView rootView = null;

  /**
   * State
   */
  private HashMap<String, ViewMetaData> viewMetaData;

  /**
   * Timer that runs ScreenPollTask; after a cancel it is replaced, never reused.
   */
  private Timer pollTimer = new Timer();

  /**
   * Used as the screenshot file suffix when changes are applied; null falls back to "control".
   */
  private String screenName;

  /**
   * Constructor for an ArtisanCanvasManager
   */
  public ArtisanCanvasManager(IArtisanService service) {
    this.artisanService = service;
  }

  @Override
  public final void setScreenName(String screenName) {
    this.screenName = screenName;
  }

  /**
   * Loads the view meta from the json file.
   */
  @Override
  public final void loadViewMetaData() {
    // Loads only when the map is absent and a client activity exists. A parse or read failure is
    // logged and leaves the map null, so getViewMetaData keeps returning null.
    Optional<Activity> activityOption = artisanService.getLastConnectedClient();
    if (viewMetaData == null && activityOption.isPresent()) {
      try {
        readViewProperties(activityOption.get());
      } catch (JsonParseException e) {
        error("problem parsing view properties json", e);
      } catch (JsonMappingException e) {
        error("problem parsing view properties json", e);
      } catch (IOException e) {
        error("problem accessing viewProperties.json", e);
      }
    }
  }

  /**
   * Waits briefly for the screen url, then captures and uploads a screenshot
   * of the current screen.
   */
  @Override
  public final void captureScreenshotDelayed() {
    // The capture runs on the service's executor, off the caller's thread.
    artisanService.getExecutorService().submit(new Runnable() {
      @Override
      public void run() {
        // Polls up to five times at 250 ms, at most 1.25 s in all, for the screen URL that S3
        // uploads post to. After that it proceeds even if the URL is still null.
        for (int i = 0; i < 5; i++) {
          if (artisanService.getState().getScreenUrl() == null) {
            try {
              Thread.sleep(250);
            } catch (InterruptedException e) {
              // Restores the interrupt flag and abandons this capture.
              Thread.currentThread().interrupt();
              return;
            }
          } else {
            break;
          }
        }
        Optional<Activity> activityOption = artisanService.getLastConnectedClient();
        if (activityOption.isPresent()) {

          try {
            // rootView is expected to be null here, so a fresh tree is read from the screen.
            rootView = reverseEngineer(activityOption.get());
            serializedView = OutboundMessageManager.serialize(rootView);
            // send out screen changed message and define screen if needed
            String deviceId = artisanService.getState().getDeviceId();
            String screenChangedMessage = OutboundMessageManager.buildScreenChangedMessage(
                    activityOption.get().getClass().getCanonicalName(), deviceId);
            // The screen-changed message is sent before the screenshot upload is started.
            artisanService.getMessageManager().sendMessage(screenChangedMessage);


            ScreenshotUploader uploader =
                    new ScreenshotUploader(artisanService, activityOption.get(), serializedView,
                            "screenshot.jpeg", currentUploadTarget());
            uploader.captureScreen();

            // When a sync is pending or a screen is being edited, a screen definition update is
            // also sent.
            if (artisanService.getState().isNeedsSync() || artisanService.getState()
                    .isEditingScreen()) {
              try {
                Optional<Activity> activityOption2 = artisanService.getLastConnectedClient();
                if (activityOption2.isPresent()) {
                  // rootView is still set at this point, so reverseEngineer returns the tree built
                  // above rather than reading the screen again.
                  String controlPanelMessage =
                          OutboundMessageManager.buildScreenDefinitionUpdateMessage(
                                  activityOption2.get().getClass().getCanonicalName(),
                                  artisanService.getState().getDeviceId(),
                                  reverseEngineer(activityOption2.get())
                          );
                  artisanService.getMessageManager().sendMessage(controlPanelMessage);
                }
              } catch (Exception e) {
                // Any failure in the definition update is wrapped and rethrown out of the task.
                throw new StorageException("problem sending screen update", e);
              }
            }
            // Clearing both fields makes the next reverseEngineer call build a new tree.
            rootView = null;
            serializedView = null;

          } catch (IOException e) {
            error("Exception when reverse-engineering screen for screenshot upload",
                    e);
          }
        }
      }
    });
  }

  @Override
  public final void captureScreenshot() {
    // Same sequence as captureScreenshotDelayed but without waiting for the screen URL. The outer
    // catch logs any exception at debug level, including a StorageException from the definition
    // update.
    artisanService.getExecutorService().submit(new Runnable() {
      @Override
      public void run() {
        try {
          Optional<Activity> activityOption = artisanService.getLastConnectedClient();
          if (activityOption.isPresent()) {

            try {
              rootView = reverseEngineer(activityOption.get());
              serializedView = OutboundMessageManager.serialize(rootView);
              // send out screen changed message and define screen if needed
              String deviceId = artisanService.getState().getDeviceId();
              String screenChangedMessage = OutboundMessageManager.buildScreenChangedMessage(
                      activityOption.get().getClass().getCanonicalName(), deviceId);
              artisanService.getMessageManager().sendMessage(screenChangedMessage);


              ScreenshotUploader uploader =
                      new ScreenshotUploader(artisanService, activityOption.get(), serializedView,
                              "screenshot.jpeg", currentUploadTarget());
              uploader.captureScreen();

              if (artisanService.getState().isNeedsSync() || artisanService.getState()
                      .isEditingScreen()) {
                try {
                  Optional<Activity> activityOption2 = artisanService.getLastConnectedClient();
                  if (activityOption2.isPresent()) {
                    String controlPanelMessage =
                            OutboundMessageManager.buildScreenDefinitionUpdateMessage(
                                    activityOption2.get().getClass().getCanonicalName(),
                                    artisanService.getState().getDeviceId(),
                                    reverseEngineer(activityOption2.get())
                            );
                    artisanService.getMessageManager().sendMessage(controlPanelMessage);
                  }
                } catch (Exception e) {
                  throw new StorageException("problem sending screen update", e);
                }
              }
              rootView = null;
              serializedView = null;

            } catch (IOException e) {
            error("Exception when reverse-engineering screen for screenshot upload",
                    e);
            }
          }
        } catch (Exception e) {
          debug("problem getting screenshot:" + e.getMessage(), e);
        }
      }
    });
  }

  /**
   * Always uploads to S3 and reuses whatever is in serializedView instead of building a tree. A
   * null suffix gives the file name "screenshot_control.jpeg".
   */
  private void uploadScreenshot(String suffix) {
    Optional<Activity> activityOption = artisanService.getLastConnectedClient();
    if (activityOption.isPresent()) {
      suffix = suffix == null ? "control" : suffix;
      ScreenshotUploader uploader =
              new ScreenshotUploader(artisanService, activityOption.get(), serializedView,
                      "screenshot_" + suffix + ".jpeg", ScreenshotUploader.UploadTarget.S3);

      uploader.captureScreen();
    }
  }

  /**
   * REFLECTOR while a screen is being edited; S3 otherwise.
   */
  final ScreenshotUploader.UploadTarget currentUploadTarget() {
    // confirm that you are in edit mode here
    if (artisanService.getState().isEditingScreen()) {
      return ScreenshotUploader.UploadTarget.REFLECTOR;
    }
    return ScreenshotUploader.UploadTarget.S3;

  }

  /**
   * Reverse engineer the view for the given activity
   *
   * @param activity the activity to be reverse engineered
   * @return a view reverse engineered from the view on the given activity
   */
  public final ReverseEngineeredView reverseEngineer(Activity activity) throws IOException {
    // Builds from the activity's content root (android.R.id.content), loading the metadata map
    // first so the tree gets it. A cached non-null rootView is returned as is.
    if (rootView == null) {
      readViewProperties(activity);
      View activityView = activity.findViewById(android.R.id.content);
      rootView = new ReverseEngineeredView(activityView, viewMetaData);
    }
    return rootView;
  }

  /**
   * Load attributes from configuration json file
   */

  private void readViewProperties(Activity activity)
          throws IOException, JsonParseException, JsonMappingException {
    // The file is parsed only once. The TypeReference keeps the generic map type, which erasure
    // would otherwise lose, so values come back as ViewMetaData.
    if (viewMetaData == null) {
      ObjectMapper mapper = JsonConfig.getMapper();
      InputStream inputStream =
              new BufferedInputStream(activity.getAssets().open("viewProperties.json"));
      viewMetaData = mapper.readValue(inputStream,
              new TypeReference<HashMap<String, ViewMetaData>>() {

              });
      inputStream.close();
    }
  }

  @Override
  public final void sendToolsScreenshot() {
    // The two-argument constructor is enough here because sending the icon needs no activity or
    // view data.
    ScreenshotUploader uploader =
            new ScreenshotUploader(artisanService, ScreenshotUploader.UploadTarget.ARTISANTOOLS);
    uploader.sendAppIcon();
  }

  public void onReceive(Context context, Intent intent) {
    // A screen-appeared broadcast in edit mode triggers a one-off capture. A state-change
    // broadcast while editing a screen starts polling instead.
    if ("ActivityScreenAppeared".equals(intent.getAction()) && artisanService.getState().isEditMode()) {
      captureScreenshot();
    } else {
      if (IntentActions.STATE_CHANGED_ACTION.equals(intent.getAction()) && artisanService.getState().isEditingScreen()) {
        // Registration lets notifyChangesApplied and notifyChangesUnwound receive events while
        // polling runs; the poll task unregisters when editing ends.
        EventBus.register(this);
        // Cancels any running poll and installs a new Timer, since a cancelled Timer rejects
        // scheduling.
        if (pollTimer != null) {
          pollTimer.cancel();
          pollTimer = new Timer();
        }
        ScreenPollTask screenPollTask = new ScreenPollTask();
        // First run after 1 ms, then every 100 ms at a fixed rate.
        pollTimer.scheduleAtFixedRate(screenPollTask, 1, 100);
        // Uploads a baseline "screenshot_control.jpeg" to S3.
        uploadScreenshot("control");
      }
    }
  }

  /**
   * Make the current screen be on at all times.
   */
  @Override
  public final void keepScreenOn() {
    Optional<Activity> activityOption = artisanService.getLastConnectedClient();
    if (activityOption.isPresent()) {
      final Activity activity = activityOption.get();
      // Window flags are changed on the UI thread, as Android requires for window and view
      // changes.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }
  }

  /**
   * Allow the current screen to turn off again.
   */
  @Override
  public final void allowScreenOff() {
    Optional<Activity> activityOption = artisanService.getLastConnectedClient();
    if (activityOption.isPresent()) {
      final Activity activity = activityOption.get();

      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }
  }


  /**
   * Receives events only while registered on the bus, which happens when polling starts.
   */
  @Subscribe
  public void notifyChangesApplied(ArtisanChangesApplied applied) {
    uploadScreenshot(screenName);
  }

  @Subscribe
  public void notifyChangesUnwound(ArtisanChangesUnwound unwound) {
    uploadScreenshot("control");
  }

  @Override
  public final ViewMetaData getViewMetaData(View view) {
    // Returns null until the metadata map is loaded. A class missing from the map gets the
    // "android.view.View" entry, which is itself null if the file has no such key.
    if (viewMetaData == null) {
      return null;
    }
    String viewClass = view.getClass().getCanonicalName();

    ViewMetaData viewMetaData = null;
    if (!this.viewMetaData.containsKey(viewClass)) {
      viewMetaData = this.viewMetaData.get("android.view.View");
    } else {
      viewMetaData = this.viewMetaData.get(viewClass);
    }
    return viewMetaData;
  }
}
