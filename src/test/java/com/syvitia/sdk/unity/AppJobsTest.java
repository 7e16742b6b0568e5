/*
 * Drives the application, the main activity and the static IGGNativeUtils calls under Robolectric,
 * and checks their visible effects: stored settings, AppsFlyer attribution, toasts, started
 * intents, saved images, permissions, memory and key handling. setUp gives each test a freshly
 * set-up main activity and an emptied settings store. Many checks read the "Unity" log tag, where
 * messages to the game appear as lines starting with UnitySendMessage. unityMessages and idleUntil
 * are static so other test classes in the package can reuse them. attribute captures the
 * registered AppsFlyer listener so that conversion data can be fed to it directly.
 */
package com.syvitia.sdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The application, the main activity and IGGNativeUtils, called as the game's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Kept so that a test can send the running activity a new intent through its lifecycle.
     */
    private ActivityController<SeSUDKActivity> controller;
    private SeSUDKActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the activity's start-up message to Unity is
        // already logged before any test body runs; later tests skip it by indexing from 1.
        controller = Robolectric.buildActivity(SeSUDKActivity.class).setup();
        activity = controller.get();
        // The settings store outlives one test's application, as it outlives a process's.
        SdkPref.removeValuesForKeys(SdkPref.getAllKeys());
    }

    /**
     * Keeps only log lines that start with UnitySendMessage, in the order they were logged; in
     * this class the activity's start-up message comes first.
     */
    static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("UnitySendMessage")).collect(Collectors.toList());
    }

    /** Lets the main looper run what other threads post to it until the condition holds, for 5 s at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before every round, so one that already holds returns without
        // idling; if it never holds, the loop just ends and the caller's own assertion reports the
        // failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Runs whatever other threads have posted so far; the sleep then gives those threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void appStartPreparesStateAndRuleParser() {
        // The application Robolectric created must be the same object that the static accessor and
        // the rule parser hold.
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        assertSame(app, GlobalApplication.getInstance());
        assertSame(app, GlobalApplication.ruleParser.mContext);
        // A successful write shows that the settings store is usable once the application has
        // started.
        assertTrue(SdkPref.putInt("k", 1));
    }

    @Test
    public void settingsStoreGivesStoredValueOrDefault() {
        IGGNativeUtils.setSdkPref("lang", "fr");
        assertEquals("fr", IGGNativeUtils.getSdkPref("lang", "en"));
        assertEquals("en", IGGNativeUtils.getSdkPref("missing", "en"));
        // A write under an empty key is not stored, so the read below falls back to its default.
        IGGNativeUtils.setSdkPref("", "x");
        assertEquals("en", IGGNativeUtils.getSdkPref("", "en"));
    }

    @Test
    public void likeIsZeroUntilSet() {
        // A fresh store gives 0 before any setLike call.
        assertEquals(0, IGGNativeUtils.getLike());
        IGGNativeUtils.setLike(7);
        assertEquals(7, IGGNativeUtils.getLike());
    }

    @Test
    public void userIdPushUrlAndConfigFile() {
        IGGNativeUtils.setUserId(42);
        IGGNativeUtils.setGetPushDataUrl("https://push.invalid/data");
        IGGNativeUtils.setConfigFile("/sdcard/sdk.cfg");
        // The user id and the push URL are read back through SdkPref under the keys "uid" and
        // "GetPushDataurl".
        assertEquals(42, SdkPref.getInt("uid", 0));
        assertEquals("https://push.invalid/data", SdkPref.getString("GetPushDataurl"));
        // The config file path is checked only through the Unity log line that it produces.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(i -> i.msg.equals("SDK Config:/sdcard/sdk.cfg")));
    }

    /** Delivers AppsFlyer's conversion data to the listener that registerAFConversionListener registered. */
    private void attribute(Map<String, Object> conversion) {
        // getInstance is mocked only while registerAFConversionListener runs; the captured
        // listener is called after the static mock is closed.
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        try (MockedStatic<AppsFlyerLib> lib = mockStatic(AppsFlyerLib.class)) {
            lib.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            IGGNativeUtils.registerAFConversionListener();
        }
        ArgumentCaptor<AppsFlyerConversionListener> listener = ArgumentCaptor.forClass(AppsFlyerConversionListener.class);
        // The listener must be registered against the application instance, and its conversion
        // callback is then invoked with the given map.
        verify(appsFlyer).registerConversionListener(eq(GlobalApplication.getInstance()), listener.capture());
        listener.getValue().onConversionDataSuccess(conversion);
    }

    @Test
    public void installAttributionKeepsUserType() {
        // Data without af_status leaves the user type unset, so GetUserType returns -1.
        attribute(Map.of("media_source", "x"));
        assertEquals(-1, IGGNativeUtils.GetUserType());
        // Non-organic data gives user type 1.
        attribute(Map.of("af_status", "Non-organic", "media_source", "ads"));
        assertEquals(1, IGGNativeUtils.GetUserType());
        // The Organic case is checked on a cleared UserType; its result, 0, is both returned and
        // written to the store.
        SdkPref.removeKey("UserType");
        attribute(Map.of("af_status", "Organic"));
        assertEquals(0, IGGNativeUtils.GetUserType());
        assertEquals(0, SdkPref.getInt("UserType", -1));

        // With a user type now stored, a second registration never registers a listener with
        // AppsFlyer.
        AppsFlyerLib appsFlyer = mock(AppsFlyerLib.class);
        try (MockedStatic<AppsFlyerLib> lib = mockStatic(AppsFlyerLib.class)) {
            lib.when(AppsFlyerLib::getInstance).thenReturn(appsFlyer);
            IGGNativeUtils.registerAFConversionListener();
        }
        verify(appsFlyer, never()).registerConversionListener(any(Context.class), any());
    }

    @Test
    public void toastShowsTheLatestText() {
        // When two toasts are shown in a row, the latest toast carries the second text.
        IGGNativeUtils.showToast("first");
        IGGNativeUtils.showToast("second");
        assertEquals("second", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openBrowserStartsViewIntent() {
        IGGNativeUtils.openBrowser("https://example.com/book");
        // The browser is opened through the activity built in setUp, so the VIEW intent and its
        // URI are recorded on that activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/book"), started.getData());
    }

    /**
     * Writes a small file into the activity's cache directory as the source image; its content is
     * compared after copying.
     */
    private File image(String name, String content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void wallpaperAsksPermissionThenCopiesIntoPictures() throws Exception {
        File wall = image("wall.jpg", "pixels");
        // setWallPic first requests write and read storage access, in that order, with request
        // code 100.
        IGGNativeUtils.setWallPic(wall.getPath());
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Granting both permissions copies the file into MediaStore; it is found there by its
        // display name, under Pictures/Scripts, with the same bytes.
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH},
                MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{"wall.jpg"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Pictures/Scripts", row.getString(1));
            Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
            try (InputStream in = resolver.openInputStream(saved)) {
                assertEquals("pixels", new String(in.readAllBytes()));
            }
        }

        // After the answer with one permission denied, the two Unity messages following the
        // start-up one carry the results 0 and then 1.
        activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("UnitySendMessage GoogleSdk.onRequestPermissionsResult(0)",
                "UnitySendMessage GoogleSdk.onRequestPermissionsResult(1)"), unityMessages().subList(1, 3));
    }

    @Test
    public void imageToAlbumCopiesUnderDcimScripts() throws Exception {
        // saveImgToAlbum returns true and leaves exactly one copy with the same content under
        // DCIM/scripts; a source file that does not exist gives false.
        assertTrue(IGGNativeUtils.saveImgToAlbum(image("cover.jpg", "cover").getPath()));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "scripts").listFiles();
        assertEquals(1, saved.length);
        assertEquals("cover", new String(Files.readAllBytes(saved[0].toPath())));
        assertFalse(IGGNativeUtils.saveImgToAlbum("/no/such/file.jpg"));
    }

    @Test
    public void checkPermissionListsMissingInOrder() {
        // Only READ_EXTERNAL_STORAGE is granted, so checkPermission returns the other two
        // permissions in the order they were requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                IGGNativeUtils.checkPermission(activity, wanted));
    }

    @Test
    public void freeMemoryInMegabytes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // This is 1610613736 bytes; the assertion allows no difference, so the 1000 bytes below a
        // whole megabyte must be dropped to give exactly 1536.
        info.availMem = 1536L * 1024 * 1024 + 1000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(1536f, IGGNativeUtils.GetMemory(), 0f);
    }

    @Test
    public void mainActivityStartReportsNotchAndEndsConsent() {
        // The start-up message reports the notch check with this text, and it is the only Unity
        // message logged so far.
        assertEquals(List.of("UnitySendMessage GoogleSdk.OnScreenAdapation(该设备不是刘海屏)"), unityMessages());
        // Building a second activity after clearing gdpr_push shows that activity start-up writes
        // 1 under that key.
        SdkPref.removeKey("gdpr_push");
        Robolectric.buildActivity(SeSUDKActivity.class).setup();
        assertEquals(1, SdkPref.getInt("gdpr_push", 0));
    }

    @Test
    public void backKeyGoesToUnity() {
        // The back key reaches Unity with its key code, which is 4 for KEYCODE_BACK; index 1 skips
        // the start-up message.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("UnitySendMessage GoogleSdk.OnKeyBoardBack(4)", unityMessages().get(1));
    }

    @Test
    public void privacyOptionsGoThroughTheActivity() {
        GlobalApplication app = GlobalApplication.getInstance();
        // No privacy options are required here, yet asking for the form still goes through and
        // logs under SUS_ADMOB_TAG.
        assertFalse(app.isPrivacyOptionsRequired());
        app.showPrivacyOptionsForm();
        assertTrue(ShadowLog.getLogsForTag("SUS_ADMOB_TAG").stream().anyMatch(i -> i.msg.equals("showPrivacyOptionsForm call")));
    }

    @Test
    public void newIntentReplacesTheIntent() {
        // controller.newIntent delivers the intent through onNewIntent, and getIntent must return
        // that intent afterwards.
        Intent push = new Intent("open-book").putExtra("book", 9);
        controller.newIntent(push);
        assertEquals("open-book", activity.getIntent().getAction());
        assertEquals(9, activity.getIntent().getIntExtra("book", 0));
    }

    @Test
    public void notificationSwitchesAreAsWritten() {
        // After disableNotification(false) and making the resident notification cancellable,
        // isDisabledNotification reports true.
        IGGNativeUtils.disableNotification(false);
        IGGNativeUtils.setResidentNotificationCancellable(true);
        assertTrue(IGGNativeUtils.isDisabledNotification());
    }

    @Test
    public void storageIsWritableOnlyWhenMountedReadWrite() {
        // Only the MEDIA_MOUNTED state counts as writable; read-only mounting gives false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(GlobalApplication.ruleParser.isExternalStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(GlobalApplication.ruleParser.isExternalStorageWritable());
    }
}
