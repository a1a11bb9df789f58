/*
 * Exposes Android features to page scripts running in a WebView: every method marked as a
 * JavaScript interface can be called by name from the page, and each one either reads or writes
 * the shared "eh_native" preferences, starts or stops the driver, passenger and alarm services, or
 * opens a system settings screen. Flags come in as strings, so "1" or "true" in any case means on
 * and anything else means off. Results go back as small strings such as "1", "0" or "-1", or as a
 * JSON text, because the page can only read strings. Most methods swallow every failure and return
 * a fallback value, so a call from the page never throws.
 */
package com.eltera.ehailing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.OutputStream;

/** Jambatan JS <-> Java: "native org" untuk WebView. */
public class WebBridge {
    /**
     * Context used for preferences, services and activities; methods that need the activity run
     * only when this is a MainActivity and do nothing otherwise.
     */
    private final Context ctx;
    /**
     * Name of the private preferences file that every method here reads or writes; the services
     * and PushRegistrar receive the same context to look things up.
     */
    public static final String PREFS = "eh_native";

    public WebBridge(Context c) { ctx = c; }

    @JavascriptInterface
    public void setDriverState(String online, String token, String name) {
        // Only "1" or "true", in any case, count as online; null, "0", "yes" or "" all mean
        // offline.
        boolean on = "1".equals(online) || "true".equalsIgnoreCase(online);
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("online", on)
            .putString("token", token == null ? "" : token)
            .putString("name", name == null ? "" : name)
            .apply();
        // The driver watcher runs only when the driver is online and has a non-empty token; online
        // with an empty token still goes to stopService.
        if (on && token != null && !token.isEmpty()) startService(); else stopService();
    }

    @JavascriptInterface
    public void setPassengerAlert(String armed, String token, String orderId, String title, String body) {
        // Same flag rule as setDriverState: "1" or "true" arms the alert.
        boolean on = "1".equals(armed) || "true".equalsIgnoreCase(armed);
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String nextOrder = orderId == null ? "" : orderId;
        String prevOrder = sp.getString("pax_order", "");
        // An order counts as new only when the alert is armed and the id differs from the stored
        // one, for example stored "41" and incoming "42"; a repeat of "41" keeps the stored
        // status.
        boolean newOrder = on && !nextOrder.isEmpty() && !nextOrder.equals(prevOrder);
        SharedPreferences.Editor e = sp.edit().putBoolean("pax_armed", on)
            .putString("pax_token", token == null ? "" : token)
            .putString("pax_order", nextOrder)
            .putString("pax_title", title == null ? "" : title)
            .putString("pax_body", body == null ? "" : body);
        // The last seen status is cleared when disarming or when switching to a new order, so the
        // status from an old order is not carried over to the next one.
        if (!on || newOrder) e.remove("pax_last_status");
        e.apply();
        Intent i = new Intent(ctx, PassengerWatchService.class);
        try {
            // Needs both the armed flag and a non-empty token; otherwise the watcher is told to
            // stop.
            if (on && token != null && !token.isEmpty()) {
                // From Android 8 the service has to be started as a foreground service when it
                // should keep running in the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
                else ctx.startService(i);
            } else {
                // The stop action is sent to the running service first and then stopService is
                // called, so the service gets the stop intent before the system stops it.
                i.setAction(PassengerWatchService.ACTION_STOP);
                ctx.startService(i);
                ctx.stopService(new Intent(ctx, PassengerWatchService.class));
            }
        } catch (Exception ex) {}
    }

    @JavascriptInterface
    public void announcePassengerStatus(String status, String orderId, String title, String body) {
        // A null or empty status is dropped before anything is sent.
        if (status == null || status.isEmpty()) return;
        try {
            // Announcements are passed on only while the passenger alert is armed, so a disarmed
            // page cannot start the watcher.
            if (!ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("pax_armed", false)) return;
            Intent i = new Intent(ctx, PassengerWatchService.class);
            i.setAction(PassengerWatchService.ACTION_ANNOUNCE);
            i.putExtra("status", status);
            int oid = 0;
            // orderId is turned into a number; null becomes the text "null", which fails to parse,
            // so the extra stays 0, as it does for any non-number.
            try { oid = Integer.parseInt(String.valueOf(orderId).trim()); } catch (Exception ignored) {}
            i.putExtra("orderId", oid);
            i.putExtra("title", title == null ? "" : title);
            i.putExtra("body", body == null ? "" : body);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ex) {}
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        // Only works when the bridge holds the activity, since a permission prompt needs a screen.
        if (ctx instanceof MainActivity) ((MainActivity) ctx).askNotifications();
    }

    @JavascriptInterface
    public void setPassengerToken(String token) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("pax_token", token == null ? "" : token).apply();
            // After saving the token, the push token is fetched and synced again so the server
            // receives the new pairing.
            PushRegistrar.fetchTokenThenSync(ctx);
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void setPassengerUid(String uid) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("pax_uid", uid == null ? "" : uid.trim()).apply();
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void setDriverUid(String uid) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("drv_uid", uid == null ? "" : uid.trim()).apply();
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public String pushDiagnostics() {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String fcm = sp.getString("fcm_token", "");
            String paxTok = sp.getString("pax_token", "");
            String hint = "-";
            // Only a short prefix of the push token is shown; a 25-character token becomes its
            // first 10 characters plus an ellipsis, and a token of 10 characters or fewer is shown
            // whole.
            if (fcm != null && !fcm.isEmpty()) hint = fcm.length() <= 10 ? fcm : fcm.substring(0, 10) + "\u2026";
            // Returns pipe-separated fields, for example "fcm=1|pax=0|perm=1|hint=abcdefghij…";
            // the same keys with zeros are the fallback when reading fails.
            return "fcm=" + ((fcm != null && !fcm.isEmpty()) ? "1" : "0")
                + "|pax=" + ((paxTok == null || paxTok.isEmpty()) ? "0" : "1")
                + "|perm=" + notificationsEnabled()
                + "|hint=" + hint;
        } catch (Exception e) {
            return "fcm=0|pax=0|perm=0|hint=-";
        }
    }

    @JavascriptInterface
    public void setBarColor(String hex) {
        try {
            // Only a '#' followed by exactly six hex digits is accepted; short forms like "#fff"
            // or alpha forms like "#80ffffff" are ignored before parsing.
            if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return;
            final int c = android.graphics.Color.parseColor(hex);
            if (ctx instanceof MainActivity) ((MainActivity) ctx).setBarColor(c);
        } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void setKeepAwake(String keep) {
        // Keeps the screen on only for "1" or "true"; any other value turns it off.
        boolean on = "1".equals(keep) || "true".equalsIgnoreCase(keep);
        if (ctx instanceof MainActivity) ((MainActivity) ctx).setKeepScreenOn(on);
    }

    @JavascriptInterface
    public void requestIgnoreBatteryOptimizations() {
        if (ctx instanceof MainActivity) ((MainActivity) ctx).askIgnoreBatteryOptimizations();
    }

    @JavascriptInterface
    public String notificationsEnabled() {
        try {
            // From Android 13 posting notifications needs a runtime permission; older versions
            // only have the app-level notification switch.
            if (Build.VERSION.SDK_INT >= 33) {
                return ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED ? "1" : "0";
            }
            android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            return (nm != null && nm.areNotificationsEnabled()) ? "1" : "0";
        } catch (Exception e) { return "1"; }
    }

    @JavascriptInterface
    public String notificationSoundStatus() {
        try {
            // Checks run from the broadest block down: notifications off for the app, then the
            // alert channel, then Do Not Disturb; the first match decides the result.
            if ("0".equals(notificationsEnabled())) return "off";
            android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return "unknown";
            if (Build.VERSION.SDK_INT >= 26) {
                // When the alert channel does not exist yet, the importance check is skipped and
                // the result rests on the Do Not Disturb check alone.
                android.app.NotificationChannel ch = nm.getNotificationChannel(DriverWatchService.CH_ALERT);
                if (ch != null) {
                    int imp = ch.getImportance();
                    if (imp == android.app.NotificationManager.IMPORTANCE_NONE) return "off";
                    // Importance below HIGH still delivers but without sound or heads-up, reported
                    // as "muted".
                    if (imp < android.app.NotificationManager.IMPORTANCE_HIGH) return "muted";
                }
            }
            if (Build.VERSION.SDK_INT >= 23) {
                int filter = nm.getCurrentInterruptionFilter();
                // Only the total-silence filter counts as "dnd"; priority-only or alarms-only
                // modes fall through to "ok".
                if (filter == android.app.NotificationManager.INTERRUPTION_FILTER_NONE) {
                    boolean soundExempt = false;
                    try { soundExempt = nm.isNotificationPolicyAccessGranted(); } catch (Throwable ignored) {}
                    if (!soundExempt) return "dnd";
                }
            }
            return "ok";
        } catch (Throwable t) {
            return "unknown";
        }
    }

    @JavascriptInterface
    public String openNotificationSettings() {
        String pkg = ctx.getPackageName();
        java.util.ArrayList<Intent> candidates = new java.util.ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel page is offered only when the channel exists and notifications are
                // on, because that page cannot help while app notifications are off.
                boolean channelReady = nm != null && nm.getNotificationChannel(DriverWatchService.CH_ALERT) != null
                    && "1".equals(notificationsEnabled());
                if (channelReady) {
                    candidates.add(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, DriverWatchService.CH_ALERT));
                }
                candidates.add(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
            }
        } catch (Throwable ignored) {}
        // The app details page is always added last as the fallback that exists on every version.
        candidates.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
        // Candidates are tried in order and the first one that opens wins; "0" means none could be
        // started.
        for (Intent i : candidates) {
            try {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                return "1";
            } catch (Throwable ignored) {}
        }
        return "0";
    }

    @JavascriptInterface
    public String batteryExempt() {
        try {
            // Battery optimisation exemptions only exist from Android 6, so older versions are
            // reported as exempt.
            if (Build.VERSION.SDK_INT < 23) return "1";
            android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // "-1" means the state could not be read, as opposed to "0" for not exempt.
            if (pm == null) return "-1";
            return pm.isIgnoringBatteryOptimizations(ctx.getPackageName()) ? "1" : "0";
        } catch (Throwable t) {
            return "-1";
        }
    }

    @JavascriptInterface
    public String openBatterySettings() {
        final String pkg = ctx.getPackageName();
        // Tried from most to least specific: the app details page, the battery optimisation list,
        // then the main settings screen.
        Intent[] candidates = new Intent[] {
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)),
            new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            new Intent(Settings.ACTION_SETTINGS)
        };
        for (Intent i : candidates) {
            try { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i); return "1"; }
            catch (Throwable ignored) {}
        }
        return "0";
    }

    @JavascriptInterface
    public void openSystemSetting(String what) {
        // A null value is handled like any unknown value and opens the app details page.
        if (what == null) what = "";
        try {
            Intent i;
            if ("notifaccess".equals(what)) {
                // The listener settings action is written as a literal string.
                i = new Intent("android.settings.NOTIFICATION_LISTENER_SETTINGS");
            } else if ("location".equals(what)) {
                i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            } else {
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            // If the chosen screen cannot be opened, the app details page is tried once; a second
            // failure is ignored.
            try {
                Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
                details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(details);
            } catch (Exception ignored) {}
        }
    }

    @JavascriptInterface
    public String canDrawOverlays() {
        return "1";
    }

    @JavascriptInterface
    public String permissionState(String kind) {
        try {
            // Returns "-1" for an unknown kind or an undeclared permission, "1" if granted, "0" if
            // not granted or if an error occurs.
            if (kind == null) kind = "";
            String p;
            if ("fine".equals(kind)) p = android.Manifest.permission.ACCESS_FINE_LOCATION;
            else if ("coarse".equals(kind)) p = android.Manifest.permission.ACCESS_COARSE_LOCATION;
            else if ("camera".equals(kind)) p = android.Manifest.permission.CAMERA;
            else return "-1";

            // Permission must be declared in the manifest, otherwise it is unsupported.
            try {
                android.content.pm.PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS);
                // An app with no requested permissions has a null list here, so this counts as not
                // declared.
                if (pi.requestedPermissions == null) return "-1";
                boolean declared = false;
                for (String r : pi.requestedPermissions) {
                    if (p.equals(r)) { declared = true; break; }
                }
                if (!declared) return "-1";
            } catch (Exception ex) {
                return "-1";
            }

            return ctx.checkSelfPermission(p) == android.content.pm.PackageManager.PERMISSION_GRANTED ? "1" : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    @JavascriptInterface
    public String platform() { return "android"; }

    @JavascriptInterface
    public void captureFace() {
        try { if (ctx instanceof MainActivity) ((MainActivity) ctx).captureFace(); } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public String pushReady() {
        // Ready means PushRegistrar has a non-empty token; a failure counts as not ready.
        try { String t = PushRegistrar.token(ctx); return (t != null && !t.isEmpty()) ? "1" : "0"; }
        catch (Exception e) { return "0"; }
    }

    @JavascriptInterface
    public void syncPush() {
        try { PushRegistrar.fetchTokenThenSync(ctx); } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public String pushTokenHint() {
        try {
            String t = PushRegistrar.token(ctx);
            if (t == null || t.isEmpty()) return "";
            // Up to 14 characters are shown, with an ellipsis added when the token is longer.
            return t.length() > 14 ? t.substring(0, 14) + "\u2026" : t;
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public String saveImage(String base64, String filename, String mimeType) {
        try {
            String name = (filename == null ? "" : filename).trim();
            if (name.isEmpty()) name = "gambar.jpg";
            // Every character other than letters, digits, dot, underscore and hyphen becomes a
            // hyphen; "my photo!.PNG" becomes "my-photo-.PNG".
            name = name.replaceAll("[^A-Za-z0-9._-]", "-");
            String lower = name.toLowerCase();
            // The extension check ignores case, so "my-photo-.PNG" is kept, while "report" becomes
            // "report.jpg".
            if (!lower.endsWith(".jpg") && !lower.endsWith(".png") && !lower.endsWith(".pdf") && !lower.endsWith(".zip")) {
                name += ".jpg";
            }
            // The cleaned name has no quotes or backslashes left, so it can be placed directly
            // into the JSON result below.
            String mime = (mimeType == null || mimeType.trim().isEmpty()) ? "image/jpeg" : mimeType.trim();

            if (base64 == null || base64.isEmpty()) return "{\"ok\":false,\"error\":\"empty\"}";
            // Base64 DEFAULT decoding accepts line breaks in the input; invalid input throws and
            // ends up in the error result.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            if (bytes.length == 0) return "{\"ok\":false,\"error\":\"empty\"}";

            // From Android 10 the file goes into the shared Downloads collection under "PickUp"
            // through MediaStore, with no storage permission needed.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS + "/PickUp");
                // The entry is marked pending while bytes are written, so other apps do not see a
                // partly written file.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return "{\"ok\":false,\"error\":\"insert\"}";
                OutputStream os = ctx.getContentResolver().openOutputStream(uri);
                if (os == null) return "{\"ok\":false,\"error\":\"stream\"}";
                try { os.write(bytes); os.flush(); } finally { os.close(); }
                cv.clear();
                // Clearing the pending flag after the stream is closed makes the finished file
                // visible in Downloads.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                ctx.getContentResolver().update(uri, cv, null, null);
                return "{\"ok\":true,\"name\":\"" + name + "\",\"where\":\"Muat Turun/PickUp\"}";
            } else {
                // Before Android 10 the file goes into the app's own external Downloads folder, or
                // its internal files folder when external storage is unavailable.
                File dir = ctx.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) dir = ctx.getFilesDir();
                if (!dir.exists()) dir.mkdirs();
                File f = new File(dir, name);
                java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
                try { fos.write(bytes); fos.flush(); } finally { fos.close(); }
                return "{\"ok\":true,\"name\":\"" + name + "\",\"where\":\"" + dir.getAbsolutePath().replace("\\", "/") + "\"}";
            }
        } catch (Throwable t) {
            // Any failure is reported as its exception class name, for example
            // "error":"FileNotFoundException".
            return "{\"ok\":false,\"error\":\"" + t.getClass().getSimpleName() + "\"}";
        }
    }

    private void startService() {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The baseline is reset only when the watcher goes from off to on, so repeated online
            // calls do not reset it.
            if (!sp.getBoolean("drv_watch_on", false)) DriverWatchService.resetBaseline(ctx);
            sp.edit().putBoolean("drv_watch_on", true).apply();
            Intent i = new Intent(ctx, DriverWatchService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable t) { Log.w("EHBridge", "startService pemandu: " + t); }
    }
    /**
     * Clears the flag first so the next startService counts as a fresh start, then resets the
     * baseline and stops the watcher.
     */
    private void stopService() {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("drv_watch_on", false).apply();
            DriverWatchService.resetBaseline(ctx);
            ctx.stopService(new Intent(ctx, DriverWatchService.class));
        } catch (Throwable ignored) {}
        // The alarm service is stopped in its own try block, so a failure while stopping the
        // watcher still lets the alarm stop.
        try { ctx.stopService(new Intent(ctx, AlarmService.class)); } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void stopAlarm() {
        // Only a watcher that is on is told to go quiet, so a stopped one is not started again.
        try {
            if (!ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("drv_watch_on", false)) return;
            ctx.startService(new Intent(ctx, DriverWatchService.class).setAction(DriverWatchService.ACTION_SILENCE));
        } catch (Throwable t) { Log.w("EHBridge", "stopAlarm: " + t); }
    }
}
