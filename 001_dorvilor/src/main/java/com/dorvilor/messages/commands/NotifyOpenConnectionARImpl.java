/*
 * Shows the connection notification with the online presence icon and "Click to Logout" text. It
 * does not read the message or change any state.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.gesture.ConnectionNotifier;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;

public class NotifyOpenConnectionARImpl extends BaseExecutor {
    
    @Override
    public void execute(ArtisanMessage message) {
        ConnectionNotifier notifier = new ConnectionNotifier(getService().getContext());
        notifier.showNotification(android.R.drawable.presence_online, "Click to Logout");
    }
}
