package com.dorvilor.analytics;

import android.util.Log;

import com.dorvilor.json.JsonConfig;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.UserProfileClearedEvent;
import com.dorvilor.otto.event.UserProfileUpdatedEvent;
import com.dorvilor.otto.event.UserProfileVariableClearedEvent;
import com.dorvilor.persistence.PlaylistStorage;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Profile variables keyed by name. The whole map is written to profile.json under the library path
 * after every change, and all map writes happen inside lock.
 */
public final class UserProfile {
	private HashMap<String, AnalyticsVariable> profileVariables = new HashMap<String, AnalyticsVariable>();
	private Object lock = new Object();
	private PlaylistStorage fileManager;
	/**
	 * Time of the last UserProfileUpdatedEvent post. It limits those posts to one per 5 seconds.
	 */
	@SuppressWarnings("unused")
	private long lastSaveTime;
    
    public UserProfile(IArtisanService service) {
        // grab the file manager, we will need it for saving the profile data to the disk.
        this.fileManager = service.getFileManager();
        // Starting 10 seconds in the past puts the first change outside the 5-second window, so
        // its update event is posted at once.
        this.lastSaveTime = System.currentTimeMillis() - 10000;
        
        // attempt to load a cached profile
        HashMap<String, AnalyticsVariable> cachedVariables = null;
        try
        {
            String path = getProfilePath();
            // Any read or parse failure leaves cachedVariables null, and the code below then
            // builds a fresh default profile. A missing file is the expected first-run case.
            cachedVariables = JsonConfig.getMapper().readValue(
                    new File(path),
                    new TypeReference<HashMap<String, AnalyticsVariable>>(){ });
        }
        catch (JsonGenerationException ex)
        {
            ArtisanDebug.d("failed to load user profile data", ex);
        }
        catch (JsonMappingException ex)
        {
            ArtisanDebug.d("failed to load user profile data", ex);
        }
        catch (FileNotFoundException ex)
        {
            ArtisanDebug.d("No user profile has been saved to disk yet.");
        }
        catch (IOException ex)
        {
            ArtisanDebug.d("failed to load user profile data", ex);
        }
        
        // if the profile data was not loaded from the cache, create a new profile data
        // object.
        if(cachedVariables == null || cachedVariables.size() == 0){
        	// The map must be empty before the defaults go in, since registerVariable only inserts
        	// names it does not find. Each default is new, so each one writes profile.json: 27
        	// writes on first run.
        	this.profileVariables = new HashMap<String, AnalyticsVariable>();
            
			// save the placeholder profile data object.
			registerVariable("sharedUserId", null, VariableType.STRING, VariableSource.ARTISAN);
			// Types fixed here decide what setVariable accepts later. age takes only FLOAT,
			// firstSeen and signUpDate only DATETIME, the rest only STRING.
			registerVariable("age", null, VariableType.FLOAT, VariableSource.ARTISAN);
			registerVariable("address", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("gender", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("prefix", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("firstName", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("middleName", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("lastName", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("suffix", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("email", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("phoneNumber", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("company", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("firstSeen", null, VariableType.DATETIME, VariableSource.ARTISAN);
			registerVariable("signUpDate", null, VariableType.DATETIME, VariableSource.ARTISAN);
			registerVariable("twitterName", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("facebook", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("optedOutOfPush", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("optedOutOfText", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("optedOutOfEmail", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("streetAddress", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("streetAddress2", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("city", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("stateProvince", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("country", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("postalCode", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("referralSource", null, VariableType.STRING, VariableSource.ARTISAN);
			registerVariable("avatarUrl", null, VariableType.STRING, VariableSource.ARTISAN);

        }else{
        	// store the profile variables for later use.
        	this.profileVariables = cachedVariables;
        }
    }
    
    
    /**
     * Registers a custom user profile variable. Registered user profile variables
     * are extended attributes of the user profile that you can set to any value.
     * 
     * @param name
     *            The name of the user profile variable.
     * @param value
     *            The string value assigned to the user profile variable name.
     * @param type
     *            The VariableType of the user profile variable.
     * @param source
     *            The VariableSource of the variable's value.
     */
    public void registerVariable(String name, String value, VariableType type,
        VariableSource source) {
    	// Registering an existing name never changes its type or source. A non-null value goes
    	// through setVariable, which rejects a type mismatch. A null value is ignored, so
    	// registering never clears a value. A new variable is saved but posts no update event.
    	if (name == null || name.length() == 0) {
    		Log.e("", "Attempted to register a personalization profile variable with name of null or empty string.");
    		return;
    	}
    	
    	// check to see if the variable is already registered.
    	AnalyticsVariable existingVariable = profileVariables.get(name);
    	if (existingVariable == null) {
    		// the variable could not be found.
    		// create a new variable and add it to the hash.
    		AnalyticsVariable var = new AnalyticsVariable(name, value, VariableScope.EVENT, type, source);
    		
    		synchronized (lock) {
        		profileVariables.put(name, var);
        		saveProfile();
			}
    	} else {
    		// the veriable has already been registered.
    		// we are going to just set its value.
    		if (value != null) {
    			setVariable(name, value, type, source);    			
			}
    	}
    }
    
    /**
     * Sets the custom variable profile attribute with the supplied name.
     * 
     * @param name
     *            The name of the user profile variable to set.
     * @param value
     *            The string value for the user profile variable. null is an
     *            acceptable value.
     * @param type
     *            The VariableType of the user profile variable.
     * @param source
     *            The VariableSource of the variable's value.
     */
    public void setVariable(String name, String value, VariableType type,
            VariableSource source) {
    	// The name must already be registered with exactly this type; otherwise the call logs and
    	// returns without changing anything.
    	if (name == null || name.length() <= 0) {
    		Log.e("", "Attempted to set a user profile variable with name of nil or empty string");
    		return;
    	}
    	
    	// check to see if the variable is already registered.
    	AnalyticsVariable existingVariable = profileVariables.get(name);
    	if (existingVariable == null) {
    		// the variable has not been registered.
    		Log.e("", "User profile variable was not registered: " + name);
    		return;
    	} else {
    		if (existingVariable.getType() != type) {
    			// the types do not match; cannot set this as a value
        		Log.e("", "Cannot set user profile variable " + name + " of type " + existingVariable.getType() + " to value of type " + type);
        		return;
			}
    		
    		// Two nulls or two equal strings count as no change, and then nothing is saved or
    		// posted. null to "x", "x" to null and "x" to "y" all count as changes.
    		boolean hasChanged = false;
    		String existingValue = existingVariable.getValue();
    		String updateValue = value;
    		if (existingValue == null && updateValue == null) {
    			hasChanged = false;
			}
    		else if (existingValue == null && updateValue != null) {
    			hasChanged = true;
			}
    		else if (existingValue != null && updateValue == null) {
    			hasChanged = true;
			}
    		else if (existingValue.equals(updateValue) == false) {
    			hasChanged = true;
			}

    		if (hasChanged == false) {
    			return;
    		}
    		
    		// Stores a new object with EVENT scope and the given source instead of mutating the
    		// stored one. Objects already handed out by getVariables therefore keep their old
    		// values.
    		AnalyticsVariable updatedVariable = new AnalyticsVariable(name, value, VariableScope.EVENT, type, source);
    		
    		synchronized (lock) {
        		profileVariables.put(name, updatedVariable);
        		saveProfile();
			}
    		
    		// post a cleared notification if the new value is null.
    		if (value == null) {
    			// Setting a value to null sends the same cleared notice that clearVariable sends.
    			EventBus.post(new UserProfileVariableClearedEvent(name));
            }
    		
    		// post an update profile notification if allowed.
    		long timeDiff = System.currentTimeMillis() - this.lastSaveTime;
    		if (timeDiff > 5000) { // 5 second block threshold
    			//Post Analytics Event
    			EventBus.post(new UserProfileUpdatedEvent());
                this.lastSaveTime = System.currentTimeMillis();
    		}
    	}
    }
    
    /**
     * A collection of all of the variables and values are returned as
     * AnalyticsVariable objects.
     * 
     * @return The list of user profile variables.
     */
    public Collection<AnalyticsVariable> getVariables() {
        // copy the current variables into a new collection and return it.
        Collection<AnalyticsVariable> copy = null;
        // Copied under lock so callers can iterate while other threads update the map.
        synchronized (lock) {
            Collection<AnalyticsVariable> currentVariables = profileVariables.values();
            copy = new ArrayList<AnalyticsVariable>();
            copy.addAll(currentVariables);
        }
        return copy;
    }
    
    /**
     * Clears the custom variable profile attribute with the supplied name.
     * 
     * @param name
     *            The name of the user profile variable to clear.
     */
    public void clearVariable(String name, boolean postBackToServer) {
    	// Unknown names are ignored. Only the value becomes null; scope, type, source and tag flag
    	// are kept. There is no equality check, so clearing a null value still saves and may post.
    	AnalyticsVariable existingVariable = profileVariables.get(name);
    	
    	if (existingVariable != null) {
    		AnalyticsVariable nullifiedVariable = new AnalyticsVariable(name, null, existingVariable.getScope(), existingVariable.getType(), existingVariable.getSource(), existingVariable.isTag());
    		
    		synchronized (lock) {
    	    	profileVariables.put(name, nullifiedVariable);
    	    	saveProfile();
			}
    		
    		// With postBackToServer false nothing is posted. clearAll relies on this and posts a
    		// single UserProfileClearedEvent instead.
    		if (postBackToServer) {
    			EventBus.post(new UserProfileVariableClearedEvent(name));
    			
    			// post an update profile notification if allowed.
	    		long timeDiff = System.currentTimeMillis() - this.lastSaveTime;
	    		if (timeDiff > 5000) { // 5 second block threshold
	    			//Post Analytics Event
	    			EventBus.post(new UserProfileUpdatedEvent());
	                this.lastSaveTime = System.currentTimeMillis();
	    		}
    		}
		}
    }
    
    /**
     * Clears all custom variable profile attributes.
     */
    public void clearAll() {
    	// Iterates a snapshot of the names. Names stay registered with null values and nothing is
    	// removed. Each clear writes the file once.
    	for (String name : copyVariables().keySet()) {
    		clearVariable(name, false);
		}
    	
		EventBus.post(new UserProfileClearedEvent());
    }
    
    /**
     * Makes a shallow copy of the current values in the profile variables.
     * @return A shallow copy of the current profile variables.
     */
    private HashMap<String, AnalyticsVariable> copyVariables()
    {
        HashMap<String, AnalyticsVariable> copy = null;
        
        // copy the variables
        synchronized (lock) {
            // The copy is shallow: the map is new, but the variable objects are shared.
            copy = (HashMap<String, AnalyticsVariable>)profileVariables.clone();
        }
        
        return copy;
    }
    
    /**
     * Serializes the profile data to a disk location.
     */
    private void saveProfile()
    {
        // Writes the whole map on each call, and every call shown here is made while holding lock.
        // Failures are only logged, and the in-memory change stays.
        try
        {        
            String path = getProfilePath();
            JsonConfig.getMapper().writeValue(new File(path), profileVariables);
        }
        catch (JsonGenerationException e)
        {
            ArtisanDebug.d("failed to save user profile data", e);
        }
        catch (JsonMappingException e)
        {
            ArtisanDebug.d("failed to save user profile data", e);
        }
        catch (IOException e)
        {
            ArtisanDebug.d("failed to save user profile data", e);
        }
    }
    
    /**
     * Generates the path for the profile data.
     * @return The path to the profile data file.
     */
    private String getProfilePath() {
    	// Generate the path to the home directory
    	String path = this.fileManager.getLibraryPath();
    	
    	// Creates the directory if it is missing. The mkdirs result is not checked, so a failure
    	// only shows up when the file is read or written.
    	File fileCheck = new File(path);
    	if(fileCheck.exists() == false)
    	{
    		ArtisanDebug.d("home directory did not exist. Making DIRS");
    		fileCheck.mkdirs();
    	}
        
    	// return the full path to the profile file;
        return path + File.separator + "profile.json";
    }
}
