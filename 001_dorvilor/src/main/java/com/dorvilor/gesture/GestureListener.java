/*
 * Watches strokes on a gesture overlay and opens a login dialog when a stroke starts with a steady
 * 2 second hold and then draws a shape close to a fixed template. onGestureStarted collects points
 * and arms a timer. onGesture cancels that timer if the finger strays more than 10 px before it
 * fires. The timer's toast sets longPressed, and onGestureEnded then scores the points with
 * GestureMatcher. These callbacks share the points list, the timer and the flags; points is null
 * outside an accepted stroke, which makes addPoint and onGesture do nothing.
 */
package com.dorvilor.gesture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGestureListener;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvilor.auth.LoginDialog;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Recognises a press held within 10 px for 2 seconds, followed by a drawn shape. A close enough
 * match to the template opens the login dialog. The service comes either directly or later from the
 * activity.
 */
public final class GestureListener implements OnGestureListener {

	/**
	 * Touch positions of the current stroke in view pixels, including the hold; null when no
	 * stroke is being collected.
	 */
	private ArrayList<Point> points;

	/**
	 * Cached once non-null; until then getService asks the activity again on each call.
	 */
	private IArtisanService service;
	private final ArtisanBoundActivity activity;
	/**
	 * Pending 2 second hold; reset cancels it, and each accepted start replaces it.
	 */
	private Timer timer = null;
	/**
	 * Set only by showToast, once the hold has lasted 2 seconds while the state is neither in edit
	 * mode nor dirty.
	 */
	private boolean longPressed = false;
	private boolean movedFar;
	/**
	 * First point of the stroke; the 10 px hold test measures from it.
	 */
	private Point startPoint;
	private Point currentPoint;

	public GestureListener(IArtisanService service) {
		this(service, null);
	}

	public GestureListener(ArtisanBoundActivity activity) {
		this(null, activity);
	}

	private GestureListener(IArtisanService service, ArtisanBoundActivity activity) {
		this.service = service;
		this.activity = activity;
	}

	/**
	 * Returns the artisanService. If it hasn't been obtained yet, it is taken from the activity now.
	 * @return the Artisan Service
	 */
	private IArtisanService getService(){
		if(null==service){
			if(null!=activity)
				service = activity.getArtisanService();
		}
		return service;
	}

	/**
	 * Cancelling stops a scheduled toast from firing; points is left as it is.
	 */
	private void reset() {
		if (timer != null) {
			timer.cancel();
		}
		movedFar = false;
		longPressed = false;
	}

	public final void showToast(Context context) {

		// In edit mode or with dirty state the hold is not confirmed, so longPressed stays false
		// and the stroke is ignored when it ends.
		if (getService().getState().isEditMode()
				|| getService().getState().isDirty()) {
			return;
		}

		longPressed = true;

		Toast toast = Toast.makeText(context, "Artisan",
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
		toast.show();
	}

	@Override
	public final void onGesture(GestureOverlayView overlay, MotionEvent motionEvent) {
		addPoint(motionEvent);

		if (points != null) {
			currentPoint = points.get(points.size() - 1);
			double xDiff = Math.abs(currentPoint.getX() - startPoint.getX());
			double yDiff = Math.abs(currentPoint.getY() - startPoint.getY());

			boolean isHeldPositionOnScreen = false;
			// Example: a start at (100,100) and a current point at (108,95) give diffs 8 and 5, so
			// the hold still holds; (112,100) gives 12 and breaks it.
			if (xDiff <= 10 && yDiff <= 10) {
				isHeldPositionOnScreen = true;
			}
			// Once the hold is confirmed, movement is the drawn shape and is allowed. Before that,
			// straying cancels the timer, so longPressed cannot turn true for this stroke.
			if (!longPressed && !isHeldPositionOnScreen) {
				movedFar = true;
				reset();
			}
		}
	}

	@Override
	public final void onGestureCancelled(GestureOverlayView overlay, MotionEvent motionEvent) {
		points = null;
		reset();
	}

	@Override
	public final void onGestureEnded(GestureOverlayView view, MotionEvent e) {
		if (this.longPressed && this.movedFar == false) {
			addPoint(e);

			new GestureStub();
			GestureMatcher gestureMatcher = new GestureMatcher();

			// Sixteen points, the number matchScore reads from each template; the stroke, hold
			// included, is resampled to 16 by index.
			List<Point> starGesture = new ArrayList<Point>();
			starGesture.add(Point.of(1.34, 0.00));
			starGesture.add(Point.of(1.26, 0.04));
			starGesture.add(Point.of(0.89, 0.17));
			starGesture.add(Point.of(0.11, 0.40));
			starGesture.add(Point.of(-0.05, 0.44));
			starGesture.add(Point.of(-0.38, 0.50));
			starGesture.add(Point.of(-0.39, 0.50));
			starGesture.add(Point.of(-0.42, 0.51));
			starGesture.add(Point.of(-0.59, 0.54));
			starGesture.add(Point.of(-0.66, 0.54));
			starGesture.add(Point.of(-0.66, 0.51));
			starGesture.add(Point.of(-0.47, 0.08));
			starGesture.add(Point.of(-0.03, -0.96));
			starGesture.add(Point.of(0.03,-1.08));
			starGesture.add(Point.of(0.03,-1.10));
			starGesture.add(Point.of(-0.01, -1.10));

			gestureMatcher.addTemplate("A", starGesture);

			// A lower score means a closer match to the template
			if (gestureMatcher.matchScore(points) < 0.65) {
				ArtisanDebug.d("", "Detected Artisan Gesture. Will show Artisan Dialog");
				showLoginDialog(view.getContext());
			}
		}
		// Clearing points stops addPoint and onGesture until the next accepted start.
		points = null;
		reset();
	}

	@Override
	public final void onGestureStarted(GestureOverlayView overlay, MotionEvent motionEvent) {
		ArtisanState state = getService().getState();
		// In edit mode, or while gestures are inactive, points stays null, so the other callbacks
		// ignore the stroke.
		if (!state.isEditMode() && state.isGestureActive()) {
			points = new ArrayList<Point>();
			addPoint(motionEvent);
			// Cancels any timer left from an earlier stroke before a new one is armed.
			reset();
			longPressed = false;
			startPoint = points.get(0);
			timer = new Timer();
			// After a 2 second hold, show the toast on the main thread
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so the toast is posted to the main
					// looper.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {							
				         showToast(overlay.getContext()); 
						}
					});
				}
			}, 2000);
		}
	}

	private void addPoint(MotionEvent motionEvent) {
		if (points == null)
			return;
		Point point = new Point(motionEvent.getX(), motionEvent.getY());
		points.add(point);
	}

	/**
	 * Show Artisan Login Dialog
	 * @param context - this will be used as the parent context of the dialog.
	 */
	public final void showLoginDialog(Context context) {
		// Built from the service alone, there is no activity to log in through: LoginDialog logs in
		// through the service.
		if (activity == null) {
			new LoginDialog(context, getService()).show();
			return;
		}
		// An activity is present, so the OK button logs in through it.
		showLoginDialog(context, null);
	}

	/**
	 * Shows the login dialog. Its OK button logs in through the activity, or through the service when
	 * the callback of a {@link LoginDialog} is given.
	 */
	public final void showLoginDialog(Context context, LoginDialog.LoginCallback callback) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		LinearLayout lilay = new LinearLayout(context);
		lilay.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		lilay.setOrientation(LinearLayout.VERTICAL);

		EditText usernameInput = new EditText(context);
		usernameInput.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		usernameInput.setSingleLine(true);
		usernameInput.setHint("User name");
		// Prefilled with the name saved under ARloginUsername in the default shared preferences,
		// or left empty.
		usernameInput.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("ARloginUsername", ""));
		usernameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		EditText passwordInput = new EditText(context);
		passwordInput.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		passwordInput.setSingleLine(true);
		passwordInput.setHint("Password");
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		lilay.addView(usernameInput);
		lilay.addView(passwordInput);

		alertDialogBuilder.setView(lilay);
		alertDialogBuilder.setTitle("Artisan Login");
		// With a callback, the service-based listener is used with no extra field; without one,
		// the activity-based listener is used.
		alertDialogBuilder
				.setPositiveButton("Ok", callback != null ? new LoginClickListener(getService(), context,
						usernameInput, passwordInput, null, callback) : new LoginClickListener(activity,
						context, usernameInput, passwordInput));

		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alertDialogBuilder.show();
	}

}
