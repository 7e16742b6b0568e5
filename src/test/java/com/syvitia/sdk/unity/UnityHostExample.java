/*
 * Drives the app the way a Unity game would. Robolectric builds SeSUDKActivity, then the test
 * calls the static IGGNativeUtils bridge methods and prints each result. Finally it lists the
 * UnitySendMessage calls, which UnityPlayer records as log lines under the tag Unity. Nothing is
 * asserted; the printed output is the result.
 */
package com.syvitia.sdk.unity;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the Unity engine's part and no more. Android (Robolectric) launches
 * SeSUDKActivity from the manifest, then the calls are made as the game's scripts make them.
 * Run with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // setup() takes the activity through create, start and resume before any bridge call is
        // made.
        SeSUDKActivity activity = Robolectric.buildActivity(SeSUDKActivity.class).setup().get();
        System.out.println("application: " + GlobalApplication.getInstance().getClass().getSimpleName()
                + ", activity: " + activity.getClass().getSimpleName());

        IGGNativeUtils.setSdkPref("nickname", "Ada");
        System.out.println("getSdkPref(nickname) = " + IGGNativeUtils.getSdkPref("nickname", "none"));
        System.out.println("getSdkPref(missing) = " + IGGNativeUtils.getSdkPref("missing", "none"));
        System.out.println("getLike() before setLike = " + IGGNativeUtils.getLike());
        IGGNativeUtils.setLike(3);
        System.out.println("getLike() = " + IGGNativeUtils.getLike());
        IGGNativeUtils.showToast("Hello from Unity");
        System.out.println("toast on screen: " + ShadowToast.getTextOfLatestToast());
        System.out.println("GetMemory() = " + IGGNativeUtils.GetMemory() + " MB");
        System.out.println("parseLine(\"a\"|\"b|c\"|d) = " + GlobalApplication.parseLine("\"a\"|\"b|c\"|d"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        System.out.println("messages the game received:");
        // Only lines starting with UnitySendMessage are printed, the form in which
        // UnityPlayer.UnitySendMessage logs them; other lines under the tag are skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage")) {
                System.out.println("  " + item.msg);
            }
        }
    }
}
