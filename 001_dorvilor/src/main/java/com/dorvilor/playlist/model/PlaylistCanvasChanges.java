package com.dorvilor.playlist.model;

import java.util.HashMap;

/**
 * Storage of a PlaylistScreenChanges by key.
 */

public class PlaylistCanvasChanges extends HashMap<String, PlaylistScreenChanges> {

	private static final long serialVersionUID = -1247912565092036489L;

	/**
	 * Gets the underlying changes and places the key in the object for quick
	 * access to the screen name. Null if nothing there.
	 */
	public final PlaylistScreenChanges getScreenChanges(Object key) {
		// Reading stamps the key into the value as its screen name. A non-null value under a
		// non-String key fails the cast.
		PlaylistScreenChanges changes = super.get(key);
		if (changes != null) {
			changes.setScreenName((String) key);
		}
		return changes;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof PlaylistCanvasChanges)) {
			return false;
		}
		// Maps are equal only when sizes match and each key's screen changes are equal.
		PlaylistCanvasChanges other = (PlaylistCanvasChanges) obj;
		boolean sizesEqual = this.keySet().size() == other.keySet().size();
		for (String k : keySet()) {
			PlaylistScreenChanges thisPsc = getScreenChanges(k);
			PlaylistScreenChanges otherPsc = other.getScreenChanges(k);
			if (!thisPsc.equals(otherPsc)) {
				return false;
			}
		}
		return sizesEqual;
	}

	@Override
	public int hashCode() {
		int result = 53;
		for (String k : keySet()) {
			PlaylistScreenChanges psc = getScreenChanges(k);
			result = 37 * (37 * result + k.hashCode()) + psc.hashCode();
		}
		return result;
	}

	/**
	 * Every get, including those made through HashMap methods, goes through getScreenChanges and
	 * stamps the screen name.
	 */
	@Override
	public PlaylistScreenChanges get(Object key) {
		return getScreenChanges(key);
	}
}
