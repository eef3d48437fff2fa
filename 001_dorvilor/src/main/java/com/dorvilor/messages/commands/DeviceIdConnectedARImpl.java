/*
 * Handles this command by showing the connection notification with the online presence icon and
 * "Click to Logout" text. The message content is not read.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.gesture.ConnectionNotifier;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;

public class DeviceIdConnectedARImpl extends BaseExecutor{
    @Override
    public void execute(ArtisanMessage message) {
    	ConnectionNotifier notifier = new ConnectionNotifier(getService().getContext());
		notifier.showNotification(android.R.drawable.presence_online, "Click to Logout");
    }
}
