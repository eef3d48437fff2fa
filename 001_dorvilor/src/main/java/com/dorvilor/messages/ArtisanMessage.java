/*
 * Plain Jackson bean for the socket envelope. The no-argument constructor and the setters let the
 * mapper fill it. The command-only constructor serves outbound messages, whose device id and data
 * are set afterwards.
 */
package com.dorvilor.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The envelope of every socket message, both ways: {"command": ..., "deviceId": ..., "data": {...}}.
 * Inbound messages are read with a plain ObjectMapper, so keys it does not know are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanMessage {

	private String command;
	private String deviceId;
	/**
	 * Free-form payload whose shape depends on the command; null until set.
	 */
	private Map<String, Object> data;

	/**
	 * For Jackson.
	 */
	public ArtisanMessage() {
	}

	public ArtisanMessage(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
