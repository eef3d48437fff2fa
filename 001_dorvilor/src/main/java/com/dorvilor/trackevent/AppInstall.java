/*
 * Holds a single serverId string behind a getter and setter.
 */
package com.dorvilor.trackevent;

public class AppInstall {
	private String serverId;
	
	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	
}
