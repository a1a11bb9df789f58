/*
 * Exposes sound settings to a WebView page through @JavascriptInterface methods, each returning a
 * JSON string with an "ok" flag. The unscoped methods always work on the pax scope. The *For
 * variants pass their scope through safeScope, so any value other than "drv" becomes pax. Reads
 * and writes go straight to SoundPrefs, which keys every value by account and scope, and the
 * getters run migrateLegacyToUid first so that values saved under the token-based key are copied
 * before anything is read. soundTest plays a short preview through a fresh SoundEngine without
 * saving anything, and no failure is thrown back to JavaScript.
 */
package com.eltera.ehailing;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jambatan JS ⇄ Java untuk tetapan bunyi: tahap kelantangan, senarai nada
 * tersuai aplikasi, mod (bunyi/getar/senyap/kedua-duanya) dan tempoh bunyi
 * (pilihan dalam SoundPrefs.DURATION_CHOICES).
 */
public class SoundBridge {
    /**
     * Context used for every SharedPreferences access and for building preview engines.
     */
    private final Context ctx;
    public SoundBridge(Context c) { this.ctx = c; }

    /**
     * Migration runs before any read, so the first read after a uid appears sees values copied
     * from the token namespace rather than defaults.
     */
    @JavascriptInterface
    public String soundGet() {
        try {
            // [sounds] senarai tersuai dibina dari KEYS/TITLES — TIADA ringtone sistem.
            // [uri] di-set sama dengan [tone].
            // Tetapan disimpan mengikut akaun (uid).
            SoundPrefs.migrateLegacyToUid(ctx, SoundPrefs.SCOPE_PAX);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("volume", SoundPrefs.volume(ctx));
            o.put("tone", SoundPrefs.tone(ctx));
            o.put("title", SoundPrefs.title(ctx));
            // "uri" mirrors "tone": it carries a catalogue key such as "bunyi_1", not a real URI.
            o.put("uri", SoundPrefs.tone(ctx));
            JSONArray arr = new JSONArray();
            // The list is built by index, so KEYS and TITLES must keep the same length and order;
            // a shorter TITLES would throw, and the whole call would return the error JSON.
            for (int i = 0; i < SoundEngine.KEYS.length; i++) {
                JSONObject it = new JSONObject();
                it.put("key", SoundEngine.KEYS[i]);
                it.put("uri", SoundEngine.KEYS[i]);
                it.put("title", SoundEngine.TITLES[i]);
                it.put("kind", "notification");
                arr.put(it);
            }
            o.put("sounds", arr);
            o.put("mode", SoundPrefs.mode(ctx));
            // has_mode and has_duration are constant true flags that tell the page these fields
            // are present.
            o.put("has_mode", true);
            o.put("duration", SoundPrefs.duration(ctx));
            o.put("has_duration", true);
            JSONArray durs = new JSONArray();
            // Sends the fixed duration list so the page can offer only values that setDuration
            // keeps; any other value is stored as DURATION_DEFAULT.
            for (int d : SoundPrefs.DURATION_CHOICES) durs.put(d);
            o.put("durations", durs);
            return o.toString();
        } catch (Exception e) {
            // The error reply is a literal string, so it does not depend on JSONObject succeeding.
            return "{\"ok\":false,\"error\":\"soundGet gagal\"}";
        }
    }

    /** Simpan tahap & nada. [uri] diabaikan. */
    @JavascriptInterface
    public String soundSet(String volumeRaw, String tone, String uri) {
        int v;
        // String.valueOf turns a null argument into "null", which fails to parse and yields 100. A
        // missing or non-numeric volume therefore means full volume, and a value such as 150 is
        // clamped to 100 by SoundPrefs.
        try { v = Integer.parseInt(String.valueOf(volumeRaw).trim()); }
        catch (Exception e) { v = 100; }
        try {
            SoundPrefs.setVolume(ctx, v);
            // The tone is normalised by SoundPrefs, so an unknown or null key is stored as
            // DEFAULT_KEY.
            SoundPrefs.setTone(ctx, tone);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            // The reply re-reads the stored values, so the page sees the clamped volume. For the
            // pax scope the tone is always DEFAULT_KEY, because SoundPrefs.tone ignores stored pax
            // tones.
            o.put("volume", SoundPrefs.volume(ctx));
            o.put("tone", SoundPrefs.tone(ctx));
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public String soundSetMode(String mode) {
        try {
            // The mode is trimmed and lowercased before checking, so " Sound " is saved as
            // "sound". Unknown or null input is saved as MODE_DEFAULT ("both").
            SoundPrefs.setMode(ctx, mode);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("mode", SoundPrefs.mode(ctx));
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    /** Tempoh bunyi (saat). */
    @JavascriptInterface
    public String soundSetDuration(String raw) {
        int s;
        // Unparseable input falls back to DURATION_DEFAULT. A number outside DURATION_CHOICES,
        // e.g. 7, is also replaced by setDuration, so the reply shows 10.
        try { s = Integer.parseInt(String.valueOf(raw).trim()); }
        catch (Exception e) { s = SoundPrefs.DURATION_DEFAULT; }
        try {
            SoundPrefs.setDuration(ctx, s);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("duration", SoundPrefs.duration(ctx));
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    /** Main preview dengan [tone] & [volume] yang dihantar terus (tanpa simpan). */
    @JavascriptInterface
    public String soundTest(String volumeRaw, String tone) {
        int v;
        try { v = Integer.parseInt(String.valueOf(volumeRaw).trim()); }
        catch (Exception e) { v = 100; }
        try {
            // Each preview gets its own engine that nothing else references, so the 2500 ms
            // timeout is what stops it and releases its player and wake lock.
            SoundEngine eng = new SoundEngine(ctx);
            // tanpa ulangan, berhenti sendiri selepas 2.5s
            eng.play(tone, v, false, 2500L);
            // Returns ok:true even when every tone failed to open, since play reports that only
            // through the log.
            return "{\"ok\":true}";
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    /**
     * Resets the pax scope and returns the defaults it then reads back.
     */
    @JavascriptInterface
    public String soundReset() { return soundResetFor(SoundPrefs.SCOPE_PAX); }

    // ── Varian dwi-skop pax|drv; skop selain "drv" dianggap "pax". ──

    private static String safeScope(String s) {
        // The match is exact and case-sensitive, so "DRV", "" or null all map to pax.
        return SoundPrefs.SCOPE_DRV.equals(s) ? SoundPrefs.SCOPE_DRV : SoundPrefs.SCOPE_PAX;
    }

    /**
     * Returns the same payload as soundGet with the resolved scope echoed, but uses the given
     * scope for migration and every read.
     */
    @JavascriptInterface
    public String soundGetFor(String scope) {
        try {
            String s = safeScope(scope);
            SoundPrefs.migrateLegacyToUid(ctx, s);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("scope", s);
            o.put("volume", SoundPrefs.volume(ctx, s));
            o.put("tone", SoundPrefs.tone(ctx, s));
            o.put("title", SoundPrefs.title(ctx, s));
            o.put("uri", SoundPrefs.tone(ctx, s));
            o.put("mode", SoundPrefs.mode(ctx, s));
            o.put("has_mode", true);
            o.put("duration", SoundPrefs.duration(ctx, s));
            o.put("has_duration", true);
            JSONArray durs = new JSONArray();
            for (int d : SoundPrefs.DURATION_CHOICES) durs.put(d);
            o.put("durations", durs);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < SoundEngine.KEYS.length; i++) {
                JSONObject it = new JSONObject();
                it.put("key", SoundEngine.KEYS[i]);
                it.put("uri", SoundEngine.KEYS[i]);
                it.put("title", SoundEngine.TITLES[i]);
                it.put("kind", "notification");
                arr.put(it);
            }
            o.put("sounds", arr);
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"soundGetFor gagal\"}";
        }
    }

    @JavascriptInterface
    public String soundSetFor(String scope, String volumeRaw, String tone) {
        try {
            String s = safeScope(scope);
            // A nested catch turns a parse failure into volume 100 instead of failing the whole
            // call.
            int v;
            try { v = Integer.parseInt(String.valueOf(volumeRaw).trim()); }
            catch (Exception e) { v = 100; }
            SoundPrefs.setVolume(ctx, s, v);
            // For drv the stored tone is read back; for pax tone() still reports DEFAULT_KEY.
            SoundPrefs.setTone(ctx, s, tone);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("scope", s);
            o.put("volume", SoundPrefs.volume(ctx, s));
            o.put("tone", SoundPrefs.tone(ctx, s));
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public String soundSetModeFor(String scope, String mode) {
        try {
            String s = safeScope(scope);
            SoundPrefs.setMode(ctx, s, mode);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("scope", s);
            o.put("mode", SoundPrefs.mode(ctx, s));
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public String soundSetDurationFor(String scope, String raw) {
        try {
            String s = safeScope(scope);
            int sec;
            // As in soundSetDuration, both unparseable and unlisted values end up as
            // DURATION_DEFAULT.
            try { sec = Integer.parseInt(String.valueOf(raw).trim()); }
            catch (Exception e) { sec = SoundPrefs.DURATION_DEFAULT; }
            SoundPrefs.setDuration(ctx, s, sec);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("scope", s);
            o.put("duration", SoundPrefs.duration(ctx, s));
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public String soundResetFor(String scope) {
        try {
            String s = safeScope(scope);
            // Only the current account's four keys for this scope are removed, so the reads below
            // return the defaults: volume 100, tone DEFAULT_KEY, mode "both", duration 10.
            SoundPrefs.reset(ctx, s);
            JSONObject o = new JSONObject();
            o.put("ok", true);
            o.put("scope", s);
            o.put("volume", SoundPrefs.volume(ctx, s));
            o.put("tone", SoundPrefs.tone(ctx, s));
            o.put("mode", SoundPrefs.mode(ctx, s));
            o.put("duration", SoundPrefs.duration(ctx, s));
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    /** Laporan bunyi untuk penyahpepijatan: sumber setiap nada, nada aktif & kelantangan. */
    @JavascriptInterface
    public String soundDiagnostics() {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", true);
            // Diagnostics always report the pax scope.
            o.put("tone", SoundPrefs.tone(ctx));
            o.put("volume", SoundPrefs.volume(ctx));
            // "account" is the namespace string: "u" plus a hash when a pax uid is stored, the
            // token hash otherwise, or "guest" when neither is stored.
            o.put("account", SoundPrefs.ns(ctx));
            JSONArray arr = new JSONArray();
            for (String k : SoundEngine.KEYS) {
                JSONObject it = new JSONObject();
                it.put("key", k);
                // "res" is true when rawId resolves the key to a non-zero resource id.
                it.put("res", SoundEngine.rawId(k) != 0);
                arr.put(it);
            }
            o.put("tones", arr);
            return o.toString();
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }
}
