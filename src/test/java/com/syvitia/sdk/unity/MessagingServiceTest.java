/*
 * Feeds FCM messages and tokens straight to MyFirebaseMessagingService and checks what it does
 * with them. A msg payload posts a notification, while broadcast and tshmsg payloads become Unity
 * messages without one. A message with the uninstall-tracking key posts nothing, and a new token
 * is passed to AppsFlyer. One test gives the service a context whose resources lack the app-name
 * string, to show that the title is looked up at run time and may be missing.
 */
package com.syvitia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Firebase starts the service from the manifest and hands it messages and tokens. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * Built through Robolectric, so onCreate has already run before each test.
     */
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The arguments are taken as key and value pairs and added as the message's data.
     */
    private void receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(message.build());
    }

    @Test
    public void plainMessageBecomesNotificationWithTitleAndIcons() {
        receive("msg", "Chapter 12 is out");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The title is the string named igg_sdk_app_name_key, and both icons are set; the small
        // icon is the drawable named notification_small_icon.
        assertEquals("Scripts", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chapter 12 is out", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(service.getResources().getIdentifier("notification_small_icon", "drawable", service.getPackageName()),
                notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void withoutTheTitleKeyTheServiceStartsAndPostsUntitled() {
        Context app = service.getApplicationContext();
        Resources resources = spy(app.getResources());
        // Only the lookup of igg_sdk_app_name_key returns 0, as it would for a missing resource;
        // all other resources stay real.
        doReturn(0).when(resources).getIdentifier("igg_sdk_app_name_key", "string", app.getPackageName());
        Context base = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            // Returns the wrapper itself, so the service sees the patched resources even when it
            // goes through the application context.
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        service = new MyFirebaseMessagingService();
        // The service is attached to the wrapper context and onCreate is called, as Android does
        // when it starts a service.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, base));
        service.onCreate();
        receive("msg", "Chapter 13 is out");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // With the name missing, the service still starts and posts the notification, only without
        // a title.
        assertNull(notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chapter 13 is out", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void gameMessagesGoToUnityAndUninstallTrackingIsDropped() {
        // A broadcast message that also carries msg posts no notification, and neither does the
        // uninstall-tracking message.
        receive("broadcast", "event-start", "msg", "ignored");
        receive("af-uinstall-tracking", "true");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        receive("tshmsg", "gift");
        // The broadcast and tshmsg values reach Unity as the arguments of ReceiveBroadcast and
        // ReceiveTSHMsg, in the order the messages arrived.
        assertEquals(List.of("UnitySendMessage GoogleSdk.ReceiveBroadcast(event-start)",
                "UnitySendMessage GoogleSdk.ReceiveTSHMsg(gift)"), AppJobsTest.unityMessages());
    }

    @Test
    public void newTokenGoesToAppsFlyerUninstallTracking() {
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        try (MockedStatic<AppsFlyerLib> lib = mockStatic(AppsFlyerLib.class)) {
            lib.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            service.onNewToken("fcm-token");
        }
        // The token is passed to AppsFlyer together with the service's application context.
        verify(appsFlyer).updateServerUninstallToken(service.getApplicationContext(), "fcm-token");
    }
}
