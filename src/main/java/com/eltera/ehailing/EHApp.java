/*
 * Runs on every process start: initialises Firebase, then removes driver notifications and
 * channels other than the ones the watch service now uses. Each step catches every Throwable, so
 * none can crash app startup.
 */
package com.eltera.ehailing;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.FirebaseApp;

/**
 * Class Application global EHailing: inisialisasi Firebase dan bersihkan sisa
 * notifikasi pemandu lama setiap kali proses bermula.
 */
public class EHApp extends Application {
    private static final String TAG = "EH-Push";

    @Override public void onCreate() {
        super.onCreate();
        initFirebase();
        // Runs after Firebase setup. It targets notification ids 9001 and 9002 and channels whose
        // names differ from the watch service's current ones.
        purgeDriverNotifications();
    }

    /**
     * Padam notifikasi & saluran pemandu lama dan batalkan AlarmTickReceiver.
     * Setiap langkah dibalut catch Throwable supaya satu kegagalan tak menghentikan yang lain.
     */
    private void purgeDriverNotifications() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Without a NotificationManager the whole cleanup is skipped, including the
            // AlarmTickReceiver cancel.
            if (nm == null) return;
            // batal notif lama (id 9001, 9002)
            try { nm.cancel(9001); } catch (Throwable ignore) {}
            try { nm.cancel(9002); } catch (Throwable ignore) {}
            // padam saluran lama
            if (Build.VERSION.SDK_INT >= 26) {
                // Channel deletion needs API 26; on older versions only the two notification ids
                // are cancelled.
                try { nm.deleteNotificationChannel("eh_online"); } catch (Throwable ignore) {}
                try { nm.deleteNotificationChannel("eh_orders_v2"); } catch (Throwable ignore) {}
                try { nm.deleteNotificationChannel("eh_orders"); } catch (Throwable ignore) {}
            }
            // Guarded separately, so it still runs if any notification step above fails.
            try { AlarmTickReceiver.cancel(this); } catch (Throwable ignore) {}
            Log.i(TAG, "v7.25: sisa notifikasi pemandu dibersihkan");
        } catch (Throwable t) {
            Log.w(TAG, "purgeDriverNotifications: " + t);
        }
    }

    private void initFirebase() {
        try {
            // A failure is only logged, and startup continues without Firebase.
            FirebaseApp.initializeApp(this);
            Log.i(TAG, "Firebase sedia");
        } catch (Throwable t) {
            Log.w(TAG, "Firebase tidak dapat dimulakan: " + t);
        }
    }
}
