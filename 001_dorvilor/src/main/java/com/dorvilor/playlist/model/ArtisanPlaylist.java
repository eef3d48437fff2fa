/*
 * Holds a playlist bound from JSON: per-screen view changes, power hooks, in-code experiments and
 * experiment details, plus an enabled flag that only disable clears. Most getters substitute a new
 * empty collection for a null field, so callers skip null checks, but writes into such a returned
 * collection are not kept. getActiveExperimentKeys recomputes running variation ids into a set
 * that persists between calls. merge, mergeCanvasChanges and applyChangeSets walk the screens of
 * the canvas changes.
 */
package com.dorvilor.playlist.model;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ExperimentDetails;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookVariable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A playlist deserialized from JSON.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanPlaylist {
	@JsonProperty("all_changes")
	private PlaylistCanvasChanges canvasChanges;
	@JsonProperty("power_hooks")
	private PowerHooks powerhooks = new PowerHooks();
	@JsonProperty("in_code")
	private Map<String, ArtisanPlaylistInCodeEntry> inCodeExperiments;
	@JsonProperty("experiment_details")
	private Map<String, ExperimentDetails> experimentDetails;
	/**
	 * Excluded from JSON and kept between calls. Keys put in through setActiveExperimentKeys stay
	 * unless a view change with that id is found expired.
	 */
	@JsonIgnore
	private Set<String> activeExperimentKeys = new HashSet<String>();
	private boolean enabled = true; // enabled by Default

	public final Map<String, ArtisanPlaylistInCodeEntry> getInCodeExperiments() {
		if (inCodeExperiments == null) {
			return new HashMap<String, ArtisanPlaylistInCodeEntry>();
		} else {
			return inCodeExperiments;
		}
	}

	/**
	 * The running experiments with their current variations, keyed as in the playlist.
	 */
	public final Map<String, ExperimentDetails> getExperimentDetails() {
		if (experimentDetails == null) {
			return new HashMap<String, ExperimentDetails>();
		} else {
			return experimentDetails;
		}
	}

	public final Set<String> getActiveExperimentKeys() {
		if (this.canvasChanges != null) {
			// One timestamp is taken for the whole pass, so every view change is judged against
			// the same instant.
			Date now = ArtisanExperimentManager.getNowUTC();
			for (PlaylistScreenChanges screenChangesMap : this.canvasChanges
					.values()) {
				for (PlaylistViewChanges viewChanges : screenChangesMap.values()) {
					// View changes without a variation id never add to or remove from the set.
					if (viewChanges.getVariationId() != null) {
						if (ArtisanExperimentManager.isRunning(now,
								viewChanges.getStartDate(), viewChanges
										.getEndDate())) {
							this.activeExperimentKeys.add(viewChanges
									.getVariationId());
							// changeset is active still add the key
						} else {
							this.activeExperimentKeys.remove(viewChanges
									.getVariationId());
							// it is expired, make sure key is not here
						}
					}
				}
			}
		}
		return activeExperimentKeys;
	}

	public final void setActiveExperimentKeys(Set<String> activeExperimentKeys) {
		this.activeExperimentKeys = activeExperimentKeys;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void disable() {
		this.enabled = false;
	}

	/**
	 * @return the power hook variables, or an empty map if there are none
	 */
	@JsonIgnore
	public final Map<String, PowerHookVariable> getPowerHookVariables() {
		if (this.powerhooks == null) {
			return new HashMap<String, PowerHookVariable>();
		}
		return this.powerhooks.getSingleValues();
	}

	/**
	 * @return the power hook blocks, or an empty map if there are none
	 */
	@JsonIgnore
	public final Map<String, PowerHookBlock> getPowerHookBlocks() {
		if (this.powerhooks == null) {
			return new HashMap<String, PowerHookBlock>();
		}
		return this.powerhooks.getPowerBlocks();
	}

	public final PlaylistCanvasChanges getCanvasChanges() {
		if (canvasChanges == null) {
			return new PlaylistCanvasChanges();
		} else {
			return this.canvasChanges;
		}
	}

	/**
	 * Only screens already present in this playlist receive changes; screens found only in
	 * mergePlaylist are ignored, unlike in mergeCanvasChanges. If either canvas is null, nothing
	 * is merged: an empty canvas here has no keys, and an empty one there returns null for every
	 * lookup.
	 */
	public final void merge(ArtisanPlaylist mergePlaylist) {
		if (mergePlaylist == null) {
			return;
		}
		for (String screen : this.getCanvasChanges().keySet()) {
			PlaylistScreenChanges merge = mergePlaylist.getCanvasChanges()
					.getScreenChanges(screen);
			if (merge != null) {
				this.getCanvasChanges().getScreenChanges(screen).mergeChanges(
						merge);
			}
		}
	}

	/**
	 * Get all the keys that are in the playlist
	 */
	@JsonIgnore
	public final Set<String> getChangedKeys() {
		// This is the union of every screen's unapplied variation ids, so an id present on several
		// screens appears once.
		Set<String> keys = new HashSet<String>();
		for (PlaylistScreenChanges screen : this.getCanvasChanges().values()) {
			keys.addAll(screen.getUnappliedVariationIds());
		}
		return keys;
	}

	/**
	 * Applies a list of change set settings to the current playlist screens.
	 */
	public final void applyChangeSets(Map<String, PlaylistChangeSet> changeSet) {
		// Every screen receives the full map; with no canvas changes, this loop does nothing.
		for (PlaylistScreenChanges screen : this.getCanvasChanges().values()) {
			screen.applyChangeSets(changeSet);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ArtisanPlaylist)) {
			return false;
		}
		ArtisanPlaylist other = (ArtisanPlaylist) obj;
		if (this.enabled != other.enabled) {
			return false;
		}

		Map<String, ArtisanPlaylistInCodeEntry> theseInCodes = getInCodeExperiments();
		Map<String, ArtisanPlaylistInCodeEntry> thoseInCodes = other
				.getInCodeExperiments();
		// A key missing from other gives a null thatEntry and returns false, so together with the
		// size comparison the two key sets must match.
		for (String k : getInCodeExperiments().keySet()) {
			ArtisanPlaylistInCodeEntry thisEntry = theseInCodes.get(k);
			ArtisanPlaylistInCodeEntry thatEntry = thoseInCodes.get(k);
			if (!thisEntry.equals(thatEntry)) {
				return false;
			}
		}
		boolean inCodeSizesEqual = theseInCodes.keySet().size() == thoseInCodes
				.keySet().size();

		boolean variableSizesEqual = this.getPowerHookVariables().keySet()
				.size() == other.getPowerHookVariables().keySet().size();
		boolean blockSizesEqual = this.getPowerHookBlocks().keySet().size() == other
				.getPowerHookBlocks().keySet().size();

		// only compare key lengths, if they diff, objects diff
		if (!(variableSizesEqual && blockSizesEqual)) {
			return false;
		}

		// The sizes were already found equal, so if every key here is found in other, the key sets
		// are identical.
		for (String k : getPowerHookVariables().keySet()) {
			PowerHookVariable thisPhv = getPowerHookVariables().get(k);
			PowerHookVariable otherPhv = other.getPowerHookVariables().get(k);
			if (!thisPhv.equals(otherPhv)) {
				return false;
			}
		}

		for (String k : getPowerHookBlocks().keySet()) {
			PowerHookBlock thisPhb = getPowerHookBlocks().get(k);
			PowerHookBlock otherPhb = other.getPowerHookBlocks().get(k);
			if (!thisPhb.equals(otherPhb)) {
				return false;
			}
		}

		boolean canvasEqual = this.getCanvasChanges().equals(
				other.getCanvasChanges());
		// Canvas equality is delegated to PlaylistCanvasChanges, and a null canvas compares as an
		// empty one.
		return inCodeSizesEqual && canvasEqual;
	}

	@Override
	public int hashCode() {
		// The enabled flag adds 0 or 1, giving 1961 for an enabled playlist and 1962 for a
		// disabled one before the other fields are mixed in.
		int result = 1961 + (this.enabled ? 0 : 1);
		// A null in-code map hashes as 0, the same as an empty HashMap, which keeps this
		// consistent with equals treating null as empty.
		result = 37 * result
				+ ((this.inCodeExperiments == null) ? 0
						: this.inCodeExperiments.hashCode());
		result = 37 * result
				+ ((this.getPowerHookVariables() == null) ? 0
						: getPowerHookVariables().hashCode());
		result = 37 * result
				+ ((this.getPowerHookBlocks() == null) ? 0
						: getPowerHookBlocks().hashCode());
		result = 37 * result
				+ this.getCanvasChanges().hashCode();
		return result;
	}

	/**
	 * Unlike merge, screens missing here are created empty and then given the incoming changes.
	 * The canvas is created first if it is null, so those new screens are stored.
	 * playlistCanvasChanges must not be null.
	 */
	public final void mergeCanvasChanges(
			PlaylistCanvasChanges playlistCanvasChanges) {
		if (this.canvasChanges == null) {
			this.canvasChanges = new PlaylistCanvasChanges();
		}
		for (String keyOne : playlistCanvasChanges.keySet()) {
			PlaylistScreenChanges otherPulse = playlistCanvasChanges
					.getScreenChanges(keyOne);
			PlaylistScreenChanges currentPulse = this.getCanvasChanges()
					.getScreenChanges(keyOne);
			if (currentPulse == null) {
				currentPulse = new PlaylistScreenChanges();
				this.getCanvasChanges().put(keyOne, currentPulse);
			}
			currentPulse.addChanges(otherPulse);
		}

	}

	public final void setCanvasChanges(PlaylistCanvasChanges canvasChanges) {
		this.canvasChanges = canvasChanges;
	}
}
