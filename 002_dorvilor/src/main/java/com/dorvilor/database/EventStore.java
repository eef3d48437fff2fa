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
	 * Looks up a count by event name, wrapped in Optional.
	 */
	Optional<Integer> loadEventCount(String eventName);

	void saveEvents(List<AnalyticsEvent> paramList);

	/**
	 * Stores a single event.
	 * 
	 * @param event
	 *            the event to store
	 */
	void insertEvent(AnalyticsEvent event);

	/**
	 * Returns the id of the session.
	 * 
	 * @param session
	 *            the session values
	 * @return the pk of the session
	 */
	Long getSessionId(Session session);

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
	List<CampaignInfo> getUploadQueue();

	/**
	 * Removes the given {@link com.dorvilor.analytics.CampaignInfo} objects.
	 */
	void removeUploaded(List<CampaignInfo> uploadedQueue);

	/**
	 * Adds a {@link com.dorvilor.analytics.CampaignInfo} object.
	 */
	void enqueueUpload(CampaignInfo paramCampaignInfo);
}
