package com.dorvilor.analytics;

/**
 * Represents possible user actions for a push notification.
 */
public enum PushAction {
	/** 
	 * The user opened the push notification. 
	 */
	OPENED,
	
	/** 
	 * The user cleared the push notification from their notification center. 
	 */
	CLEARED,

    /** 
     * The user received a push and a notification was displayed in the tray 
     */
    RECEIVED,

	/**
	 * The user received a push and a power hook action was executed.
	 */
	INAPP_POWER_HOOK,

	/**
	 * The user received a push and innapp with no action
	 */
	INAPP_NO_ACTION
}
