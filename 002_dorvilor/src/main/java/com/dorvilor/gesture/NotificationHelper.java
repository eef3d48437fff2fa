package com.dorvilor.gesture;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;

public final class NotificationHelper {
  /**
   * Static, so each new helper replaces the manager that getNotificationManager returns.
   */
  private static NotificationManager notificationManager;
  private Context context;

  public NotificationHelper(Context context) {
    this.context = context;
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Shows an ongoing notification with the Artisan connection status. Tapping it logs out.
   */
  public final void showConnectionStatus(int icon, String text) {
    ArtisanDebug.d("Artisan going to show Artisan Notification");
    //create intent to run when they click notification
    Intent intent = new Intent(context, ArtisanService.class);
    // Tapping the status sends this action to ArtisanService.
    intent.setAction("com.dorvilor.ACTION_LOGOUT");
    String contentTitle = "Artisan Connection Status";
    DeviceInfo deviceInfo = new DeviceInfo(context);
    String contentDescription = deviceInfo.getAppLabel().toString();
    PendingIntent pendingIntent =
            PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    Notification notification =
            buildNotification(contentTitle, contentDescription, text, icon, pendingIntent, null, true);
    // FLAG_NO_CLEAR keeps the status from being cleared by the user; it stays until it is replaced
    // or cancelled by id.
    notification.flags |= Notification.FLAG_NO_CLEAR;
    // A fixed id, so each call replaces the previous status notification instead of adding
    // another.
    notificationManager.notify(2784726, notification);
  }

  /**
   * Sets up artisanPushMessage and displays it as a notification.
   *
   * @param artisanPushMessage Says what to do with the notification when the user clicks it
   */
  public final void showPush(ArtisanPushMessage artisanPushMessage) {
    String extra = artisanPushMessage.getRawMessage();
    //create intent to run when user clicks the notification
    Intent intent = new Intent(context, ArtisanService.class);
    // Launching wins when it is asked for or when there is no payload; a powerhook runs only when
    // the payload does not ask to launch.
    if (artisanPushMessage.isLaunchActivity()
            || null == artisanPushMessage.getPayload()
            || artisanPushMessage.getPayload().shouldLaunch()) {
      intent.setAction("com.dorvilor.ACTION_LAUNCH_ACTIVITY"); //open application
    } else if (artisanPushMessage.hasPowerhook()) {
      intent.setAction("com.dorvilor.ACTION_EXECUTE_POWERHOOK"); //execute powerhook
    } else {
      // With no action set, the intent still goes to ArtisanService carrying the message extra.
      ArtisanDebug.w("Unknown action for ArtisanPushMessage: " + extra);
    }
    intent.putExtra("com.dorvilor.EXTRA_MESSAGE", extra);
    // The message's notification id is the request code, so each shown push keeps its own intents.
    PendingIntent pendingIntent = PendingIntent.getService(context,
            artisanPushMessage.getNotificationId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    //create intent to run when the notification is cleared / dismissed
    Intent dismissIntent = new Intent(context, ArtisanService.class);
    dismissIntent.setAction("com.dorvilor.ACTION_PUSH_CLEARED");
    dismissIntent.putExtra("com.dorvilor.EXTRA_MESSAGE", extra);
    PendingIntent deleteIntent = PendingIntent.getService(context,
            artisanPushMessage.getNotificationId(), dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    int icon = context.getApplicationInfo().icon;
    // An app with no icon resource gets this fallback id, so setSmallIcon is never given 0.
    if (icon == 0) {
      icon = android.R.drawable.presence_online;
    }
    boolean dismissible = artisanPushMessage.isAutoCancel();
    Notification n = buildNotification(artisanPushMessage.getTicker(),
                                       artisanPushMessage.getTitle(),
                                       artisanPushMessage.getText(),
                                       icon,
                                       pendingIntent,
                                       deleteIntent,
                                       dismissible);
    ArtisanDebug.d("ArtisanPush - ", "Posting push notification now");
    // The id comes from the message, so pushes with the same id replace each other.
    notificationManager.notify(artisanPushMessage.getNotificationId(), n);
  }

  /**
   * Generates an Artisan Notification from the given data
   *
   * @param ticker             the text to display to the taskbar when the notification is presented
   * @param contentTitle       the title of the notification
   * @param contentText        the text of the notification
   * @param iconResId          the resource id of the icon to use
   * @param contentIntent      the pending intent to fire when the user taps the message
   * @param deleteIntent       the pending intent to fire when the notification is dismissed/deleted
   * @param autoCancel         a boolean indicating whether the notification is cancelled when tapped
   * @return a notification object ready to be presented
   */
  private Notification buildNotification(String ticker,
                                         String contentTitle,
                                         String contentText,
                                         int iconResId,
                                         PendingIntent contentIntent,
                                         PendingIntent deleteIntent,
                                         boolean autoCancel) {
    NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context.getApplicationContext())
                    .setTicker(ticker)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(iconResId)
                    .setContentIntent(contentIntent);
    if (null != deleteIntent) {
      builder.setDeleteIntent(deleteIntent);
    }
    Notification notification = builder.getNotification();
    // Flags are set on the built notification, adding to whatever the builder set.
    if (autoCancel) {
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }
    // Lights are used for every notification, status and push alike.
    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    notification.defaults |= Notification.DEFAULT_LIGHTS;
    return notification;
  }

  public static NotificationManager getNotificationManager(){
    return notificationManager;
  }
}
