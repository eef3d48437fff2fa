/*
 * Keeps the session variables for push campaigns that are still within their time-to-live. On each
 * app foreground it reloads stored campaigns, keeps the active ones and queues them to be written
 * back as one list. Each push event records that message's campaign with the current time and
 * queues it to be saved. The map and variable set are shared between the bus handlers and
 * getSessionVariables, and storage writes run on the service executor.
 */
package com.dorvilor.analytics;

import com.dorvilor.database.EventStore;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanAppForegroundEvent;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.otto.event.ArtisanPushReceivedEvent;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.IArtisanService;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PushCampaignTracker implements SessionVariableProvider {
    private final IArtisanService service;
    private final EventStore campaignManager;
    /**
     * Keyed by campaign id, so a later push for the same campaign replaces the earlier entry.
     */
    private Map<String, CampaignInfo> campaignsByKey = new HashMap<String, CampaignInfo>();
    private Set<AnalyticsVariable> activeVariables = new HashSet<AnalyticsVariable>();

	public PushCampaignTracker(EventStore campaignManager, IArtisanService service) {
		this.campaignManager = campaignManager;
        this.service = service;

        //Register event bus
		EventBus.register(this);
	}

	/**
	 * On each foreground, rebuilds the map and variables from stored campaigns, keeping only the
	 * active ones. The active list is then passed to replaceCampaigns on the service executor.
	 */
	@Subscribe
	public void onAppForegroundEvent(ArtisanAppForegroundEvent event) {
        // Starts from an empty map so campaigns that loadCampaigns does not return, or that are no
        // longer active, are dropped.
        this.campaignsByKey = new HashMap<String, CampaignInfo>();

        List<CampaignInfo> campaignInfos = this.campaignManager.loadCampaigns();
        List<CampaignInfo> activeCampaigns = new ArrayList<CampaignInfo>();
        Set<AnalyticsVariable> activeVariables = new HashSet<AnalyticsVariable>();
        for (CampaignInfo campaignInfo : campaignInfos) {
            if(campaignInfo.isActive()) {
                activeCampaigns.add(campaignInfo);
                activeVariables.addAll(campaignInfo.toVariables());
                this.campaignsByKey.put(campaignInfo.getCampaignId(), campaignInfo);
            }
        }

        // The set is swapped whole rather than cleared, so a caller still holding the previous set
        // keeps its old contents.
        this.activeVariables = activeVariables;
        this.service.getExecutorService().submit(new SubmitCampaignsTask(activeCampaigns));
	}

    @Subscribe
    public void onPushReceived(ArtisanPushReceivedEvent event){
        handlePush(event.getMessage());
    }

    @Subscribe
    public void onPushExecutePowerHookAction(ArtisanPushExecutePowerHookEvent event) {
        handlePush(event.getMessage());
    }

    @Subscribe
    public void onPushLaunchActivityAction(ArtisanPushLaunchActivityEvent event) {
        handlePush(event.getMessage());
    }

    @Subscribe
    public void onPushClearedAction(ArtisanPushClearedEvent event) {
        handlePush(event.getMessage());
    }

    private void handlePush(ArtisanPushMessage message){
        String campaignId = message.getCampaignId();
        // The timestamp is the moment of handling, so each push event restarts the ttl window for
        // its campaign.
        CampaignInfo campaignInfo = new CampaignInfo(campaignId, message.getVariationId(), Calendar.getInstance(), message.getTtl());

        // Variables are added only for a campaign id not yet in the map; for a known id the map
        // entry is replaced but the set stays as it is.
        boolean isNewVariables = !this.campaignsByKey.keySet().contains(campaignId);
        if (isNewVariables) {
            this.activeVariables.addAll(campaignInfo.toVariables());
        }

        this.campaignsByKey.put(campaignId, campaignInfo);
        this.service.getExecutorService().submit(new SubmitCampaignTask(campaignInfo));
    }

	/**
	 * Saves one campaign away from the bus handler's thread, on the service executor.
	 */
	public final class SubmitCampaignTask implements Runnable {
		private final CampaignInfo campaign;

		public SubmitCampaignTask(CampaignInfo campaign) {
			this.campaign = campaign;
		}
		
		public void run() {
			campaignManager.saveCampaign(campaign);
		}
	}

	/**
	 * Hands the full active list to replaceCampaigns in one call.
	 */
	public final class SubmitCampaignsTask implements Runnable {
		private final List<CampaignInfo> campaigns;
		
		public SubmitCampaignsTask(List<CampaignInfo> campaigns) {
			this.campaigns = campaigns;
		}
		
		public void run() {
			campaignManager.replaceCampaigns(campaigns);
		}
	}

    @Override
    public Set<AnalyticsVariable> getSessionVariables() {
        // Returns the live set that handlePush adds to, not a copy.
        return activeVariables;
    }
}
