/*
 * Role read from JSON by Jackson, mapping _id and type and ignoring unknown fields; ArtisanState
 * checks the type.
 */
package com.dorvilor.manager;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRole {
	

	@JsonProperty("_id")
	private String id;

	@JsonProperty("type")
	private String type;
	
	public final String getType() {
		return type;
	}
	
}
