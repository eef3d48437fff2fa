package com.dorvilor.gesture;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;

public final class ConnectionNotifier {

	private Context context;
	/**
	 * Static and replaced on every construction. getNotificationManager returns null until an
	 * instance has been created.
	 */
	static private NotificationManager notificationManager;
	
	public ConnectionNotifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Every call posts under the same id, so a new status replaces the old one.
	 * FLAG_CANCEL_CURRENT also replaces any earlier pending intent.
	 */
	public final void showNotification(int iconId,String text) {
		ArtisanDebug.d("Artisan going to show Artisan Notification");
		Intent intent = new Intent(context, ArtisanService.class);
		// Tapping the notification delivers this extra to ArtisanService.
		intent.putExtra("NOTIFICATION_CLICKED", "LOGOUT");
		
		DeviceInfo deviceInfo = new DeviceInfo(context);

        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(iconId, "Artisan Connection Status",
                System.currentTimeMillis());

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(context.getApplicationContext(), deviceInfo.getAppName() , text, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        // Set FLAG_NO_CLEAR so that this notification can not be cleared by the user
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Together with FLAG_AUTO_CANCEL, the notification disappears when tapped but survives
        // clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        
        // Send the notification.
        notificationManager.notify(2784726, notification);

	}

	public static NotificationManager getNotificationManager() {
		return notificationManager;
	}
}
