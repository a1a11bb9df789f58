/*
 * The main screen: a full-screen WebView on Cfg.SITE with WebBridge as "EHBridge" and SoundBridge
 * as "EHSound", and the few things the page asks of the activity through WebBridge: the
 * notification permission, the status bar colour, keeping the screen awake, the battery exemption
 * screen and one face photo from the camera, handed back to the page as a JPEG data URL.
 */
package com.eltera.ehailing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class MainActivity extends Activity {
    private static final String TAG = "EHMain";
    private static final int REQ_NOTIF = 41;
    private static final int REQ_FACE = 42;

    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Links stay inside the WebView instead of opening a browser.
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new WebBridge(this), "EHBridge");
        web.addJavascriptInterface(new SoundBridge(this), "EHSound");
        setContentView(web);
        web.loadUrl(Cfg.SITE);
    }

    /** Back goes back in the page's history while it can. */
    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /** Minta kebenaran notifikasi (Android 13+), jika belum diberi. */
    void askNotifications() {
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
    }

    // The bridge calls these from the page's thread; the window is changed on the UI thread.
    void setBarColor(final int color) {
        runOnUiThread(new Runnable() { @Override public void run() {
            getWindow().setStatusBarColor(color);
        } });
    }

    void setKeepScreenOn(final boolean on) {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } });
    }

    void askIgnoreBatteryOptimizations() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Throwable t) { Log.w(TAG, "askIgnoreBatteryOptimizations: " + t); }
    }

    /** Ambil satu gambar wajah dengan kamera; hasilnya ke window.onFaceCaptured. */
    void captureFace() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_FACE);
        } catch (Throwable t) {
            Log.w(TAG, "captureFace: " + t);
            facePhotoFailed();
        }
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req != REQ_FACE) return;
        // The camera hands back a small thumbnail in the "data" extra.
        Object bm = (result == RESULT_OK && data != null && data.getExtras() != null)
                ? data.getExtras().get("data") : null;
        if (!(bm instanceof Bitmap)) { facePhotoFailed(); return; }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((Bitmap) bm).compress(Bitmap.CompressFormat.JPEG, 90, out);
        String url = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        web.evaluateJavascript("window.onFaceCaptured('" + url + "')", null);
    }

    // captureFace runs on the page's thread, where a toast cannot be made.
    private void facePhotoFailed() {
        runOnUiThread(new Runnable() { @Override public void run() {
            Toast.makeText(MainActivity.this, R.string.bio_photo_failed, Toast.LENGTH_LONG).show();
        } });
    }
}
