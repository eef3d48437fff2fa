/*
 * Holds the schedule and experiment identity shared by powerhook variables and blocks, and decides
 * from them whether the experiment is running now. isRunning compares the current UTC time from
 * ArtisanExperimentManager with the start and end dates. The subclasses use that answer to choose
 * between their experimental and non-experimental values. Jackson maps the class through the
 * "PlaylistFilter" filter and ignores unknown properties.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Class that decides what value a powerhook should return. Also used to set
 * Schedule for experiments.
 * 
 */

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonFilter("PlaylistFilter")
public class PowerHook {

	@JsonProperty("start_date")
    Date start;
	
    @JsonProperty("end_date")
    Date end;
    
    @JsonProperty("variation_id")
    String variationId = new String();
    
    @JsonProperty("experiment_name")
    String experimentName;

    
    public PowerHook() {
    }

    @JsonIgnore
    public boolean isRunning() {
    	boolean running;

        Date now = ArtisanExperimentManager.getNowUTC();

        // A missing start or end date means there is no schedule, so the hook counts as not
        // running.
        if (end == null || start == null) {
    		return(false);
    	}

    	// Both bounds are exclusive. A current time exactly equal to start or end gives false.
    	running = now.after(start) && now.before(end);

    	return(running);
    }
    
    public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getVariationId() {
		return variationId;
	}

	public void setVariationId(String variationId) {
		this.variationId = variationId;
	}

	public String getExperimentName() {
		return experimentName;
	}

	public void setExperimentName(String experimentName) {
		this.experimentName = experimentName;
	}
	
    /**
     * Copies the schedule, experiment name and variation id by reference and leaves the subclass
     * values alone. PowerHookManager._setDataForBlock sets the block's maps itself before calling
     * this.
     */
    public void copyFields(PowerHook otherPowerHook) {
        this.start = otherPowerHook.start;
        this.end = otherPowerHook.end;
        this.experimentName = otherPowerHook.experimentName;
        this.variationId = otherPowerHook.variationId;
    }
    
}
