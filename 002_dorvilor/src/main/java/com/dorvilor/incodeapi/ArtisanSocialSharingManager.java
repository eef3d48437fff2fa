/*
 * Records a share on a social service as a "Social Sharing" event through
 * ArtisanTrackingManager.trackEvent, with the service type as the category. The short overload
 * passes no properties, and the long one copies them and adds a "detail" flag.
 */
package com.dorvilor.incodeapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks sharing on a social service (e.g. "Facebook") as a custom event of the tracking manager,
 * with the service as its category.
 */
public final class ArtisanSocialSharingManager {

	private ArtisanSocialSharingManager() {
	}

	public static void shareOnServiceType(String serviceType, boolean detail) {
		shareOnServiceType(serviceType, detail, null);
	}

	/**
	 * The properties become event variables, together with "detail" ("true" or "false").
	 */
	public static void shareOnServiceType(String serviceType, boolean detail, Map<String, String> properties) {
		Map<String, String> details = new HashMap<String, String>();
		if (properties != null) {
			details.putAll(properties);
		}
		// Put after the copy, so a caller's own "detail" key is replaced; e.g.
		// shareOnServiceType(s, true) sends {detail=true}.
		details.put("detail", String.valueOf(detail));
		ArtisanTrackingManager.trackEvent("Social Sharing", details, serviceType);
	}
}
