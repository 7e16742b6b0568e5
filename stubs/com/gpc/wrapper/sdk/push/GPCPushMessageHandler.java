// Stand-in for the wrapper SDK's push message handler (not served): it builds a notification
// from the subclass's title, icons and id, with the message as its text, and posts it.
package com.gpc.wrapper.sdk.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;

public abstract class GPCPushMessageHandler {
    private static final String CHANNEL_ID = "push";

    protected GPCPushMessageHandler(Context context) {
    }

    protected abstract String notificationTitle();

    protected abstract int notificationLargeIcon();

    protected abstract int notificationSmallIcon();

    protected abstract int notificationId();

    protected abstract boolean areNotificationsEnabledInGame();

    protected boolean generateNotification(Context context, String message, String messageId,
                                           String messageState, Class<?> forActivity) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(notificationTitle())
                .setContentText(message)
                .setSmallIcon(notificationSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationLargeIcon()))
                .setAutoCancel(true)
                .build();
        manager.notify(notificationId(), notification);
        return true;
    }
}
