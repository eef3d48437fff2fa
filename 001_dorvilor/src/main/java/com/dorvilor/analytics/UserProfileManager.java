/*
 * Keeps named user profile variables in a map and mirrors the whole map to profile.json under the
 * file manager's library path after each change. The constructor loads that file, falling back to
 * four registered variables with null values. registerVariable, setVariable and clearVariable
 * change entries, and getVariables hands out a copy that the analytics manager adds to stored
 * events. setVariable and clearVariable post a UserProfileUpdatedEvent at most once per 5000 ms,
 * and clearVariable also posts the cleared name.
 */
package com.dorvilor.analytics;

import android.util.Log;

import com.dorvilor.json.JsonConfig;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.UserProfileUpdatedEvent;
import com.dorvilor.otto.event.UserProfileVariableClearedEvent;
import com.dorvilor.persistence.PlaylistStorage;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class UserProfileManager {

	/**
	 * Entries are replaced, never changed in place: each change puts a new AnalyticsVariable under
	 * the name.
	 */
	private HashMap<String, AnalyticsVariable> variables;
	private PlaylistStorage fileManager;
	/**
	 * Time of the last UserProfileUpdatedEvent post, used to throttle posts to one per 5000 ms.
	 */
	private long lastNotifyTime;
	/**
	 * Guards writes to the map and the file, and the copies taken in getVariables and
	 * copyVariables; single lookups with get run outside it.
	 */
	private Object lock;

	public UserProfileManager(IArtisanService service) {
		lock = new Object();
		variables = new HashMap<String, AnalyticsVariable>();
		this.fileManager = service.getFileManager();
		// Starting 10000 ms in the past makes the first change post at once, since 10000 exceeds
		// the 5000 ms threshold.
		lastNotifyTime = System.currentTimeMillis() - 10000L;

		HashMap<String, AnalyticsVariable> profileFromDisk = null;

		// A missing or unreadable file ends in the IOException branch and leaves profileFromDisk
		// null.
		try {
			profileFromDisk = JsonConfig.getMapper().readValue(
					new File(getProfilePath()),
					new TypeReference<HashMap<String, AnalyticsVariable>>() {
					});
		} catch (JsonGenerationException e) {
			ArtisanDebug.d("failed to load user profile data", e);
		} catch (JsonMappingException e) {
			ArtisanDebug.d("failed to load user profile data", e);
		} catch (IOException e) {
			ArtisanDebug.d("failed to load user profile data", e);
		}

		// An empty map on disk is treated like a missing one. Each default registration below
		// writes the file, so the defaults are saved before any value is set.
		if (profileFromDisk == null || profileFromDisk.size() == 0) {
			// loading failed or no profile exists yet
			this.variables = new HashMap<String, AnalyticsVariable>();
			this.registerVariable("sharedUserId", null,
					VariableType.STRING,
					VariableSource.ARTISAN);
			this.registerVariable("age", null,
					VariableType.FLOAT,
					VariableSource.ARTISAN);
			this.registerVariable("address", null,
					VariableType.STRING,
					VariableSource.ARTISAN);
			this.registerVariable("gender", null,
					VariableType.STRING,
					VariableSource.ARTISAN);
		} else {
			this.variables = profileFromDisk;
		}
	}

	/**
	 * Defines a user profile variable. The variable will be initialized with
	 * the provided initial value. If the variable has been previously
	 * registered and the initial value is not null, the value is set as by
	 * {@link #setVariable(String, String, VariableType, VariableSource)}.
	 */
	public void registerVariable(String name, String initialValue,
			VariableType type, VariableSource source) {
		// Null or empty names are only logged.
		if (name == null || name.length() == 0) {
			Log.e("",
					"Attempted to register a personalization profile variable with name of null or empty string.");
		} else {
			AnalyticsVariable variable = this.variables
					.get(name);
			// A new name gets event scope and is saved at once; an existing name with a null
			// initial value is left as is, so registering again never clears a value.
			if (variable == null) {
				variable = new AnalyticsVariable(name, initialValue,
						VariableScope.EVENT, type, source);
				synchronized (lock) {
					this.variables.put(name, variable);
					this.saveVariables();
				}
			} else if (initialValue != null) {
				// Goes through setVariable's type and duplicate checks, so a type different from
				// the registered one is rejected with a log.
				this.setVariable(name, initialValue, type, source);
			}
		}
	}

	/**
	 * Sets a user profile variable. The variable must be previously registered.
	 * The type of the value provided must match the type with which the
	 * variable was previously registered.
	 */
	public void setVariable(final String name, final String value,
			VariableType type, VariableSource source) {
		boolean doNotify = false;

		if (name == null || name.length() <= 0) {
			Log.e("",
					"Attempted to set a user profile variable with name of nil or empty string");
		} else {
			AnalyticsVariable variable = this.variables
					.get(name);
			if (variable == null) {
				Log.e("",
						"User profile variable was not registered: " + name);
			} else if (variable.getType() == type) {
				String existingValue = variable.getValue();
				// Null-aware comparison: both null counts as a duplicate, exactly one null as a
				// change. Example: existing "30" and new "30" writes and posts nothing; existing
				// null and new "30" stores a new variable.
				boolean isDuplicate = true;
				if (existingValue == null && value == null) {
					isDuplicate = true;
				} else if (existingValue == null && value != null) {
					isDuplicate = false;
				} else if (existingValue != null && value == null) {
					isDuplicate = false;
				} else {
					isDuplicate = existingValue.equals(value);
				}
				if (!isDuplicate) {
					// The replacement always has event scope and the source given here, whatever
					// the registered entry carried.
					AnalyticsVariable newVariable = new AnalyticsVariable(name,
							value, VariableScope.EVENT, type, source);
					synchronized (lock) {
						doNotify = true;
						this.variables.put(name, newVariable);
						this.saveVariables();
					}
				}
			} else {
				Log.e("",
						"Cannot set user profile variable "
								+ name
								+ " of type "
								+ variable.getType()
								+ " to value of type "
								+ type);
			}
		}
		// A change within 5000 ms of the last post is saved but not announced until a later change
		// or clear lands outside the window. Example: changes at t and t plus 2000 ms post only
		// once.
		if (doNotify
				&& System.currentTimeMillis() - lastNotifyTime > 5000L) {
			EventBus.post(new UserProfileUpdatedEvent());
			lastNotifyTime = System.currentTimeMillis();
		}
	}

	/**
	 * @return a copy of the variables in the user profile
	 */
	public Collection<AnalyticsVariable> getVariables() {
		List<AnalyticsVariable> varList;
		// The values are copied under the lock, so callers can iterate the list while other
		// threads change the map.
		synchronized (lock) {
			Collection<AnalyticsVariable> profileVars = variables.values();
			varList = new ArrayList<AnalyticsVariable>();
			varList.addAll(profileVars);
		}
		return varList;
	}

	/**
	 * Clears every value by walking a snapshot of the names; unlike clearVariable it posts no bus
	 * events. Each name rewrites the file, so a profile of four variables is written four times.
	 */
	public void clearValues() {
		HashMap<String, AnalyticsVariable> oldVariables = this.copyVariables();
		for (String name : oldVariables.keySet()) {
			clearValue(name);
		}
	}

	/**
	 * Sets the value of one variable to null, keeping its name, scope, type and source, and posts
	 * the clear. Unknown names are ignored.
	 */
	public void clearVariable(String name) {
		if (clearValue(name)) {
			EventBus.post(new UserProfileVariableClearedEvent(name));
			if (System.currentTimeMillis() - lastNotifyTime > 5000L) {
				EventBus.post(new UserProfileUpdatedEvent());
				lastNotifyTime = System.currentTimeMillis();
			}
		}
	}

	/** Sets one variable's value to null and writes the file; false when the name is unknown. */
	private boolean clearValue(String name) {
		// Unknown names return false, and clearVariable then posts nothing.
		AnalyticsVariable variable = this.variables
				.get(name);
		if (variable != null) {
			// Keeps the registered scope, type and source so a later setVariable with the same
			// type still passes its type check.
			AnalyticsVariable newVariable = new AnalyticsVariable(name,
					null, variable.getScope(), variable.getType(),
					variable.getSource());
			synchronized (lock) {
				this.variables.put(name, newVariable);
				this.saveVariables();
			}
		}
		return variable != null;
	}

	/**
	 * Shallow copy: the map is new but the AnalyticsVariable objects are shared.
	 */
	private HashMap<String, AnalyticsVariable> copyVariables() {
		synchronized (lock) {
			return (HashMap<String, AnalyticsVariable>) this.variables.clone();
		}
	}

	/**
	 * Writes the whole map, replacing the file; a failure is only logged and the in-memory map
	 * keeps the change. Every caller holds the lock while this runs.
	 */
	private void saveVariables() {
		try {
			JsonConfig.getMapper().writeValue(new File(getProfilePath()),
					this.variables);
		} catch (JsonGenerationException e) {
			ArtisanDebug.d("failed to save user profile data", e);
		} catch (JsonMappingException e) {
			ArtisanDebug.d("failed to save user profile data", e);
		} catch (IOException e) {
			ArtisanDebug.d("failed to save user profile data", e);
		}
	}

	/**
	 * Creates the library directory when missing before returning path plus profile.json; if
	 * creation fails, the later read or write raises an IOException that is only logged.
	 */
	private String getProfilePath() {
		String path = this.fileManager.getLibraryPath();
		File homeDirectory = new File(path);
		if (!homeDirectory.exists()) {
			ArtisanDebug.d("home directory did not exist. Making DIRS");
			homeDirectory.mkdirs();
		}
		return path + File.separator + "profile.json";
	}
}
