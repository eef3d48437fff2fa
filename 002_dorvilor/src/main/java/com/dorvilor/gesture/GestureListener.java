package com.dorvilor.gesture;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.dorvilor.auth.AuthUtils;
import com.dorvilor.auth.LoginDialog;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ServiceState;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches strokes on the overlay. A finger held roughly still for two seconds shows a hint; if the
 * finished stroke then matches the "A" template, it logs in or opens the login dialog. The service
 * comes either directly or later from the activity.
 */
public final class GestureListener implements GestureOverlayView.OnGestureListener {

  private ArrayList<Point> points;
  private Point firstPoint;
  private boolean gestureMoved, dialogShown;
  private IArtisanService service;
  private final ArtisanBoundActivity activity;
  private Timer holdTimer = null;
  private Point lastPoint;

  public GestureListener(IArtisanService service) {
    this(service, null);
  }

  public GestureListener(ArtisanBoundActivity activity){
    this(null, activity);
  }

  private GestureListener(IArtisanService service, ArtisanBoundActivity activity) {
    this.service = service;
    this.activity = activity;
  }

  /**
   * resets all gesture related data
   */
  private void resetGesture(){
    if(null!=holdTimer)
      holdTimer.cancel();
    gestureMoved = false;
    dialogShown = false;
  }

  /**
   * Returns the artisanService. If it hasn't been obtained yet, it is taken from the activity now.
   * @return the Artisan Service
   */
  private IArtisanService getService(){
    // Taken from the activity on first use rather than in the constructor. Still null if neither a
    // service nor an activity is set.
    if(null==service){
      if(null!=activity)
        service = activity.getArtisanService();
    }
    return service;
  }

  /**
   * Shows an Artisan Hint
   *
   * @param context used to show the hint toast.
   */
  public final void showHint(final Context context) {
    // No hint is shown while connected or connecting. dialogShown then stays false, so the end of
    // the stroke is not checked.
    boolean disMisDialog = (getService().getState().isConnected() || getService().getState().isConnecting());
    if (disMisDialog) {
      return;
    }
    // Marks that the hold lasted long enough; onGestureEnded runs recognition only when this is
    // set.
    dialogShown = true;
    Toast toast = Toast.makeText(context, "Artisan", Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
    toast.show();
  }

  @Override
  public final void onGesture( GestureOverlayView overlay, MotionEvent event) {
    addPoint(event);
    if (points != null) {
      lastPoint = points.get(points.size() - 1);
      double xChange = Math.abs(lastPoint.getX() - firstPoint.getX());
      double yChange = Math.abs(lastPoint.getY() - firstPoint.getY());
      // The stroke counts as moving when it goes more than 10 pixels from the first point on
      // either axis, e.g. dx 12 with dy 3.
      int buffer = 10;
      boolean notMoving = xChange <= buffer && yChange <= buffer;
      // Moving before the hint appears cancels the hold timer, so no hint shows for this stroke.
      // Once the hint is up, movement is recorded as the stroke.
      if (!dialogShown && !notMoving) {
        gestureMoved = true;
        resetGesture(); //cancel timer etc
      }
    }
  }

  @SuppressWarnings("NullableProblems")
  @Override
  public final void onGestureCancelled( GestureOverlayView overlay, MotionEvent event) {
    points = null;
    resetGesture();
  }


  @Override
  public final void onGestureEnded( GestureOverlayView view, MotionEvent event) {
    // If the hint was shown before the finger moved, check whether the stroke is the Artisan gesture.
    if (dialogShown && !gestureMoved) {
      addPoint(event);
      new GestureCatalog();
      GestureRecognizer gestureRecognizer = new GestureRecognizer();
      // Template of the "A" stroke
      List<Point> template = new ArrayList<>();
      template.add(Point.of(1.34, 0.0));
      template.add(Point.of(1.26, 0.04));
      template.add(Point.of(0.89, 0.17));
      template.add(Point.of(0.11, 0.4));
      template.add(Point.of(-0.05, 0.44));
      template.add(Point.of(-0.38, 0.5));
      template.add(Point.of(-0.39, 0.5));
      template.add(Point.of(-0.42, 0.51));
      template.add(Point.of(-0.59, 0.54));
      template.add(Point.of(-0.66, 0.54));
      template.add(Point.of(-0.66, 0.51));
      template.add(Point.of(-0.47, 0.08));
      template.add(Point.of(-0.03, -0.96));
      template.add(Point.of(0.03, -1.08));
      template.add(Point.of(0.03, -1.1));
      template.add(Point.of(-0.01, -1.1));
      gestureRecognizer.addTemplate("A", template);
      // recognize returns the mean point distance to the closest template, where lower is closer;
      // anything below 0.65 counts as the gesture.
      boolean detected = gestureRecognizer.recognize(points) < 0.65;
      if (detected) {
        // Tries the stored token first, then saved credentials, and asks the user only when both
        // fail.
        if (AuthUtils.loginWithToken(service)) {
          ArtisanDebug.d("ArtisanAuthentication", "Detected Artisan Gesture. Logged in with existing authentication token");
        } else if (AuthUtils.loginWithSavedCredentials(service, view.getContext())) {
          ArtisanDebug.d("ArtisanAuthentication", "Detected Artisan Gesture. Logged in with existing credentials");
        } else {
          ArtisanDebug.d("ArtisanAuthentication", "Detected Artisan Gesture. Displaying Artisan Dialog");
          showLoginDialog(view.getContext());
        }
      }
    }
    // Cleared on every end, so addPoint ignores events until a new stroke starts.
    points = null;
    resetGesture();
  }

  @Override
  public final void onGestureStarted(GestureOverlayView view, MotionEvent event) {
    ServiceState serviceState = getService().getState();
    // Recording starts only while disconnected with the gesture enabled. Otherwise points stays
    // null and the other callbacks do nothing.
    if (!serviceState.isConnected() && serviceState.isGestureEnabled()) {
      points = new ArrayList<>();
      addPoint(event);
      // Cancels any timer left over from an earlier stroke before a new one is made.
      resetGesture();
      dialogShown = false;
      firstPoint = points.get(0);
      holdTimer = new Timer();
      // The hint shows after 2000 ms of holding unless the stroke moves or ends first.
      holdTimer.schedule(new TimerTask() {
            @Override
            public void run() {
              // The timer runs on its own thread, so the toast is posted to the main thread.
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  showHint(view.getContext());
                }
              });
            }
          }
              , 2000);
    }
  }

  /**
   * Adds a point to the recorded gesture
   * @param event tells where the point that needs to be recorded.
   */
  private void addPoint(MotionEvent event) {
    if (points == null) {
      return;
    }
    Point pt = new Point(event.getX(), event.getY());
    points.add(pt);
  }

  /**
   * Show Artisan Login Dialog
   * @param context - this will be used as the parent context of the dialog.
   */
  public final void showLoginDialog(Context context) {
    new LoginDialog(context, getService()).show();
  }
}
