/*
 * Stores a code block's three data maps and picks one of them from the inherited schedule. While
 * the experiment runs it picks the experimental map. Otherwise it picks the published map, or the
 * default map when published is null. getCurrentData, which PowerHookManager calls before running
 * the block's callback, also posts an experiment started or stopped event on EventBus with the
 * variation id. getDataForArtisanTools makes the same choice without events and is what Jackson
 * writes as "current_data". The ArtisanBlock callback is never serialized.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanExperimentStarted;
import com.dorvilor.otto.event.ArtisanExperimentStopped;
import com.dorvilor.utils.ObjectUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Model class for a Powerhook Code Block.
 *
 * [defaultData]: map of the data the block was registered with.
 * [publishedValue]: map of the currently published data for this block.
 * [experimentalValue]: map of the data used while an experiment is running.
 * The data the code block returns is chosen by looking at the current state,
 * determined by the method isRunning() in PowerHook.java.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PowerHookBlock extends PowerHook {
	
	@JsonProperty("friendly_name")
	private String friendlyName;
	
	@JsonProperty("default_data")
	private Map<String, String> defaultData;
	
	@JsonProperty("value")
	private Map<String, String> publishedValue;
	
	@JsonProperty("exp_value")
	private Map<String, String> experimentalValue;
	
	@JsonIgnore
	private ArtisanBlock block;

    /**
     * Jackson uses this constructor when it reads a block from JSON. It starts every map and
     * string empty, so equals can call methods on them even when the JSON omits a property.
     */
    public PowerHookBlock() {
        super();
        friendlyName = new String();
        defaultData = new HashMap<String, String>();
    	publishedValue = new HashMap<String, String>();
    	experimentalValue = new HashMap<String, String>();
		setVariationId(new String());
    }
	
	/**
	 * The experimental value is the same map object as defaultData. publishedValue stays null,
	 * start and end are null, and variationId keeps the empty string from the PowerHook field
	 * initializer. Until server data arrives, the default map is therefore returned.
	 */
	public PowerHookBlock(String friendlyName, Map<String, String> defaultData, ArtisanBlock block) {
		this.friendlyName	= friendlyName;
		this.defaultData	= defaultData;
		
		this.experimentalValue = defaultData;
		this.block			= block;
	}
	
	/**
	 * Example: with start yesterday and end tomorrow this returns experimentalValue. Once end has
	 * passed it returns publishedValue, or defaultData if publishedValue is null.
	 */
	@JsonProperty("current_data")
	public Map<String, String> getDataForArtisanTools() {
		Map<String, String> result;
		if (this.isRunning()) {
			result = this.experimentalValue;
		}
		else if (this.publishedValue != null) {
			result = this.publishedValue;
		}
		else {
			result = this.defaultData;
		}
		
		return result;
	}
	
	@JsonIgnore
	public Map<String, String> getCurrentData() {
		Map<String, String> result;
		
		if (this.isRunning()) {
            // An event is posted on every read, even when the state has not changed since the last
            // one.
            EventBus.post(new ArtisanExperimentStarted(variationId));
			result = this.experimentalValue;
		}
		else {
            EventBus.post(new ArtisanExperimentStopped(variationId));
			if (this.publishedValue != null) {
				result = this.publishedValue;
			}
			else {
				result = this.defaultData;
			}
		}
		
		return result;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public Map<String, String> getDefaultData() {
		return defaultData;
	}

	public ArtisanBlock getBlock() {
		return block;
	}

	public Map<String, String> getPublishedValue() {
		return publishedValue;
	}

	public void setPublishedValue(Map<String, String> publishedData) {
		this.publishedValue = publishedData;
	}

	public Map<String, String> getExperimentalValue() {
		return experimentalValue;
	}

	public void setExperimentalValue(Map<String, String> experimentalData) {
		this.experimentalValue = experimentalData;
	}

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (o instanceof PowerHookBlock) {
            PowerHookBlock b = (PowerHookBlock)o;

            // The dates count as equal when all four are null. Otherwise each pair is compared with
            // Date.equals, a null date matching only a null one.
            boolean datesEqual = (this.start == null && b.getStart() == null && this.end == null && b.getEnd() == null);
            if (!datesEqual)  {
                datesEqual = ObjectUtils.areEqual(this.start, b.getStart()) && ObjectUtils.areEqual(this.end, b.getEnd());
            }

            // defaultData, friendlyName, experimentalValue and variationId are dereferenced on
            // this object, so they must be non-null here. The experiment name and the block
            // callback are not compared.
            result = (this.defaultData.equals(b.getDefaultData()) && this.friendlyName.equals(b.getFriendlyName())
                    && this.experimentalValue.equals(b.getExperimentalValue())
                    && ObjectUtils.areEqual(this.publishedValue, b.getPublishedValue())
                    && this.variationId.equals(b.getVariationId()));


            result &= datesEqual;

        }
        else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes only the name and map fields, each of which equals also compares, so equal blocks
        // get equal hashes. The schedule and variation id don't change the hash.
        int result = 53;
        result = 37 * result + (this.friendlyName == null 		? 0 : this.friendlyName.hashCode());
        result = 37 * result + (this.defaultData  == null 		? 0 : this.defaultData.hashCode());
        result = 37 * result + (this.publishedValue == null     ? 0 : this.publishedValue.hashCode());
        result = 37 * result + (this.experimentalValue == null  ? 0 : this.experimentalValue.hashCode());
        result = 37 * result + (this.defaultData == null 		? 0 : this.defaultData.hashCode());

        return result;
    }
}
