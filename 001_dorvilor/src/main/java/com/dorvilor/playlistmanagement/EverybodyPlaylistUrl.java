/*
 * Holds the url read from a JSON object, ignoring any other fields.
 */
package com.dorvilor.playlistmanagement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EverybodyPlaylistUrl {
	
	@JsonProperty("url")
	private String url;
	
	public final String getUrl() {
		return this.url;
	}
}
