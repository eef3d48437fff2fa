package com.dorvilor.database;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.CampaignInfo;
import com.dorvilor.optional.Optional;
import com.dorvilor.trackevent.Session;

import java.util.List;
import java.util.Set;

/**
 * Defines backing datastore operations required from providers.
 */
public interface EventStore {
	/**
	 * EventRecorder calls this before each insert once its own count passes 1024.
	 */
	boolean trimIfFull();

	/**
	 * Seeds EventRecorder's count when it is built and when it refreshes.
	 */
	int getEventCount();

	List<AnalyticsEvent> getPendingEvents();

	/**
	 * Looks up the row id of a session, wrapped in Optional.
	 */
	Optional<Integer> loadSessionRowId(String sessionId);

	void removeEvents(List<AnalyticsEvent> events);

	/**
	 * Stores a single event.
	 * 
	 * @param event
	 *            the event to store
	 */
	void insertEvent(AnalyticsEvent event);

	/**
	 * Starts a new session row and returns its id.
	 * 
	 * @param session
	 *            the session values
	 * @return the pk of the session
	 */
	Long insertSession(Session session);

	/**
	 * Stores the {@link com.dorvilor.analytics.AnalyticsVariable} values of a
	 * session.
	 * 
	 * @param vars
	 *            variables with this session
	 * @param sessionId
	 *            the session id to attach these to
	 */
	void storeVariables(Set<AnalyticsVariable> vars, String sessionId);

	/**
	 * Get all the {@link com.dorvilor.analytics.CampaignInfo}
	 * 
	 * @return list of the CampaignInfo objects
	 */
	List<CampaignInfo> loadCampaigns();

	/**
	 * Replaces the stored {@link com.dorvilor.analytics.CampaignInfo} objects with the given ones.
	 */
	void replaceCampaigns(List<CampaignInfo> campaigns);

	/**
	 * Adds or updates a {@link com.dorvilor.analytics.CampaignInfo} object.
	 */
	void saveCampaign(CampaignInfo campaignInfo);
}
