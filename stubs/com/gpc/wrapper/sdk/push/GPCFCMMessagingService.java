// Stand-in for the wrapper SDK's push service (not served): it hands each message's "msg" text
// to the handler that the subclass gives, which posts the notification.
package com.gpc.wrapper.sdk.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public abstract class GPCFCMMessagingService extends FirebaseMessagingService {

    protected abstract GPCPushMessageHandler getGPCPushMessageHandler();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        getGPCPushMessageHandler().generateNotification(this, remoteMessage.getData().get("msg"),
                remoteMessage.getMessageId(), null, null);
    }
}
