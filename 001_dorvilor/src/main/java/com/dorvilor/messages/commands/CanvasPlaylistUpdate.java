/*
 * Converts the nested playlist map of a message into PlaylistCanvasChanges. "all_changes" maps
 * each screen name to view ids, each view id to a map holding "view_changes", and that maps
 * property names to {"type", "value"}. The constructor walks the screens,
 * convertToScreenChangesForScreen walks the views, convertToViewChangesForView unwraps
 * "view_changes", and convertToChangeSet builds one PlaylistChangeSetValue per property. A missing
 * level gives a NullPointerException and a wrongly typed one gives a ClassCastException.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.errors.StorageException;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.playlist.model.PlaylistCanvasChanges;
import com.dorvilor.playlist.model.PlaylistChangeSet;
import com.dorvilor.playlist.model.PlaylistChangeSetValue;
import com.dorvilor.playlist.model.PlaylistScreenChanges;
import com.dorvilor.playlist.model.PlaylistViewChanges;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

public class CanvasPlaylistUpdate {
	private PlaylistCanvasChanges canvasChanges;
	private PlaylistCanvasChanges canvasBase;

	/**
	 * Leaves both fields null.
	 */
	public CanvasPlaylistUpdate() {
		
	}

	@SuppressWarnings("unchecked")
	public CanvasPlaylistUpdate(Map<String, Object> nestedPlaylist) {
		// If "all_changes" is absent, the keySet call in the loop below throws
		// NullPointerException.
		Map<String, Object> changeMap = (Map<String, Object>) nestedPlaylist.get("all_changes");
		PlaylistCanvasChanges canvasChanges = new PlaylistCanvasChanges();
		
		for (String screenName : changeMap.keySet()) {
			ArtisanDebug.d("Artisan Changes", "adding changes for " + screenName);
			PlaylistScreenChanges changes = convertToScreenChangesForScreen(changeMap, screenName);
			canvasChanges.put(screenName, changes);
		}
		this.canvasChanges = canvasChanges;
	}

	@SuppressWarnings("unchecked")
	public PlaylistScreenChanges convertToScreenChangesForScreen(Map<String, Object> changesMap, String screenName) {
		PlaylistScreenChanges changes = new PlaylistScreenChanges();
		changes.setScreenName(screenName);
		
		Map<String, Object> viewChangesMap = (Map<String, Object>) changesMap.get(screenName);
		for (String viewId : viewChangesMap.keySet()) {
			ArtisanDebug.d("Artisan Changes", "adding changes for " + viewId);
			PlaylistViewChanges viewChanges = convertToViewChangesForView(viewChangesMap, viewId);
			// Each view's changes are marked applied while they are built, before the update
			// reaches any manager.
			viewChanges.markApplied();
			changes.put(viewId, viewChanges);
		}
		return changes;
	}

	@SuppressWarnings("unchecked")
	public PlaylistViewChanges convertToViewChangesForView(Map<String, Object> viewChangesMap, String viewId) {
		Map<String, Object> viewChangesNestedMap = (Map<String, Object>) viewChangesMap.get(viewId);
		
		Map<String, Object> properties = (Map<String, Object>)viewChangesNestedMap.get("view_changes");
		PlaylistChangeSet changeSet = convertToChangeSet(properties);
		
		PlaylistViewChanges viewChanges = new PlaylistViewChanges();
		viewChanges.setChanges(changeSet);
		return viewChanges;
	}

	@SuppressWarnings("unchecked")
	public PlaylistChangeSet convertToChangeSet(Map<String, Object> propertyValuesIn) {
		PlaylistChangeSet changeSet = new PlaylistChangeSet();
		Map<String, PlaylistChangeSetValue> propertyValuesOut = new HashMap<String, PlaylistChangeSetValue>();
		
		// Property names come from one map's key set, so each name yields exactly one value in the
		// output map.
		for (String propertyName : propertyValuesIn.keySet()) {
			Map<String, Object> values = (Map<String, Object>)propertyValuesIn.get(propertyName);
			String type = (String) values.get("type");
			// The value is converted per property; the "type" entry is taken as is and must be a
			// String or null.
			String value = getValue(propertyName, values.get("value"));
			propertyValuesOut.put(propertyName, new PlaylistChangeSetValue(value, type));
		}
		changeSet.setPropertyValues(propertyValuesOut);
		return changeSet;
	}

	// Background values are kept as their JSON form; all others are plain strings.
	private String getValue(String propertyName, Object object) {
		// For example, a background value given as a map with key "r" and value 1 becomes the text
		// {"r":1}.
		if ("background".equals(propertyName)) {
			try {
				return JsonConfig.getMapper().writeValueAsString(object);
			} catch (JsonProcessingException e) {
				throw new StorageException("problem translating canvas change to value", e);
			}
		} else {
			// A non-string value for any other property throws ClassCastException here.
			return (String) object;
		}
	}

	public PlaylistCanvasChanges getCanvasChanges() {
		return canvasChanges;
	}

	public PlaylistCanvasChanges getCanvasBase() {
		return canvasBase;
	}

}
