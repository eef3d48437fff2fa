/*
 * Mutable holder of live session flags, reached through the service's getState and set by
 * ArtisanManager at start. Only the edit-mode and editing-screen setters announce a change: each
 * sends a local broadcast with STATE_CHANGED_ACTION and one boolean extra keyed by the flag that
 * changed, using ArtisanService.APP_CONTEXT, so that context must exist before either setter runs.
 * isGestureActive and canRecord derive their answers from several flags. The final block holds
 * aliases that forward to the earlier methods under other names.
 */
package com.dorvilor.state2;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.manager.UserRole;
import com.dorvilor.services.ArtisanService;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This object maintains the current app state.
 */
public final class ArtisanState {



	/**
	 * Fire off notification when the state changes
	 */
	public static String STATE_CHANGED_ACTION = "BroadcastStateChanged";
	/**
	 * A receiver tells which flag changed by which of these keys the intent carries.
	 */
	public static String EDITING_SCREEN_CHANGED_EXTRA = "EditingScreenChanged";
	public static String EDIT_MODE_CHANGED_EXTRA = "EditModeChanged";

	private String deviceId;
	private String screenId;
	private URL screenUrl;

	private boolean editMode;
	private boolean editingScreen;
	private boolean needsSync;
	private boolean dirty;
	private boolean gestureOverride;
	private boolean gestureForced;
	private boolean gestureNever;
	/**
	 * Starts true, so canRecord is true until recording is disallowed or paused.
	 */
	private boolean recordingAllowed = true;
	private boolean recordingPaused;
	private boolean sessionEnded;
	private String sessionId;
	/**
	 * Starts empty, so hasOrgQaRole returns false before setRoles is called.
	 */
	private Set<UserRole> roles = new HashSet<UserRole>();
	private String userId;
	private String authToken;

	public final String getDeviceId() {
		return this.deviceId;
	}

	public final void setDeviceId(final String deviceId) {
		this.deviceId = deviceId;
	}

	public final void setScreenId(final String screenId) {
		this.screenId = screenId;
	}

	public final URL getScreenUrl() {
		return this.screenUrl;
	}

	public final void setScreenUrl(final URL screenUrl) {
		this.screenUrl = screenUrl;
	}

	public final boolean isEditMode() {
		return this.editMode;
	}

	/**
	 * The field is written before the broadcast, so a receiver that reads isEditMode sees the new
	 * value.
	 */
	public final void setEditMode(final boolean editMode) {
		this.editMode = editMode;
		ArtisanState.broadcastBooleanState(ArtisanState.EDIT_MODE_CHANGED_EXTRA, editMode);
	}

	public final boolean isEditingScreen() {
		return this.editingScreen;
	}

	public final void setEditingScreen(final boolean editingScreen) {
		this.editingScreen = editingScreen;
		ArtisanState.broadcastBooleanState(ArtisanState.EDITING_SCREEN_CHANGED_EXTRA, editingScreen);
	}

	/**
	 * Broadcasts on every call, even when the value did not change.
	 */
	private static void broadcastBooleanState(final String key, final boolean state) {
		final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT);
		final Intent broadcastIntent = new Intent(ArtisanState.STATE_CHANGED_ACTION);
		broadcastIntent.putExtra(key, state);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public final boolean isNeedsSync() {
		return this.needsSync;
	}

	public final void setNeedsSync(final boolean needsSync) {
		this.needsSync = needsSync;
	}

	public final void setDirty(final boolean dirty) {
		this.dirty = dirty;
	}

	public final boolean isDirty() {
		return this.dirty;
	}

	public final void setGestureOverride(final boolean gestureOverride) {
		this.gestureOverride = gestureOverride;
	}

	public final void setGestureForced(final boolean gestureForced) {
		this.gestureForced = gestureForced;
	}

	public final void setGestureNever(final boolean gestureNever) {
		this.gestureNever = gestureNever;
	}

	/**
	 * Example: override false, forced true and never false give true; setting never to true makes
	 * it false whatever the other two are.
	 */
	public final boolean isGestureActive() {
		return (this.gestureOverride || this.gestureForced) && !this.gestureNever;
	}

	/**
	 * Both are needed: with the defaults, allowed true and paused false, it returns true; pausing
	 * makes it false.
	 */
	public final boolean canRecord() {
		return this.recordingAllowed && !this.recordingPaused;
	}

	public final void setRecordingAllowed(final boolean recordingAllowed) {
		this.recordingAllowed = recordingAllowed;
	}

	public final boolean isRecordingPaused() {
		return this.recordingPaused;
	}

	public final void setRecordingPaused(final boolean recordingPaused) {
		this.recordingPaused = recordingPaused;
	}

	public final void endSession() {
		this.sessionEnded = true;
	}

	/**
	 * Sets the roles of the current user
	 */
	public final void setRoles(final List<UserRole> roles) {
		// Copies the list into a new set, so later changes to the caller's list have no effect; a
		// null list throws NullPointerException. UserRole does not override equals, so distinct
		// objects with the same type are all kept.
		this.roles = new HashSet<UserRole>(roles);
	}

	/**
	 * @return true if the current set of roles includes the org_qa_user role,
	 *         false otherwise
	 */
	public final boolean hasOrgQaRole() {
		// Linear scan over the roles; a role with a null type is skipped, and the match is exact
		// and case-sensitive.
		for (final UserRole role : this.roles) {
			if ((role.getType() != null) && role.getType().equals("org_qa_user")) {
				return true;
			}
		}
		return false;
	}

	public final String getUserId() {
		return this.userId;
	}

	public final void setUserId(final String userId) {
		this.userId = userId;
	}

	public final String getAuthToken() {
		return this.authToken;
	}

	public final void setAuthToken(final String authToken) {
		this.authToken = authToken;
	}

	public final void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

	/*
	 * The names the 2.4.0 code and the socket commands use for the members above.
	 */
	/**
	 * The id the power hook upload sends as its auth token.
	 */
	public final String getUploadDeviceId() {
		return getAuthToken();
	}

	/**
	 * Mirrors isEditMode; changing the value goes through setEditMode, which also broadcasts.
	 */
	public final boolean isConnected() {
		return isEditMode();
	}

	/**
	 * Same as canRecord, so setPermanentlyDisabled(true) or setActive(false) make it return false.
	 */
	public final boolean isStarted() {
		return canRecord();
	}

	/**
	 * Sets only the override input of isGestureActive; the never flag still wins.
	 */
	public final void setGestureEnabled(final boolean gestureEnabled) {
		setGestureOverride(gestureEnabled);
	}

	public final void setActive(final boolean active) {
		setRecordingAllowed(active);
	}

	public final boolean isPermanentlyDisabled() {
		return isRecordingPaused();
	}

	public final void setPermanentlyDisabled(final boolean permanentlyDisabled) {
		setRecordingPaused(permanentlyDisabled);
	}

	public final void setTempAwsUrl(final URL tempAwsUrl) {
		setScreenUrl(tempAwsUrl);
	}

	/**
	 * Writes needsSync.
	 */
	public final void setSelectingScreen(final boolean selectingScreen) {
		setNeedsSync(selectingScreen);
	}

	public final void setCanvasTargetScreen(final String canvasTargetScreen) {
		setScreenId(canvasTargetScreen);
	}

	/**
	 * Stores the value as the session id.
	 */
	public final void setCanvasSelectedView(final String canvasSelectedView) {
		setSessionId(canvasSelectedView);
	}
}
