package com.dorvilor.trackevent;

import android.content.Context;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.utils.DateFormatter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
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
	 * Number of sessions started on this install, counting this one (set by the DAO).
	 */
	private int sessionCount;

	/**
	 * Creation time (epoch milliseconds) of the previous session; 0 when there was none.
	 */
	private long lastSessionDate;
	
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

	// The session row id under the names the DAO and dispatcher use.
	public int getRowId() {
		return sessionDBKey;
	}

	public void setRowId(int rowId) {
		this.sessionDBKey = rowId;
	}

	public void setDatabaseId(Integer databaseId) {
		this.sessionDBKey = databaseId;
	}

	public int getId() {
		return sessionDBKey;
	}

	public String getIdentifier() {
		return sessionId;
	}

	public long getStartTime() {
		return createdDate;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	/**
	 * The count as text, the value of the "userSessionCount" analytics variable.
	 */
	public String getUserSessionCount() {
		return String.valueOf(sessionCount);
	}

	/**
	 * The date as text (UTC, DATETIME variable format), the value of the "lastSessionDate"
	 * analytics variable.
	 */
	public String getLastSessionDate() {
		return DateFormatter.formatDate(new Date(lastSessionDate));
	}

	public void setLastSessionDate(long lastSessionDate) {
		this.lastSessionDate = lastSessionDate;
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
