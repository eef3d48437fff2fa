/*
 * Holds the power hook data read from JSON: named code blocks from "code_blocks" and named single
 * values from "single_values". Both maps start empty, so a field absent from the JSON leaves an
 * empty map rather than null.
 */
package com.dorvilor.playlist.model;

import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookVariable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PowerHooks {
	
	@JsonProperty("code_blocks")
	private Map<String, PowerHookBlock> powerBlocks = new HashMap<String, PowerHookBlock>();
	
	@JsonProperty("single_values")
	private Map<String, PowerHookVariable> singleValues = new HashMap<String, PowerHookVariable>();
	
	/**
	 * Returns the field itself, so changes made through the returned map change this object.
	 */
	public final Map<String, PowerHookBlock> getPowerBlocks(){
		return this.powerBlocks;
	}
	
	public final Map<String, PowerHookVariable> getSingleValues(){
		return this.singleValues;
	}
}
