/*
 * Stores per-account, per-scope sound settings (tone, volume, mode and duration) in the private
 * "eh_native" SharedPreferences file. Each key is a base name, then "_", then a "d_" mark for the
 * drv scope, then an account namespace from ns. The namespace hashes the stored uid (prefixed
 * "u"), or failing that the stored token, or is "guest" when neither is stored. migrateLegacyToUid
 * copies values once from the token namespace to the uid namespace when both exist. Values are
 * normalised on write and on read, so callers always get volume 0–100, a known mode, a listed
 * duration and a catalogue key, and storage errors fall back to defaults instead of throwing.
 */
package com.eltera.ehailing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stor tetapan bunyi dalam [SharedPreferences].
 *
 * Kelantangan ialah sebuah TAHAP (0–100) untuk APLIKASI ini sahaja:
 * 0 = senyap, 100 = kuat. Lalai 100.
 *
 * Tetapan disimpan KEPADA SETIAP AKAUN (ns bawaan uid/token) dan DWI-SKOP
 * pax|drv. Nilai di bawah kunci lama (ns token) dipindah ke kunci uid sekali.
 *
 * MOD bunyi: both (lalai) | sound | vibrate | silent.
 *
 * TEMPOH bunyi — [DURATION_CHOICES] saat: 3 5 8 10 15 20 30. Lalai 10 saat.
 */
public final class SoundPrefs {

    /**
     * The same file also holds the uid and token values that ns and migrateLegacyToUid read.
     */
    public static final String PREFS = "eh_native";

    /** Skop: "drv" untuk pemandu, selebihnya ialah pax. */
    public static final String SCOPE_PAX = "pax";
    public static final String SCOPE_DRV = "drv";

    /** Asas kunci; kunci sebenar = asas + "_" + tanda skop + ns akaun. */
    public static final String K_URI_LEGACY = "snd_uri";
    public static final String K_TITLE_LEGACY = "snd_title";
    public static final String K_TONE = "snd_tone";
    public static final String K_VOLUME = "snd_volume";

    public static final String MODE_SOUND = "sound";
    public static final String MODE_VIBRATE = "vibrate";
    public static final String MODE_SILENT = "silent";
    public static final String MODE_BOTH = "both";
    public static final String MODE_DEFAULT = MODE_BOTH;

    public static final String K_MODE = "snd_mode";
    public static final String K_DURATION = "snd_duration";
    /** Pilihan tempoh bunyi (saat). */
    public static final int[] DURATION_CHOICES = {3, 5, 8, 10, 15, 20, 30};
    public static final int DURATION_DEFAULT = 10;

    private SoundPrefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ── ns bawaan akaun ──

    public static String ns(Context c) { return ns(c, SCOPE_PAX); }
    /**
     * The namespace is recomputed on every key lookup, so changing the stored uid or token
     * immediately switches all settings to that account's keys.
     */
    public static String ns(Context c, String scope) {
        String cleanUid = "";
        String cleanToken = "";
        try {
            // drv reads "drv_uid" and "token"; every other scope reads "pax_uid" and "pax_token".
            String uid = sp(c).getString(SCOPE_DRV.equals(scope) ? "drv_uid" : "pax_uid", "");
            cleanUid = (uid == null) ? "" : uid.trim();
            String tok = sp(c).getString(SCOPE_DRV.equals(scope) ? "token" : "pax_token", "");
            cleanToken = (tok == null) ? "" : tok.trim();
        } catch (Exception ignored) {}
        // "u" is not a hex digit, so a uid namespace can never equal a token namespace. With an
        // empty uid the token hash is used, and with both empty nsForToken returns "guest".
        if (!cleanUid.isEmpty()) return "u" + nsForToken(cleanUid);
        return nsForToken(cleanToken);
    }

    /** Cincang FNV-1a 32-bit (bait rendah setiap aksara) dalam hex; kosong → "guest". */
    public static String nsForToken(String tok) {
        final String token = tok == null ? "" : tok.trim();
        if (token.isEmpty()) return "guest";
        // Starts from the 32-bit FNV offset basis; each step XORs in a byte, multiplies by the FNV
        // prime in a long, keeps the low 32 bits and casts back to int.
        int h = 0x811c9dc5;
        for (int i = 0; i < token.length(); i++) {
            // Only the low 8 bits of each char are mixed in, so characters that differ only above
            // 0xff hash the same.
            h ^= token.charAt(i) & 0xff;
            h = (int) ((h * 0x01000193L) & 0xffffffffL);
        }
        // Gives unsigned hex without leading zeros, so the length varies up to 8 characters.
        return Integer.toHexString(h);
    }

    /**
     * Pax gets no mark, so pax keys look like "snd_tone_<ns>" and drv keys like "snd_tone_d_<ns>".
     */
    private static String mark(String scope) { return SCOPE_DRV.equals(scope) ? "d_" : ""; }

    public static void migrateLegacyToUid(Context c, String scope) {
        try {
            SharedPreferences p = sp(c);
            String uid = p.getString(SCOPE_DRV.equals(scope) ? "drv_uid" : "pax_uid", "");
            String tok = p.getString(SCOPE_DRV.equals(scope) ? "token" : "pax_token", "");
            // Migration needs both a uid and a token; without both there is no source or no
            // target.
            if (uid == null || uid.trim().isEmpty() || tok == null || tok.trim().isEmpty()) return;
            String uidNs = "u" + nsForToken(uid.trim()), tokNs = nsForToken(tok.trim());
            if (uidNs.equals(tokNs)) return;
            String m = mark(scope), flag = "snd_mig_" + m + uidNs;
            // The flag is kept per scope and uid, so migration runs at most once per account and
            // scope even though every getter in SoundBridge calls this.
            if (p.getBoolean(flag, false)) return;
            String[] bases = {K_TONE, K_VOLUME, K_MODE, K_DURATION};
            SharedPreferences.Editor ed = p.edit();
            for (String base : bases) {
                String legacy = base + "_" + m + tokNs, uidKey = base + "_" + m + uidNs;
                // An existing value under the uid key is never overwritten, and missing legacy
                // values are skipped. For example, a volume already saved under the uid stays as
                // it is, while a legacy mode with no uid copy is copied.
                if (p.contains(uidKey) || !p.contains(legacy)) continue;
                // Only Integer and String values are copied, which are the types the setters
                // write.
                Object v = p.getAll().get(legacy);
                if (v instanceof Integer) ed.putInt(uidKey, (Integer) v);
                else if (v instanceof String) ed.putString(uidKey, (String) v);
            }
            // The flag is set even when nothing was copied, so later token values are not migrated
            // for this uid.
            ed.putBoolean(flag, true);
            ed.apply();
        } catch (Exception ignored) {}
    }

    private static String mk(String base, Context c, String scope) {
        // For example, base K_VOLUME with scope drv and a stored uid gives "snd_volume_d_u"
        // followed by the uid's hex hash.
        return base + "_" + mark(scope) + ns(c, scope);
    }

    public static String keyTone(Context c) { return keyTone(c, SCOPE_PAX); }
    public static String keyVolume(Context c) { return keyVolume(c, SCOPE_PAX); }
    public static String keyMode(Context c) { return keyMode(c, SCOPE_PAX); }
    public static String keyDuration(Context c) { return keyDuration(c, SCOPE_PAX); }
    public static String keyTone(Context c, String scope) { return mk(K_TONE, c, scope); }
    public static String keyVolume(Context c, String scope) { return mk(K_VOLUME, c, scope); }
    public static String keyMode(Context c, String scope) { return mk(K_MODE, c, scope); }
    public static String keyDuration(Context c, String scope) { return mk(K_DURATION, c, scope); }

    // ── tempoh bunyi (saat, per-skop) ──

    public static int duration(Context c) { return duration(c, SCOPE_PAX); }
    public static int duration(Context c, String scope) {
        try {
            // A stored value no longer in DURATION_CHOICES reads back as DURATION_DEFAULT.
            return normaliseDuration(sp(c).getInt(keyDuration(c, scope), DURATION_DEFAULT));
        } catch (Exception e) {
            return DURATION_DEFAULT;
        }
    }

    public static void setDuration(Context c, int s) { setDuration(c, SCOPE_PAX, s); }
    public static void setDuration(Context c, String scope, int s) {
        try { sp(c).edit().putInt(keyDuration(c, scope), normaliseDuration(s)).apply(); }
        catch (Exception ignored) {}
    }

    /** Sahkan kepada salah satu pilihan senarai — selain itu sandar kepada lalai. */
    public static int normaliseDuration(int s) {
        // Only an exact match is kept: 12 becomes 10, and 0 becomes 10.
        for (int x : DURATION_CHOICES) if (x == s) return s;
        return DURATION_DEFAULT;
    }

    public static long durationMs(Context c) { return durationMs(c, SCOPE_PAX); }
    public static long durationMs(Context c, String scope) {
        // The 1000L keeps the multiplication in long; for example, 15 gives 15000.
        return duration(c, scope) * 1000L;
    }

    // ── mod bunyi (per-skop) ──

    public static String mode(Context c) { return mode(c, SCOPE_PAX); }
    public static String mode(Context c, String scope) {
        try {
            // A missing key reads as "", which normaliseMode turns into "both".
            return normaliseMode(sp(c).getString(keyMode(c, scope), ""));
        } catch (Exception e) {
            return MODE_DEFAULT;
        }
    }

    public static void setMode(Context c, String mode) { setMode(c, SCOPE_PAX, mode); }
    public static void setMode(Context c, String scope, String mode) {
        try { sp(c).edit().putString(keyMode(c, scope), normaliseMode(mode)).apply(); }
        catch (Exception ignored) {}
    }

    /** Sahkan kepada salah satu daripada 4 nilai — selain itu/null sandar kepada lalai. */
    public static String normaliseMode(String m) {
        String x = m == null ? "" : m.trim().toLowerCase();
        if (MODE_SOUND.equals(x) || MODE_VIBRATE.equals(x)
                || MODE_SILENT.equals(x) || MODE_BOTH.equals(x)) return x;
        return MODE_DEFAULT;
    }

    /** Benar untuk mod sound atau both. */
    public static boolean wantSound(String m) {
        // A null or unknown mode normalises to "both", so both wantSound and wantVibrate return
        // true for it.
        return MODE_SOUND.equals(normaliseMode(m)) || MODE_BOTH.equals(normaliseMode(m));
    }

    /** Benar untuk mod vibrate atau both. */
    public static boolean wantVibrate(String m) {
        return MODE_VIBRATE.equals(normaliseMode(m)) || MODE_BOTH.equals(normaliseMode(m));
    }

    // ── tahap (per-skop) ──

    public static int volume(Context c) { return volume(c, SCOPE_PAX); }
    public static int volume(Context c, String scope) {
        try {
            // The value is clamped on read as well as on write, so any stored int lands in 0–100;
            // a missing key gives 100.
            int v = sp(c).getInt(keyVolume(c, scope), 100);
            if (v < 0) v = 0;
            if (v > 100) v = 100;
            return v;
        } catch (Exception e) {
            return 100;
        }
    }

    public static void setVolume(Context c, int v) { setVolume(c, SCOPE_PAX, v); }
    public static void setVolume(Context c, String scope, int v) {
        try {
            if (v < 0) v = 0;
            if (v > 100) v = 100;
            sp(c).edit().putInt(keyVolume(c, scope), v).apply();
        } catch (Exception ignored) {}
    }

    public static String tone(Context c) { return tone(c, SCOPE_PAX); }
    public static String tone(Context c, String scope) {
        // The pax scope always reports DEFAULT_KEY and ignores any stored pax tone; only drv reads
        // the saved key.
        if (!SCOPE_DRV.equals(scope)) return SoundEngine.DEFAULT_KEY;
        try {
            String t = sp(c).getString(keyTone(c, scope), "");
            // An empty or missing value gives the default, and a stored unknown key becomes
            // DEFAULT_KEY through normalise.
            if (t != null && !t.isEmpty()) return SoundEngine.normalise(t);
        } catch (Exception ignored) {}
        return SoundEngine.DEFAULT_KEY;
    }

    public static void setTone(Context c, String key) { setTone(c, SCOPE_PAX, key); }
    public static void setTone(Context c, String scope, String key) {
        // A null or unknown key is stored as DEFAULT_KEY.
        try { sp(c).edit().putString(keyTone(c, scope), SoundEngine.normalise(key)).apply(); }
        catch (Exception ignored) {}
    }

    /** Label nada semasa (drv=pilihan pengguna, pax=lalai). */
    public static String title(Context c) { return title(c, SCOPE_PAX); }
    /**
     * For pax this is always the title of DEFAULT_KEY.
     */
    public static String title(Context c, String scope) { return SoundEngine.titleOf(tone(c, scope)); }

    public static void reset(Context c) { reset(c, SCOPE_PAX); }
    public static void reset(Context c, String scope) {
        try {
            // The keys are computed for the current account only; other accounts' settings and the
            // migration flags are left untouched.
            SharedPreferences.Editor e = sp(c).edit()
                    .remove(keyTone(c, scope))
                    .remove(keyVolume(c, scope))
                    .remove(keyMode(c, scope))
                    .remove(keyDuration(c, scope));
            // Kunci lama [uri]/[title] hanya dibuang untuk skop pax.
            if (!SCOPE_DRV.equals(scope)) e.remove(K_URI_LEGACY).remove(K_TITLE_LEGACY);
            // apply writes to disk asynchronously, while reads in the same process see the
            // removals immediately.
            e.apply();
        } catch (Exception ignored) {}
    }

    /** 0–100 → gandaan APLIKASI linear 0.0–1.0, min 0.05. */
    public static float gain(int volume) {
        // Same mapping as SoundEngine.vol: 0 gives 0.05, 40 gives 0.4, and 250 is clamped to 100,
        // giving 1.0.
        int c = Math.max(0, Math.min(100, volume));
        float g = c / 100f;
        return g < 0.05f ? 0.05f : g;
    }
}
