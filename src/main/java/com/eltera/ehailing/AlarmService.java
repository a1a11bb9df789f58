/*
 * Declares a service that does no work: it logs once when created, stops each start request
 * straight away and refuses binding. The public action, extra and lock constants and the fg flag
 * are shared statics that nothing in this service reads or changes.
 */
package com.eltera.ehailing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AlarmService extends Service {

    /**
     * Volatile so a read from any thread sees the latest write; this class never writes it.
     */
    public static volatile boolean fg = false;
    private static final String TAG = "EHAlarm";
    public static final String ACTION_RING_NOW = "com.eltera.ehailing.RING_NOW";
    public static final String ACTION_STOP_RING = "com.eltera.ehailing.STOP_RING";
    public static final String ACTION_RING_CANCEL = "com.eltera.ehailing.RING_CANCEL";
    public static final String ACTION_SILENCE = "com.eltera.ehailing.SILENCE";
    public static final String ACTION_MUTE_PENDING = "com.eltera.ehailing.MUTE_PENDING";
    public static final String EXTRA_COUNT = "count";
    public static final String EXTRA_PICKUP = "pickup";
    public static final String EXTRA_FARE = "fare";
    public static final Object RING_LOCK = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "v7.25: notifikasi pemandu dipadam — servis ini tidak berbuat apa-apa");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping with this start id ends the service only if no later start request has arrived
        // since.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
