package com.dorvilor.analytics;

/**
 * Enumeration of the possible result statuses.
 */
public enum ResultStatus {
	/**
     * The attempted action succeeded.
     */
	Success,

	/**
     * The attempted action failed.
     */
	Failed,

	/**
     * The attempted action was cancelled.
     */
	Cancelled,

	/**
     * The  status of the attempted action is Unkown
     */
	Unkown
}
