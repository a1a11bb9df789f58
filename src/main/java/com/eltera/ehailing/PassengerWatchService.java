/*
 * Keeps the passenger's order alert armed as a foreground service. The page announces each order
 * status through WebBridge; a status that differs from the last one stored as pax_last_status in
 * "eh_native" posts an alert notification and rings by the passenger's sound settings. The stop
 * action silences it, leaves the foreground and stops the service.
 */
package com.eltera.ehailing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/** Pengawas pesanan penumpang: amaran bila status pesanan berubah. */
public class PassengerWatchService extends Service {

    private static final String TAG = "EHPaxWatch";
    private static final String CH_WATCH = "eh_pax_watch_c1";
    private static final String CH_ALERT = "eh_pax_alert_c1";
    private static final int NOTI_WATCH = 9501;
    private static final int NOTI_ALERT = 9502;

    public static final String ACTION_ANNOUNCE = "com.eltera.ehailing.ANNOUNCE_PAX_WATCH";
    public static final String ACTION_STOP = "com.eltera.ehailing.STOP_PAX_WATCH";

    private Ringer ringer;

    @Override public void onCreate() {
        super.onCreate();
        ringer = new Ringer(this);
        createChannels();
        // Every start, the stop action included, comes through startForegroundService or needs
        // the foreground before it runs, so it is entered at once.
        startForeground(NOTI_WATCH, watchNotification());
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        String action = i == null ? null : i.getAction();
        if (ACTION_STOP.equals(action)) {
            ringer.stop();
            try { stopForeground(true); } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_ANNOUNCE.equals(action)) announce(i);
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private SharedPreferences prefs() { return getSharedPreferences(WebBridge.PREFS, MODE_PRIVATE); }

    /** Status baharu sahaja yang dimaklumkan; status yang sama diabaikan. */
    private void announce(Intent i) {
        String status = i.getStringExtra("status");
        if (status == null || status.isEmpty() || status.equals(prefs().getString("pax_last_status", ""))) return;
        prefs().edit().putString("pax_last_status", status).apply();
        String title = i.getStringExtra("title");
        String body = i.getStringExtra("body");
        Notification.Builder b = builder(CH_ALERT)
                .setContentTitle(title == null || title.isEmpty() ? "Status pesanan" : title)
                .setContentText(body == null ? "" : body)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MAX);
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify("pax-" + i.getIntExtra("orderId", 0), NOTI_ALERT, b.build());
        } catch (Exception e) { Log.w(TAG, "notify: " + e); }
        try { ringer.start(SoundPrefs.SCOPE_PAX); } catch (Throwable t) { Log.w(TAG, "dering gagal: " + t); }
    }

    private void createChannels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel watch = new NotificationChannel(CH_WATCH, "Pesanan penumpang", NotificationManager.IMPORTANCE_LOW);
        watch.setShowBadge(false);
        watch.setSound(null, null); watch.enableVibration(false);
        nm.createNotificationChannel(watch);
        NotificationChannel alert = new NotificationChannel(CH_ALERT, "Status pesanan", NotificationManager.IMPORTANCE_HIGH);
        alert.enableVibration(false); alert.setSound(null, null); // bunyi dikawal app, bukan channel OS
        nm.createNotificationChannel(alert);
    }

    private Notification.Builder builder(String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channel) : new Notification.Builder(this);
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return b.setSmallIcon(R.drawable.ic_stat_car)
                .setContentIntent(PendingIntent.getActivity(this, 11, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private Notification watchNotification() {
        String title = prefs().getString("pax_title", "");
        String body = prefs().getString("pax_body", "");
        return builder(CH_WATCH)
                .setContentTitle(title == null || title.isEmpty() ? "Pesanan anda aktif" : title)
                .setContentText(body == null || body.isEmpty() ? "Anda akan dimaklumkan bila status pesanan berubah." : body)
                .setOngoing(true)
                .build();
    }

    @Override public void onDestroy() {
        try { ringer.stop(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
