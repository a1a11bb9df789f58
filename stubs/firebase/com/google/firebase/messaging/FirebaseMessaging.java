/*
 * Stand-in for the push SDK's FirebaseMessaging: getToken hands out a random registration token,
 * made on first use and kept in the app's private storage, so it stays the same across calls.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private final Context context;

    private FirebaseMessaging(Context c) { context = c; }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        try {
            SharedPreferences sp = context.getSharedPreferences("push_stub", Context.MODE_PRIVATE);
            String token = sp.getString("token", null);
            if (token == null) {
                byte[] raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                token = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                sp.edit().putString("token", token).commit();
            }
            return new Task<>(token, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
