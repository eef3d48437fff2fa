package com.dorvilor.trackevent;

import android.content.Context;

import com.dorvilor.analytics.AnalyticsEvent;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class Session implements Serializable {

	/**
	 * Fixed so Java-serialized sessions stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = -5056561995671282268L;
	
	/**
	 * -1 until setSessionDBKey is called.
	 */
	private int sessionDBKey = -1;
	
	@JsonProperty("sessionId")
	private String sessionId;
	
	@JsonProperty("createdDate")
	private long createdDate;

	@JsonProperty("arAnalyticsEvents")
	private List<AnalyticsEvent> arAnalyticsEvents;
	
	/**
	 * No-arg constructor needed for deserialization.
	 */
	public Session(){}
	
	/**
	 * createdDate is wall-clock milliseconds at construction. arAnalyticsEvents stays null until
	 * set.
	 */
	public Session(Context context, String sessionId) {
		this.sessionId = sessionId;
		this.createdDate = System.currentTimeMillis();
	}
	
	public int getSessionDBKey() {
		return sessionDBKey;
	}

	public void setSessionDBKey(int sessionDBKey) {
		this.sessionDBKey = sessionDBKey;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}


	public List<AnalyticsEvent> getArAnalyticsEvents() {
		return arAnalyticsEvents;
	}

	public void setArAnalyticsEvents(List<AnalyticsEvent> arAnalyticsEvents) {
		this.arAnalyticsEvents = arAnalyticsEvents;
	}



	@Override
	public String toString() {
		return "Session ID: " + sessionId;
	}
	
}
