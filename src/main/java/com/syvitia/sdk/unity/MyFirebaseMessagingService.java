/*
 * Handles Firebase Cloud Messaging on top of the GPC FCM service. onCreate resolves the
 * notification icon and title resource ids by name and stores them in fields. The push message
 * handler built by getGPCPushMessageHandler later reads those fields. onNewToken also passes each
 * new token to AppsFlyer. onMessageReceived sends some data keys straight to the Unity object
 * "GoogleSdk" and passes the remaining messages to the base class for display.
 */
package com.syvitia.sdk.unity;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;
import com.gpc.wrapper.sdk.push.GPCFCMMessagingService;
import com.gpc.wrapper.sdk.push.GPCPushMessageHandler;
import com.unity3d.player.UnityPlayer;

import java.util.Random;

public class MyFirebaseMessagingService extends GPCFCMMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    public static final String ACTION_TSH_NOTIFICATION = "ACTION_TSH_NOTIFICATION";

    private int notificationSmallIconResourceId;
    private int notificationLargeIconResourceId;
    private int notificationTitleResourceId;

    @Override
    public void onCreate() {
        String packageName = getBaseContext().getPackageName();
        Resources resources = getBaseContext().getResources();
        // Ids are looked up by name at runtime; getIdentifier returns 0 for a missing name, and
        // each missing id is logged below.
        notificationSmallIconResourceId = resources.getIdentifier("notification_small_icon", "drawable", packageName);
        notificationLargeIconResourceId = resources.getIdentifier("notification_large_icon", "drawable", packageName);
        // The string named igg_sdk_app_name_key holds the name of another string resource, which
        // supplies the notification title. getIdentifier returns 0 for any name it cannot find,
        // and without the key the title id stays 0.
        int notificationKey = resources.getIdentifier("igg_sdk_app_name_key", "string", packageName);
        if(notificationKey==0){
            Log.e(TAG,"app name resource id no found!");
        }else{
            String nameKey = getApplicationContext().getResources().getString(notificationKey);
            notificationTitleResourceId = resources.getIdentifier(nameKey, "string", packageName);
        }
        if (notificationLargeIconResourceId==0){
            Log.e(TAG,"notification large resource id no found!");
        }
        if (notificationSmallIconResourceId==0){
            Log.e(TAG,"notification small resource id no found!");
        }
        if (notificationTitleResourceId==0){
            Log.e(TAG,"notification title resource id no found!");
        }

    }
    @Override
    public void onNewToken(String fcmToken){
        super.onNewToken(fcmToken);
        // The same FCM token is registered with AppsFlyer for uninstall tracking, after the base
        // class has handled it.
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), fcmToken);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //TSH notification msg
        if(remoteMessage.getData().containsKey("tshmsg")) {
            // A "tshmsg" value is forwarded whether or not the broadcast branch below runs, so a
            // message with only "tshmsg" still reaches the base class.
            String tshMsg = remoteMessage.getData().get("tshmsg");
            UnityPlayer.UnitySendMessage("GoogleSdk", "ReceiveTSHMsg", tshMsg);
        }
        // Both keys must be present, but only the "broadcast" value goes to Unity, and such a
        // message is not passed to the base class.
        if(remoteMessage.getData().containsKey("broadcast") && remoteMessage.getData().containsKey("msg")) {
            String msg = remoteMessage.getData().get("broadcast");
            UnityPlayer.UnitySendMessage("GoogleSdk", "ReceiveBroadcast", msg);
        }else{
            // AppsFlyer uninstall-tracking pushes are dropped without showing anything.
            if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
                return;
            }
            super.onMessageReceived(remoteMessage);
        }
    }

    @Override
    protected GPCPushMessageHandler getGPCPushMessageHandler() {
        // A new handler is built on each call, and it reads the resource ids that onCreate stored.
        return new GPCPushMessageHandler(getApplicationContext()) {
            @Override
            protected String notificationTitle() {
                // Depends on the title id that onCreate resolved; with none found there is no title.
                return notificationTitleResourceId == 0 ? null : MyFirebaseMessagingService.this.getApplicationContext().getResources().getString(notificationTitleResourceId);
            }

            @Override
            protected int notificationLargeIcon() {
                return notificationLargeIconResourceId;
            }

            @Override
            protected int notificationSmallIcon() {
                return notificationSmallIconResourceId;
            }

            @Override
            protected int notificationId() {
                // A fresh random id keeps notifications from replacing one another, unless two of
                // them happen to draw the same value.
                return  randomIntValue();
            }

            private int randomIntValue() {
                Random rand = new Random();
                // nextInt(50000) yields a value from 0 to 49999.
                int value = rand.nextInt(50000);
                Log.i(TAG, "randomIntValue:" + value);
                return value;
            }

            @Override
            protected boolean areNotificationsEnabledInGame() {
                // Always reports in-game notifications as disabled to the GPC handler.
                return false;
            }

            @Override
            protected boolean generateNotification(Context context, String message,
                                                   String messageId, String messageState, Class<?> forActivity) {
                return super.generateNotification(context, message, messageId, messageState, forActivity);
            }
        };
    }

}
