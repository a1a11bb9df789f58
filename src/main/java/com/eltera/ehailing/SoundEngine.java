/*
 * Plays one bundled res/raw tone at a time through a MediaPlayer marked as an alarm, with
 * app-level gain, optional looping and an optional timed stop. play always stops the previous
 * sound first, then tries the chosen key and, if that will not open, each other key in KEYS order,
 * keeping the first that starts. A partial wake lock, capped at 60 s, is taken while opening and
 * kept while playing, and it is released by stop or when nothing could be opened. The player, the
 * pending stop runnable and the wake lock are per-instance state, and the timed stop runs on the
 * main looper against those same fields.
 */
package com.eltera.ehailing;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

/**
 * Enjin bunyi untuk peringatan.
 *
 * • Nada dari res/raw, dimainkan guna MediaPlayer dengan USAGE_ALARM.
 * • Kelantangan APLIKASI (0–100 → setVolume per-MediaPlayer).
 * • Peringatan berulang: MediaPlayer.setLooping(true).
 * • Jika nada pilihan gagal dibuka, nada bundle lain dicuba; jika semua gagal,
 *   tiada bunyi dimainkan.
 */
public final class SoundEngine {

    private static final String TAG = "EHSound";

    /** Katalog nada yang dibundle dalam res/raw. */
    public static final String[] KEYS = {"bunyi_1", "bunyi_2", "bunyi_3", "bunyi_4", "bunyi_5", "bunyi_6", "bunyi_7", "bunyi_8"};
    /**
     * Index-aligned with KEYS; titleOf and SoundBridge both depend on equal length and order.
     */
    public static final String[] TITLES = {
        "Marimba Lembut", "Loceng Kristal", "Genta Suci", "Harmoni Piano",
        "Titisan Air", "Ketuk Pintu", "Ketuk Pintu Kaca", "Gelas Pecah"
    };
    public static final String DEFAULT_KEY = "bunyi_1";

    private final Context appCtx;
    /**
     * Bound to the main looper, so the auto-stop runnable runs on the main thread whichever thread
     * called play.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Runnable stopRun;
    private PowerManager.WakeLock wake;
    /**
     * Set only after a player has started, and cleared at the start of stop.
     */
    private boolean playing = false;

    /**
     * Keeps the application context when one is available, so the engine does not hold a reference
     * to an Activity.
     */
    public SoundEngine(Context c) { this.appCtx = c.getApplicationContext() != null
            ? c.getApplicationContext() : c; }

    // ── utiliti katalog ──
    public static String titleOf(String key) {
        // A null or unknown key gives the first title, matching normalise's fallback to
        // DEFAULT_KEY.
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return TITLES[i];
        return TITLES[0];
    }
    public static String normalise(String key) {
        // Returns the catalogue's own string; a null or unknown key gives DEFAULT_KEY.
        if (key != null) for (String k : KEYS) if (k.equals(key)) return k;
        return DEFAULT_KEY;
    }
    /** res/raw id bagi sesuatu kunci; tidak dikenali → bunyi_1. */
    public static int rawId(String key) {
        // Because the key is normalised first, the default branch is reached only for "bunyi_1".
        switch (normalise(key)) {
            case "bunyi_2": return R.raw.bunyi_2;
            case "bunyi_3": return R.raw.bunyi_3;
            case "bunyi_4": return R.raw.bunyi_4;
            case "bunyi_5": return R.raw.bunyi_5;
            case "bunyi_6": return R.raw.bunyi_6;
            case "bunyi_7": return R.raw.bunyi_7;
            case "bunyi_8": return R.raw.bunyi_8;
            case "bunyi_1":
            default:        return R.raw.bunyi_1;
        }
    }
    /** URI res-raw android.resource:// bagi nada tersuai bundle. */
    public static Uri uriFor(Context c, String key) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/" + rawId(key));
    }

    public boolean isPlaying() { return playing; }

    /**
     * Mainkan nada aplikasi dari res/raw. Kalau nada pilihan gagal dibuka,
     * nada bundle lain dicuba mengikut susunan KEYS.
     *
     * @param volumePercent 0–100  → MediaPlayer volume LINEAR per saluran
     * @param loop          true = ulang sehingga stop()
     * @param timeoutMs     >0 = auto-stop selepas masa ini; <=0 = kekal sehingga stop()
     */
    public void play(String key, int volumePercent, boolean loop, long timeoutMs) {
        // Stopping first ensures a new play never leaves an earlier player, timer or wake lock
        // behind.
        stop();
        // The gain is computed once and reused for every fallback attempt.
        float gain = vol(volumePercent);
        String k = normalise(key);
        // The wake lock is taken before opening so the device stays awake through prepare and
        // start.
        acquireWake();
        MediaPlayer mp = tryOpen(k, gain, loop);
        if (mp == null) {
            // The fallback walks KEYS in order and skips the key already tried. For example, if
            // bunyi_3 fails, bunyi_1 is tried next, then bunyi_2, then bunyi_4, and so on.
            for (String other : KEYS) {
                if (other.equals(k)) continue;
                mp = tryOpen(other, gain, loop);
                if (mp != null) { Log.w(TAG, "sandaran: " + k + " gagal, guna " + other); break; }
            }
        }

        if (mp == null) {
            Log.e(TAG, "SEMUA nada gagal dibuka \u2014 getaran sahaja");
            // Nothing is playing, so the wake lock is dropped at once instead of waiting for its
            // 60 s expiry.
            releaseWake();
            return;
        }
        player = mp; playing = true;
        // With timeoutMs <= 0 no timer is posted, so a looping sound ends only through stop.
        if (timeoutMs > 0) {
            stopRun = new Runnable() { @Override public void run() { stop(); } };
            handler.postDelayed(stopRun, timeoutMs);
        }
    }

    /** Cuba buka & mula main nada [key].
     *  Memulangkan pemain yang sedang bermain, atau null jika tidak dapat dibuka. */
    private MediaPlayer tryOpen(String key, float gain, boolean loop) {
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            // Alarm usage with sonification content type sends playback through the alarm stream.
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            Uri uri = uriFor(appCtx, key);
            mp.setDataSource(appCtx, uri);
            // Looping, volume and the error listener are set before the synchronous prepare, so
            // tryOpen blocks until the resource is ready or has failed.
            mp.setLooping(loop);
            mp.setVolume(gain, gain);
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer m, int what, int extra) {
                    Log.e(TAG, "MediaPlayer error " + key + " what=" + what + " extra=" + extra);
                    try { m.release(); } catch (Exception ignored) {}
                    // Returning true marks the error as handled, so no completion callback follows
                    // it.
                    return true; // dikendali — elak crash
                }
            });
            mp.prepare();
            mp.start();
            Log.i(TAG, "main " + key + " gain=" + gain + " loop=" + loop);
            return mp;
        } catch (SecurityException se) {
            Log.e(TAG, "tiada kebenaran baca " + key + ": " + se.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "gagal buka " + key + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        // A player that was created but failed is released, so failed attempts leave no native
        // player open.
        if (mp != null) { try { mp.release(); } catch (Exception ig) {} }
        return null;
    }

    /** Hentikan bunyi (idempoten). */
    public void stop() {
        playing = false;
        // The pending runnable is removed first, so an old timeout cannot stop a sound started
        // later.
        if (stopRun != null) { try { handler.removeCallbacks(stopRun); } catch (Exception ignored) {} stopRun = null; }
        if (player != null) {
            // Each step is guarded on its own, so release and the wake-lock release still run if
            // isPlaying or stop throws.
            try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        releaseWake();
    }

    // ── helaian ──
    /** 0–100 → gandaan linear 0.0–1.0 (MediaPlayer.setVolume), min 0.05. */
    private static float vol(int v) {
        // Clamp, then scale: 50 gives 0.5; 3 gives 0.03, which is raised to 0.05; -10 gives 0,
        // which also becomes 0.05. Even volume 0 therefore plays faintly.
        int c = Math.max(0, Math.min(100, v));
        float g = c / 100f;
        return g < 0.05f ? 0.05f : g;
    }

    private void acquireWake() {
        try {
            // No second lock is created while one is held. Since the lock is not reference
            // counted, a single release frees it.
            if (wake != null && wake.isHeld()) return;
            PowerManager pm = (PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PickUp:sound");
            wake.setReferenceCounted(false);
            // A timed acquire: the lock expires after 60 s even if stop is never called.
            wake.acquire(60_000);
        } catch (Exception e) { Log.w(TAG, "wakelock: " + e.getMessage()); }
    }
    private void releaseWake() {
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) {}
        // Cleared so that the next play creates a fresh lock.
        wake = null;
    }
}
