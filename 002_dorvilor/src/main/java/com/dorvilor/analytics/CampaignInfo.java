/*
 * Holds one campaign and variation identifier with the time it was recorded and a time-to-live in
 * seconds. It decides whether that window is still open and turns the two identifiers into
 * session-scoped string variables.
 */
package com.dorvilor.analytics;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class CampaignInfo {
	private String campaignId;
	private String variationId;
	private Calendar timestamp;
	private int ttl;
	
	public CampaignInfo(String campaignId, String variationId,
			Calendar timestamp, int ttl) {
		this.campaignId = campaignId;
		this.variationId = variationId;
		this.timestamp = timestamp;
		this.ttl = ttl;
	}
	
	public boolean isActive() {
		// The 1000L literal makes the product a long, so a ttl of 3,000,000 gives 3,000,000,000 ms
		// instead of overflowing int; a ttl of 3600 expires one hour after the timestamp.
		long expirationMillis = timestamp.getTimeInMillis() + (ttl * 1000L);
		Calendar now = Calendar.getInstance();
		long nowMillis = now.getTimeInMillis();
		if (expirationMillis > nowMillis) {
			return true;
		} else {
			return false;
		}
	}
	
	public List<AnalyticsVariable> toVariables(){
		AnalyticsVariable campaignIdVariable = new AnalyticsVariable("ARTISAN_CAMPAIGN_ID", campaignId,
                VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN);
        AnalyticsVariable variationIdVariable = new AnalyticsVariable("ARTISAN_CAMPAIGN_VARIATION_ID",
                variationId, VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN);
        return Arrays.asList(campaignIdVariable, variationIdVariable);
	}
		
		
	
	
	public String getCampaignId() {
		return campaignId;
	}
	public Calendar getTimestamp() {
		return timestamp;
	}
	public int getTtl() {
		return ttl;
	}
	public String getVariationId() {
		return variationId;
	}
	
	
}
