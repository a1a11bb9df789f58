/*
 * Keeps a foreground service running while the driver is marked online. A main-thread Handler
 * hands one poll at a time to a single background thread, and each finished poll schedules the
 * next. Each poll turns the watch endpoint's JSON into alerts for new bookings, passenger
 * cancellations and commission credit changes. Counts from the previous poll are kept in the
 * "eh_native" SharedPreferences and passed to DriverWatchLogic, which decides what should ring. An
 * alert posts a notification and then starts a timed sound and vibration loop on the main thread.
 */
package com.eltera.ehailing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Pengawas tempahan pemandu: servis foreground yang poll /api/driver/watch setiap 3 saat
 * selagi pemandu ONLINE, dan membunyikan amaran untuk tempahan baharu, pembatalan oleh
 * penumpang dan kredit komisen yang rendah/habis.
 */
public class DriverWatchService extends Service {

    private static final String TAG = "EHDrWatch";
    private static final String CH_ONLINE = "eh_drv_online_c1";
    static final String CH_ALERT  = "eh_drv_alert_c1";
    /**
     * NOTI_ALERT is shared by every alert; different alerts are kept apart by their tag, not by
     * this id.
     */
    private static final int NOTI_ONLINE = 9401;
    private static final int NOTI_ALERT  = 9402;
    /**
     * Delay from the end of one poll to the start of the next; each HTTP call may take 10 s to
     * connect plus 10 s to read, so the real interval can be far longer than 3 s.
     */
    private static final int POLL_MS = 3000;
    /**
     * At 20 times POLL_MS the lock is renewed long before it expires while polling is healthy, and
     * it lapses by itself within a minute once polling stops.
     */
    private static final long WAKE_MS = 60000L; // WakeLock dilepaskan sendiri selepas 60s per poll

    /** Plays the ring and vibration of an alert; created in onCreate. */
    private Ringer ringer;

    public static final String ACTION_STOP = "com.eltera.ehailing.STOP_DRV_WATCH";
    public static final String ACTION_SILENCE = "com.eltera.ehailing.SILENCE_DRV_WATCH";

    // Kunci prefs untuk banci terakhir yang dilihat oleh servis.
    static final String K_PREV_PENDING = "drv_prev_pending";
    static final String K_PREV_CANCEL  = "drv_prev_cancel";
    static final String K_PREV_CREDIT  = "drv_prev_credit";

    /** Reset banci tempahan (pending/cancel) dan paras kredit. */
    static void resetBaseline(Context ctx) {
        // Writes -1 for pending, the same default poll() reads when the key is missing, so after a
        // reset DriverWatchLogic sees the same input as on a first run; any failure is swallowed.
        try {
            ctx.getSharedPreferences("eh_native", MODE_PRIVATE).edit()
                    .putInt(K_PREV_PENDING, DriverWatchLogic.BASELINE).putLong(K_PREV_CANCEL, 0L)
                    .putInt(K_PREV_CREDIT, DriverWatchLogic.CREDIT_OK).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Runs poll() off the main thread; being single-threaded, it keeps at most one poll in flight;
     * created lazily in startPolling and shut down in onDestroy.
     */
    private ExecutorService io;
    private Handler handler;
    /**
     * Non-null while the poll loop is set up; startPolling uses it as the guard against starting a
     * second loop.
     */
    private Runnable ticker;
    private PowerManager.WakeLock wake;

    @Override public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        ringer = new Ringer(this);
        createChannels();
        // startForeground is called before any poll, which a service launched with
        // startForegroundService from onTaskRemoved requires.
        startForeground(NOTI_ONLINE, onlineNotification());
    }

    /**
     * Any intent other than ACTION_STOP, including the null intent of a sticky restart, goes to
     * startPolling; repeated start commands are harmless because startPolling returns early once
     * ticker is set.
     */
    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // ACTION_STOP: matikan bunyi serta-merta & hentikan servis.
        if (ACTION_STOP.equals(i == null ? null : i.getAction())) {
            stopRinging();
            try { stopForeground(true); } catch (Throwable ignored) {}
            stopSelf();
            // NOT_STICKY so the system does not recreate a service the driver asked to stop.
            return START_NOT_STICKY;
        }
        // ACTION_SILENCE: senyapkan amaran yang sedang berbunyi; polling diteruskan.
        if (ACTION_SILENCE.equals(i == null ? null : i.getAction())) stopRinging();
        startPolling();
        // STICKY lets the system recreate the service after killing it, delivering a null intent.
        return START_STICKY;
    }

    /** Sistem menghentikan servis dataSync selepas had masanya; berhenti dengan bersih. */
    @Override public void onTimeout(int startId, int fgsType) {
        Log.w(TAG, "onTimeout: had dataSync 6 jam tercapai, servis dihentikan");
        // Each step is guarded separately, so a failure to drop the notification still lets
        // stopSelf run.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        try { stopSelf(); } catch (Throwable ignored) {}
    }

    /** App di-swipe dari Recents → mulakan semula servis jika pemandu masih ONLINE. */
    @Override public void onTaskRemoved(Intent rootIntent) {
        try {
            SharedPreferences sp = prefs();
            String token = sp.getString("token", "");
            boolean on   = sp.getBoolean("online", false);
            // Restarts only under the same two conditions poll() checks, so a logged-out or
            // offline driver is not revived.
            if (on && token != null && !token.isEmpty()) {
                Intent i = new Intent(getApplicationContext(), DriverWatchService.class);
                // From API 26 a background start must use startForegroundService; onCreate then
                // satisfies it with startForeground.
                if (Build.VERSION.SDK_INT >= 26) getApplicationContext().startForegroundService(i);
                else                              getApplicationContext().startService(i);
            }
        } catch (Exception e) {
            Log.w(TAG, "onTaskRemoved: " + e.getMessage());
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Token, online flag and the poll baselines all live in this one prefs file.
     */
    private SharedPreferences prefs() { return getSharedPreferences("eh_native", MODE_PRIVATE); }

    /** WakeLock yang MELEPASKAN SENDIRI selepas [WAKE_MS]. Dipanggil semula setiap poll. */
    private void acquireWake() {
        try {
            // Created once and reused; not reference-counted, so the acquire on every poll needs
            // no matching release and a single release frees it.
            if (wake == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PickUp:drvwatch");
                wake.setReferenceCounted(false);
            }
            wake.acquire(WAKE_MS); // auto-release selepas WAKE_MS
        } catch (Throwable t) { Log.w(TAG, "acquireWake: " + t); }
    }
    private void releaseWake() {
        // Checks isHeld because the timed lock may already have expired.
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignored) {}
    }

    // Satu runnable tunggal: poll dijalankan di thread io, dan poll seterusnya dijadualkan
    // hanya selepas poll semasa selesai.
    private void startPolling() {
        if (ticker != null) return;
        acquireWake();
        if (io == null) io = Executors.newSingleThreadExecutor();
        ticker = new Runnable() {
            @Override public void run() {
                // Ends the chain once onDestroy has cleared or shut down the executor.
                if (io == null || io.isShutdown()) return;
                try {
                    io.execute(new Runnable() { @Override public void run() {
                        boolean cont;
                        // An unexpected exception counts as transient and polling continues; only
                        // an explicit false from poll() ends the loop.
                        try { cont = poll(); } catch (Throwable t) { Log.w(TAG, "poll gagal: " + t); cont = true; }
                        if (!cont) return; // servis sedang dihentikan oleh poll()
                        acquireWake(); // renew WakeLock 60s setiap poll
                        // The next tick is queued from the io thread after this poll ends, so
                        // polls are spaced POLL_MS from completion rather than at a fixed rate.
                        try { handler.postDelayed(ticker, POLL_MS); } catch (Throwable ignored) {}
                    } });
                } catch (Throwable t) {
                    Log.w(TAG, "tidak dapat hantar tugas poll: " + t);
                    // If the executor rejects the task, the tick retries itself after POLL_MS
                    // instead of dropping the loop.
                    handler.postDelayed(this, POLL_MS);
                }
            }
        };
        // The first poll is queued right away rather than after POLL_MS.
        handler.post(ticker);
    }

    /**
     * @return true = teruskan polling; false = servis sudah di-stop (offline /
     *         sesi lapuk) — caller JANGAN jadualkan poll lagi.
     */
    private boolean poll() {
        SharedPreferences sp = prefs();
        String token = sp.getString("token", "");
        boolean on   = sp.getBoolean("online", false);
        // Local prefs are checked first, so a logout or manual offline stops the service without a
        // network call.
        if (!on || token == null || token.isEmpty()) { stopSelfSafe(); return false; }

        int[] status = new int[1];
        // status[0] stays 0 when the request fails before any response, so a network error never
        // matches the 401/403 branch.
        String body = httpGet(Cfg.API + "/driver/watch", token, status);
        if (status[0] == 401 || status[0] == 403) {
            // Sesi lapuk atau sudah log keluar
            stopSelfSafe(); return false;
        }
        // A null body, bad JSON or ok=false count as transient: nothing is stored and polling
        // continues.
        if (body == null) return true;
        JSONObject w;
        try { w = new JSONObject(body); } catch (Exception e) { return true; }
        if (!w.optBoolean("ok", false)) return true;

        // A missing online field counts as still online, so only an explicit false from the server
        // stops the service.
        boolean online = w.optBoolean("online", true);
        String tripStatus = w.optString("status", "idle");
        // True only for the three in-progress trip states; any other status, including the default
        // idle, means no active trip.
        boolean hasActive = "accepted".equals(tripStatus) || "arrived".equals(tripStatus) || "ongoing".equals(tripStatus);

        int prevPending = sp.getInt(K_PREV_PENDING, DriverWatchLogic.BASELINE);
        long prevCancel = sp.getLong(K_PREV_CANCEL, 0L);

        // Gets the previous pending count and cancel id plus the fresh values, and returns the new
        // baseline with the ringNew and ringCancel flags.
        DriverWatchLogic.Out dec = DriverWatchLogic.decide(prevPending, prevCancel, online,
                w.optInt("pending_count", 0), w.optLong("cancel_id", 0), hasActive);
        // The baseline is saved before the offline check, so the latest counts persist even when
        // this poll stops the service.
        sp.edit().putInt(K_PREV_PENDING, dec.newPending)
                 .putLong(K_PREV_CANCEL, dec.newCancelId).apply();

        // Server-side offline stops polling after the baseline is stored but before any alert can
        // ring.
        if (!online) { stopSelfSafe(); return false; }

        if (dec.ringCancel) {
            String cancelAddr = w.optString("cancel_addr", "");
            // The cancel id is cast to int for the tag, so a cancellation alert replaces an
            // earlier one only when the ids match.
            alert((int) w.optLong("cancel_id", 0), "cancel", "Penumpang membatalkan tempahan",
                    cancelAddr.isEmpty() ? "Penumpang telah membatalkan tempahan yang anda terima."
                                        : "Tempahan dari " + cancelAddr + " telah dibatalkan oleh penumpang.");
        }
        // Amaran kredit komisen bila paras kredit berubah.
        if (w.has("wallet_km")) {
            // A wallet_km that is present but not numeric yields NaN, which is passed to credit()
            // as is.
            double cr = w.optDouble("wallet_km", Double.NaN);
            int prevCred = sp.getInt(K_PREV_CREDIT, DriverWatchLogic.CREDIT_OK);
            DriverWatchLogic.Credit cd = DriverWatchLogic.credit(prevCred, cr);
            // Writes the level only when it changes, so prefs are not rewritten every 3 seconds.
            if (cd.level != prevCred) sp.edit().putInt(K_PREV_CREDIT, cd.level).apply();
            if (cd.ring) {
                // Locale.US keeps a dot as the decimal mark, e.g. 3.456 becomes 3.5.
                String km = String.format(Locale.US, "%.1f", cr);
                // Level 2 gets the empty-balance text; any other ringing level gets the
                // low-balance text.
                if (cd.level == DriverWatchLogic.CREDIT_EMPTY) {
                    // Credit alerts use id 0, so each kind keeps one notification, tagged
                    // drv-credit-empty-0 or drv-credit-low-0, which later ones replace.
                    alert(0, "credit-empty", "Kredit komisen habis",
                        "Baki anda " + km + " km. Anda tidak boleh menerima tempahan sehingga top-up.");
                } else {
                    alert(0, "credit-low", "Kredit komisen rendah",
                        "Baki anda tinggal " + km + " km. Sila top-up supaya tidak terhenti menerima tempahan.");
                }
            }
        }
        if (dec.ringNew) {
            String paddr = w.optString("pending_addr", "");
            String pfare = w.optString("pending_fare", "");
            StringBuilder pendingText = new StringBuilder();
            if (!paddr.isEmpty()) pendingText.append(paddr);
            // Example: address Jalan X with fare 12.50 gives "Jalan X - RM 12.50"; a fare alone
            // gives "RM 12.50"; with neither, the generic text is used.
            if (!pfare.isEmpty()) { if (pendingText.length() > 0) pendingText.append(" - "); pendingText.append("RM ").append(pfare); }
            alert((int) w.optLong("pending_id", 0), "new",
                "Tempahan baharu di peta",
                pendingText.length() > 0 ? pendingText.toString() : "Ada tempahan menunggu. Buka aplikasi untuk menerima.");
        }
        return true;
    }

    // poll() berjalan di thread io; hentikan servis melalui thread utama.
    private void stopSelfSafe() {
        // Posted to the main thread; if posting throws, stopSelf is called directly from the io
        // thread instead.
        try { handler.post(new Runnable() { @Override public void run() {
            try { stopForeground(true); } catch (Throwable ignored) {}
            stopSelf();
        } }); } catch (Throwable t) { stopSelf(); }
    }

    // ---------------- HTTP GET ----------------
    private String httpGet(String url, String token, int[] statusOut) {
        HttpURLConnection h = null;
        try {
            URL u = new URL(url);
            h = (HttpURLConnection) u.openConnection();
            h.setRequestMethod("GET");
            // The 10 s connect and read timeouts bound how long one poll can hold the single io
            // thread.
            h.setConnectTimeout(10000); h.setReadTimeout(10000);
            h.setRequestProperty("Accept", "application/json");
            // The session token travels in this header; poll() treats a 401 or 403 reply as a
            // stale session.
            h.setRequestProperty("X-Driver-Token", token);
            int code = h.getResponseCode();
            // The code is recorded before the body is read, so the caller sees it even for non-200
            // replies, which return null.
            statusOut[0] = code;
            if (code != 200) { Log.w(TAG, "watch HTTP " + code); return null; }
            BufferedReader br = new BufferedReader(new InputStreamReader(h.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            // readLine drops line breaks, so the body arrives as one joined string, which the JSON
            // parser accepts.
            br.close();
            return sb.toString();
        } catch (Throwable t) {
            Log.w(TAG, "watch gagal: " + t.getClass().getSimpleName() + " " + t.getMessage());
            return null;
        } finally {
            // disconnect runs on every path, including exceptions.
            if (h != null) { try { h.disconnect(); } catch (Exception ignored) {} }
        }
    }

    // ---------------- BUNYI (BERULANG) ----------------
    // Bunyi & getaran ikut tetapan pemandu; lihat Ringer.
    private void startRinging() { ringer.start(SoundPrefs.SCOPE_DRV); }
    private void stopRinging() { ringer.stop(); }

    // ---------------- NOTIFICATIONS & CHANNELS ----------------
    private void createChannels() {
        // Channels exist only from API 26; older versions rely on builder priority instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Saluran ONLINE — senyap, tiada badge
        NotificationChannel online = new NotificationChannel(CH_ONLINE, "Pemandu ONLINE", NotificationManager.IMPORTANCE_LOW);
        online.setDescription("Menunjukkan anda sedang ONLINE. Tiada bunyi.");
        online.setShowBadge(false);
        // No sound and no vibration, so the persistent online notice stays silent.
        online.setSound(null, null); online.enableVibration(false);
        nm.createNotificationChannel(online);
        // Saluran ALERT pengawas
        NotificationChannel alert = new NotificationChannel(CH_ALERT, "Tempahan pemandu", NotificationManager.IMPORTANCE_HIGH);
        alert.setDescription("Tempahan baharu di peta dan pembatalan oleh penumpang.");
        // Alerts bypass Do Not Disturb and show full content on the lock screen.
        alert.setBypassDnd(true);
        alert.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        alert.enableVibration(false); alert.setSound(null, null); // bunyi dikawal app, bukan channel OS
        nm.createNotificationChannel(alert);
    }

    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every call uses request code 10, and with FLAG_UPDATE_CURRENT they all resolve to the
        // same PendingIntent; FLAG_IMMUTABLE is added from API 23.
        return PendingIntent.getActivity(this, 10, i, Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification onlineNotification() {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH_ONLINE) : new Notification.Builder(this);
        b.setContentTitle("Anda ONLINE")
         .setContentText("Menunggu tempahan. Anda akan dimaklumkan bila ada tempahan di peta.")
         .setSmallIcon(R.drawable.ic_stat_car)
         .setOngoing(true)
         .setContentIntent(openApp());
        // Below API 26 the low priority takes the place of the LOW channel importance.
        if (Build.VERSION.SDK_INT < 26) { b.setPriority(Notification.PRIORITY_LOW); }
        return b.build();
    }

    private void alert(int id, String kind, String title, String text) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH_ALERT) : new Notification.Builder(this);
        b.setContentTitle(title).setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setSmallIcon(R.drawable.ic_stat_car)
         .setContentIntent(openApp()).setAutoCancel(true);
        // PRIORITY_MAX takes the place of the HIGH alert channel on versions without channels.
        if (Build.VERSION.SDK_INT < 26) { b.setPriority(Notification.PRIORITY_MAX); }
        // Notification vibration follows the driver's mode; on API 26 and later the channel's
        // disabled vibration applies instead.
        if (SoundPrefs.wantVibrate(SoundPrefs.mode(this, SoundPrefs.SCOPE_DRV)))
            b.setVibrate(new long[]{0, 900, 500, 900, 500, 900, 1200});
        b.setCategory(Notification.CATEGORY_ALARM);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        // From API 29 the alert also carries a full-screen intent that opens the app.
        if (Build.VERSION.SDK_INT >= 29)
            b.setFullScreenIntent(openApp(), true);
        // Tag unik per jenis+id supaya amaran berbeza tidak saling menimpa.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Same id with a distinct tag, e.g. drv-new-42: alerts of different kind or id stay
            // side by side, while a repeat of the same tag replaces its own.
            nm.notify("drv-" + kind + "-" + id, NOTI_ALERT, b.build());
        } catch (Exception ignored) {}
        // Mulakan bunyi/getaran di thread UI.
        try { handler.post(new Runnable() { @Override public void run() {
            // alert() is called from poll() on the io thread; ringing is posted to the main
            // thread, where ringStop and the handler callbacks are handled.
            try { startRinging(); } catch (Throwable t) { Log.w(TAG, "dering gagal: " + t); }
        } }); } catch (Throwable t) { try { startRinging(); } catch (Throwable ignored) {} } }

    @Override public void onDestroy() {
        try { stopRinging(); } catch (Exception ignored) {}
        // Releasing here keeps the lock from lingering until its 60 s timeout.
        releaseWake();
        // Removing the queued tick, clearing ticker and shutting down the executor end the loop;
        // shutdownNow also tries to interrupt a poll in progress.
        if (handler != null && ticker != null) handler.removeCallbacks(ticker);
        ticker = null;
        if (io != null) { try { io.shutdownNow(); } catch (Throwable ignored) {} }
        io = null;
        super.onDestroy();
    }
}
