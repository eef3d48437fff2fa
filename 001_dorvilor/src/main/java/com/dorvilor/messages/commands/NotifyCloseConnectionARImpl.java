/*
 * Marks the service state as no longer editing a screen. It then shows the connection notification
 * with the invisible presence icon and "Click to Logout" text. The message content is ignored.
 */
package com.dorvilor.messages.commands;

import com.dorvilor.gesture.ConnectionNotifier;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;

public class NotifyCloseConnectionARImpl extends BaseExecutor {
    
    @Override
    public void execute(ArtisanMessage message) {
        getService().getState().setEditingScreen(false);
        ConnectionNotifier notifier = new ConnectionNotifier(getService().getContext());
        notifier.showNotification(android.R.drawable.presence_invisible, "Click to Logout");
        
    }
}
