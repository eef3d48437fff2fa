/*
 * Reacts to push notification events posted on an Otto bus through its @Subscribe methods.
 * Launch-activity and execute-power-hook events both start the app's launcher activity. The
 * power-hook event then finds a registered block by the id in the message payload and runs it with
 * the payload's parameters, logging an error when no block has that id. Cleared events are only
 * logged.
 */
package com.dorvilor.push;

import android.content.Context;
import android.content.Intent;

import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.utils.ArtisanDebug;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public final class PushEventHandler {
    @Subscribe
    public final void handleLaunchActivityAction(ArtisanPushLaunchActivityEvent event) {
        ArtisanDebug.d("ArtisanPush - ", "Received launch activity intent");
        // A null message leaves the event ignored, so nothing is launched.
        if (event.getMessage() != null) {
            launchApp(event.getService().getContext());
        }
    }

    @Subscribe
    public final void handleExecutePowerHookAction(ArtisanPushExecutePowerHookEvent event) {
        ArtisanDebug.d("ArtisanPush - ", "Received push execute powerhook action");
        ArtisanPushMessage message = event.getMessage();
        if (message != null) {
            launchApp(event.getService().getContext());

            ArtisanDebug.d("ArtisanPush - ", "Push Message Block Id: " + message.getPayload().getPowerHookAction().getPowerHookBlockId());
            String powerHookBlockId = message.getPayload().getPowerHookAction().getPowerHookBlockId();
            Map<String, Object> parameters = message.getPayload().getPowerHookAction().getPowerHookBlockParameters();
            // Only a registered id reaches getBlock. execute receives the payload parameters, a
            // new empty map and the service context.
            if (PowerHookManager.getAllBlocks().containsKey(powerHookBlockId)) {
                PowerHookManager.getBlock(powerHookBlockId).getBlock().execute(parameters, new HashMap<>(), event.getService().getContext());
            } else {
                ArtisanDebug.e("ArtisanPush - ", "Error - Couldn't find block w/ blockId: " + powerHookBlockId);
            }
        }
    }

    @Subscribe
    public final void handlePushClearedAction(ArtisanPushClearedEvent event) {
        ArtisanDebug.d("ArtisanPush - ", "Received push cleared action");
    }

    /**
     * Starts the launch intent declared for this app's own package, using the context of the push
     * service.
     */
    private static void launchApp(final Context appContext) {
        String packageName = appContext.getPackageName();
        Intent launchActivity = appContext.getPackageManager().getLaunchIntentForPackage
                (packageName);
        appContext.startActivity(launchActivity);
    }
}
