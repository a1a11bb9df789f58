/*
 * Keeps the device's push token and pairs it with the passenger session on the server: the token
 * comes from FirebaseMessaging, is kept as fcm_token in "eh_native", and is sent to
 * Cfg.API + "/push/register" off the main thread whenever a passenger session (pax_token) is set.
 * Every failure is logged and swallowed.
 */
package com.eltera.ehailing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class PushRegistrar {
    private static final String TAG = "EH-Push";

    private PushRegistrar() {}

    /** Token push yang disimpan; "" jika belum ada. */
    public static String token(Context c) {
        return c.getSharedPreferences(WebBridge.PREFS, Context.MODE_PRIVATE).getString("fcm_token", "");
    }

    public static void fetchTokenThenSync(Context c) {
        final Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override public void onComplete(Task<String> task) {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Log.w(TAG, "token push gagal: " + task.getException());
                        return;
                    }
                    final String tok = task.getResult();
                    SharedPreferences sp = app.getSharedPreferences(WebBridge.PREFS, Context.MODE_PRIVATE);
                    sp.edit().putString("fcm_token", tok).apply();
                    // Without a passenger session there is nobody to pair the token with yet.
                    final String pax = sp.getString("pax_token", "");
                    if (pax == null || pax.isEmpty()) return;
                    new Thread(new Runnable() { @Override public void run() { register(pax, tok); } }, "EH-Push").start();
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "fetchTokenThenSync: " + t);
        }
    }

    private static void register(String pax, String tok) {
        HttpURLConnection h = null;
        try {
            h = (HttpURLConnection) new URL(Cfg.API + "/push/register").openConnection();
            h.setRequestMethod("POST");
            h.setConnectTimeout(10000); h.setReadTimeout(10000);
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            h.setRequestProperty("X-Passenger-Token", pax);
            byte[] body = ("token=" + URLEncoder.encode(tok, "UTF-8") + "&platform=android").getBytes("UTF-8");
            OutputStream os = h.getOutputStream();
            try { os.write(body); } finally { os.close(); }
            Log.i(TAG, "daftar push HTTP " + h.getResponseCode());
        } catch (Throwable t) {
            Log.w(TAG, "daftar push gagal: " + t);
        } finally {
            if (h != null) { try { h.disconnect(); } catch (Exception ignored) {} }
        }
    }
}
