/*
 * Turns an activity's window or the app icon into a bitmap, writes it to a temp file in the app
 * cache directory, and uploads it with an UploadRequest built for the chosen target. captureScreen
 * draws the scaled window on the UI thread, and sendAppIcon converts the launcher icon. Both hand
 * the bitmap to saveAndUpload, which compresses and sends it on the service executor.
 * createRequest maps each target to its request kind and URL, and the request deletes the temp
 * file after sending.
 */
package com.dorvilor.viewmanagement;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dorvilor.services.IArtisanService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import static com.dorvilor.utils.ArtisanDebug.debug;
import static com.dorvilor.utils.ArtisanDebug.error;

public final class ScreenshotUploader {

  /**
   * S3 posts a multipart form keyed by app, activity and file name to the screen URL. REFLECTOR
   * posts the image with the serialized views and device id. ARTISANTOOLS PUTs a PNG to the
   * app-icon URL.
   */
  public static enum UploadTarget {
    S3, REFLECTOR, ARTISANTOOLS
  }

  private IArtisanService artisanService = null;
  private Activity activity = null;
  private String serializedView = null;
  private String fileName = null;
  private UploadTarget target = UploadTarget.S3;

  /**
   * Leaves activity, serializedView and fileName null, so it suits only sendAppIcon, whose
   * ARTISANTOOLS request reads none of them; captureScreen needs an activity.
   */
  public ScreenshotUploader(IArtisanService artisanService, UploadTarget target) {
    this.artisanService = artisanService;
    this.target = target;
  }

  public ScreenshotUploader(IArtisanService artisanService, Activity activity,
                            String serializedView, String fileName, UploadTarget target) {
    super();
    this.artisanService = artisanService;
    this.activity = activity;
    this.serializedView = serializedView;
    this.fileName = fileName;
    this.target = target;
  }

  /**
   * Returns null for a target matching no branch, and saveAndUpload then sends nothing. Example S3
   * key: app id 42, activity a.b.MainActivity and file "screenshot.jpeg" give
   * "apps/42/a.b.MainActivity/screenshot.jpeg".
   */
  public final UploadRequest createRequest(File screenshot) throws IOException {
    UploadRequest request = null;
    if (target == UploadTarget.ARTISANTOOLS) {

      request = UploadRequest.createPutRequest(screenshot, artisanService.getArtisanAPI().getAppIconUploadUrl());
    } else {
      if (target == UploadTarget.REFLECTOR) {
        String input = activity.getClass().getCanonicalName();
        String deviceId = artisanService.getState().getDeviceId();
        String screenUploadUrl = artisanService.getArtisanAPI().getScreenUploadUrl();
        request = UploadRequest
                .createMultipartRequest(screenshot, screenUploadUrl, serializedView, deviceId,
                        input);
      } else if (target == UploadTarget.S3) {
        String input = activity.getClass().getCanonicalName();
        URL screenUrl = artisanService.getState().getScreenUrl();
        String key = "apps/" + artisanService.getConfiguration().getAppId() + "/" + input + "/" +
                fileName;
        request = UploadRequest.createS3Request(screenshot, screenUrl.toString(), key);
      }
    }
    return request;
  }

  /**
   * Captures a screen, resizes it, then uploads it to the Reflector, which eventually
   * displays in the control panel html.
   */
  public final void captureScreen() {
    // The decor view is fetched on the calling thread, while measuring and drawing are posted to
    // the UI thread.
    final View decorView = activity.getWindow().getDecorView();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        View rootView = null;
        // A view that has not been laid out yet has zero size. That would divide by zero below and
        // give an empty bitmap, so this capture is skipped.
        if (decorView.getWidth() == 0 || decorView.getHeight() == 0) {
          debug("couldn't capture screenshot");
          return;
        } else {
          rootView = decorView;
        }
        // Scale down screenshot
        int targetWidth = 0;
        int targetHeight = 0;
        float scale = 1;

        targetWidth = 500;
        targetHeight = 500;

        // The smaller ratio fits the longer side to 500 and keeps the aspect. Example: 1080x1920
        // gives 0.463 and 0.260, so the scale is 0.260 and the bitmap is 281x500. A 400x300 view
        // is scaled up by 1.25 to 500x375.
        float scaleWidth = targetWidth / (float) rootView.getWidth();
        float scaleHeight = targetHeight / (float) rootView.getHeight();

        scale = Math.min(scaleWidth, scaleHeight);
        int bmpWidth = (int) (rootView.getWidth() * scale);
        int bmpHeight = (int) (rootView.getHeight() * scale);
        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.scale(scale, scale);
        rootView.draw(canvas);
        // Compression and upload leave the UI thread from here.
        saveAndUpload(bmp);
      }
    });
  }

  /**
   * Runs on the caller's thread; only compression and upload move to the executor.
   */
  public final void sendAppIcon() {
    ApplicationInfo info =
            artisanService.getContext().getApplicationInfo();
    Drawable appIcon =
            artisanService.getContext().getPackageManager()
                    .getApplicationIcon(info);
    Bitmap bitmap;
    if (appIcon instanceof BitmapDrawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) appIcon;
      bitmap = bitmapDrawable.getBitmap();
    } else {
      // Adaptive and vector icons (Android 8 and later) hold no bitmap: the icon is drawn into one.
      bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(),
              Bitmap.Config.ARGB_8888);
      appIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
      appIcon.draw(new Canvas(bitmap));
    }

    saveAndUpload(bitmap);
  }

  /**
   * save bitmap to a temp file, then send the file
   *
   * @param bmp the bitmap to save and send
   */
  private void saveAndUpload(final Bitmap bmp) {
    // File writing and network work run on the executor. Send deletes the temp file when it
    // finishes; on a write failure it is deleted in the catch below.
    artisanService.getExecutorService().submit(new Runnable() {
      @Override
      public void run() {
        File dir = artisanService.getContext().getCacheDir();
        File screenshot = null;
        try {
          // PNG at full quality matches the image/png PUT for the icon; screenshots use JPEG at
          // quality 75.
          if (target == UploadTarget.ARTISANTOOLS) {
            screenshot = File.createTempFile("screenshot", ".png", dir);
            FileOutputStream out;
            out = new FileOutputStream(screenshot);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
          } else {
            screenshot = File.createTempFile("screenshot", ".jpeg", dir);
            FileOutputStream out;
            out = new FileOutputStream(screenshot);
            bmp.compress(Bitmap.CompressFormat.JPEG, 75, out);
            out.close();
          }

          // send returns true only for a 2xx status; a failure is logged inside the request and
          // just not reported here.
          UploadRequest request = createRequest(screenshot);
          if (request != null) {
            boolean success = request.send();
            if (success) {
              debug("screenshot successfully sent!");
            }
          }
        } catch (IOException e) {
          // Nothing waits on this task, so the failure is logged here and the temp file removed.
          error("couldn't save screenshot", e);
          if (screenshot != null) {
            screenshot.delete();
          }
        }
      }
    });
  }
}
