/*
 * Keeps a tick alarm switched off: receiving a tick and a request to schedule one both end in
 * cancelling the alarm. intentFor builds the single PendingIntent that cancel hands to
 * AlarmManager, so every path targets the same alarm.
 */
package com.eltera.ehailing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AlarmTickReceiver extends BroadcastReceiver {
    private static final String TAG = "EHAlarmTick";
    public static final String ACTION_TICK = "com.eltera.ehailing.ALARM_TICK";
    private static final int TICK_REQ = 9201;

    @Override
    public void onReceive(Context c, Intent intent) {
        try {
            // Cancelling runs under the application context, and any failure is only logged, so a
            // tick never crashes the receiver.
            cancel(c.getApplicationContext());
            Log.i(TAG, "v7.25: tick diterima tetapi notifikasi pemandu sudah dipadam — dibatalkan");
        } catch (Throwable e) {
            Log.w(TAG, "tick: " + e);
        }
    }

    private static PendingIntent intentFor(Context c) {
        Intent i = new Intent(c, AlarmTickReceiver.class);
        i.setAction(ACTION_TICK);
        // Base flags for every API level; on 23 and above a second flag is OR-ed in.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        // Same component, action and request code each time, so the PendingIntent built here
        // matches the alarm being cancelled.
        return PendingIntent.getBroadcast(c, TICK_REQ, i, flags);
    }

    static void schedule(Context c) {
        // Scheduling only cancels, so no tick is ever left pending.
        cancel(c);
    }

    static void cancel(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // A missing alarm service, or any failure below, ends quietly with nothing cancelled.
            if (am == null) {
                return;
            }
            am.cancel(intentFor(c));
        } catch (Throwable th) {
        }
    }
}
