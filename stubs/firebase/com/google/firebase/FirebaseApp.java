/*
 * Stand-in for the push SDK's FirebaseApp, compiled with the app: the real SDK is served only as
 * AARs and its token needs Google's servers. initializeApp keeps the application context, which
 * FirebaseMessaging uses to keep its token.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context c) { context = c; }

    public static synchronized FirebaseApp initializeApp(Context c) {
        instance = new FirebaseApp(c.getApplicationContext() != null ? c.getApplicationContext() : c);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return instance;
    }

    public Context getApplicationContext() { return context; }
}
