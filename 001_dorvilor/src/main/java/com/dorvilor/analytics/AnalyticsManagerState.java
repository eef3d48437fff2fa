/*
 * Three tracking states; only NOT_TRACKING makes the manager refuse to store events.
 */
package com.dorvilor.analytics;

public enum AnalyticsManagerState {
	AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING,
	AR_ANALYTICS_MANAGER_STATE_FOREGROUND,
	AR_ANALYTICS_MANAGER_STATE_BACKGROUND
}
