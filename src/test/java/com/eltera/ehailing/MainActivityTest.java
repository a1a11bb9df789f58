/*
 * Launches MainActivity with Robolectric and finds its WebView under the content view. Each
 * feature is driven through the same EHBridge object the page would call. Results are read back
 * from the window's colour and flags, the recorded permission requests and intents, the last
 * evaluated JavaScript and the latest toast.
 */
package com.eltera.ehailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView web;
    private WebBridge bridge;

    @Before public void launch() {
        // Runs before the activity is built, because `onCreate` loads Cfg.SITE straight away.
        TestSite.app();
        assertTrue(TestSite.SERVER.port() > 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // `setContentView(web)` makes the WebView the only child of android.R.id.content, so child
        // 0 is the WebView.
        web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        bridge = (WebBridge) web.getJavascriptInterface("EHBridge");
    }

    @Test public void showsTheSiteWithBothBridges() {
        assertEquals(Cfg.SITE, web.getLastLoadedUrl());
        // In tests the site points at a server on the loopback address.
        assertTrue(Cfg.SITE.startsWith("http://127.0.0.1:"));
        assertTrue(web.getJavascriptInterface("EHSound") instanceof SoundBridge);
        assertTrue(((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getSettings().getJavaScriptEnabled());
    }

    /**
     * "#112233" becomes the opaque colour 0xff112233. "#fff" and "#80ffffff" leave it unchanged,
     * so only six-digit colours are taken.
     */
    @Test public void barColourTakesOnlySixDigits() {
        bridge.setBarColor("#112233");
        assertEquals(0xff112233, activity.getWindow().getStatusBarColor());
        bridge.setBarColor("#fff");
        bridge.setBarColor("#80ffffff");
        assertEquals(0xff112233, activity.getWindow().getStatusBarColor());
    }

    /**
     * "1" and "TRUE" set FLAG_KEEP_SCREEN_ON, while "0" and "yes" clear it.
     */
    @Test public void keepAwakeFollowsTheFlagRule() {
        int keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        bridge.setKeepAwake("1");
        assertEquals(keep, activity.getWindow().getAttributes().flags & keep);
        bridge.setKeepAwake("0");
        assertEquals(0, activity.getWindow().getAttributes().flags & keep);
        bridge.setKeepAwake("TRUE");
        assertEquals(keep, activity.getWindow().getAttributes().flags & keep);
        bridge.setKeepAwake("yes");
        assertEquals(0, activity.getWindow().getAttributes().flags & keep);
    }

    /**
     * `askNotifications` returns early below SDK 33 or once the permission is granted, so this
     * check needs the test SDK at 33 or higher.
     */
    @Test public void asksForNotificationsAndBatteryExemption() {
        bridge.requestNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        bridge.requestIgnoreBatteryOptimizations();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The intent's data is "package:" followed by the app's own package name.
        assertEquals("package:com.eltera.ehailing", i.getDataString());
    }

    @Test public void faceCaptureHandsThePhotoToThePage() throws Exception {
        bridge.captureFace();
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        // An 8x8 bitmap sent as the "data" extra takes the place of the camera's thumbnail.
        Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumb));
        String js = web.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.onFaceCaptured('data:image/jpeg;base64,"));
        // A non-empty base64 payload shows the bitmap was encoded as JPEG before it was handed to
        // `window.onFaceCaptured`.
        assertNotEquals("window.onFaceCaptured('data:image/jpeg;base64,')", js);

        bridge.captureFace();
        r = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with null data takes the failure path and shows the bio_photo_failed
        // toast.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bio_photo_failed), ShadowToast.getTextOfLatestToast());

        // No camera app, called from the page's own thread as a WebView does.
        ShadowToast.reset();
        // With activity checks on, starting an intent that no activity resolves throws. That sends
        // `captureFace` into its catch branch.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Calling from a separate thread, as a WebView does, shows that the toast is posted to the
        // UI thread and not made on the caller.
        Thread page = new Thread(new Runnable() { @Override public void run() { bridge.captureFace(); } });
        page.start();
        page.join();
        // Runs the toast runnable that `facePhotoFailed` posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.bio_photo_failed), ShadowToast.getTextOfLatestToast());
    }
}
