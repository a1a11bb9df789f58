/*
 * Rings an alert by one scope's sound settings (SoundPrefs): the scope's tone through SoundEngine
 * and a looping vibration, as the mode wants, both ended after the scope's duration or by stop.
 * The driver and passenger watch services each hold one; it runs on the main thread.
 */
package com.eltera.ehailing;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

final class Ringer {

    private static final String TAG = "EHRinger";

    private final Context ctx;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SoundEngine sound;
    private Vibrator vibrator;
    /**
     * Holds the pending auto-stop callback so stop can cancel it when a newer alert
     * restarts the ring.
     */
    private Runnable ringStop;

    Ringer(Context c) { ctx = c; }

    // Bunyi & getaran berulang ikut mod, nada, volume dan tempoh pilihan skop, sehingga
    // tempoh tamat atau stop dipanggil.

    void start(String scope) {
        // Stops any ring in progress first, so a new alert restarts the window instead of layering
        // sounds and vibrations.
        stop();
        String mode = SoundPrefs.mode(ctx, scope);
        boolean doAudio = SoundPrefs.wantSound(mode);
        boolean doHaptic = SoundPrefs.wantVibrate(mode);
        long windowMs = SoundPrefs.durationMs(ctx, scope);
        Log.i(TAG, "dering(" + scope + ") mod=" + mode
                + " bunyi=" + doAudio
                + " getar=" + doHaptic + " tempoh=" + windowMs + "ms");
        // A mode that wants neither sound nor vibration ends here, without scheduling an
        // auto-stop.
        if (!doAudio && !doHaptic) return;

        if (doAudio) {
            try {
                int vol = SoundPrefs.volume(ctx, scope);
                String tone = SoundPrefs.tone(ctx, scope);
                // Created once and reused, so stopRinging reaches the same instance that is
                // playing.
                if (sound == null) sound = new SoundEngine(ctx);
                sound.play(tone, vol, true, windowMs);
            } catch (Exception e) { Log.e(TAG, "dering gagal: " + e.getMessage()); }
        }

        // Getaran berulang.
        if (doHaptic) {
            try {
                if (vibrator == null)
                    vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Timings in ms: wait 0, buzz 900, pause 500, buzz 900, pause 500, buzz 900,
                    // pause 1200, a 4900 ms cycle; repeat index 0 loops the whole pattern until
                    // cancel.
                    long[] pola = {0, 900, 500, 900, 500, 900, 1200};
                    if (Build.VERSION.SDK_INT >= 26)
                        vibrator.vibrate(VibrationEffect.createWaveform(pola, 0));
                    else
                        vibrator.vibrate(pola, 0);
                }
            } catch (Exception ignored) {}
        }

        // Auto-matikan bunyi/getaran selepas tempoh.
        ringStop = new Runnable() { @Override public void run() { stop(); } };
        // Ends the ring after windowMs unless stopRinging removes this callback first, on a newer
        // alert, on ACTION_STOP or on ACTION_SILENCE.
        handler.postDelayed(ringStop, windowMs);
    }

    void stop() {
        // Removes the pending auto-stop before silencing, so a stale callback cannot cut a later
        // ring short.
        if (ringStop != null) {
            try { handler.removeCallbacks(ringStop); } catch (Exception ignored) {}
            ringStop = null;
        }
        try { if (sound != null) sound.stop(); } catch (Exception ignored) {}
        try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
    }
}
