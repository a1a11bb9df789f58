/*
 * Checks SoundBridge's JSON settings per scope ("pax" and "drv"). Covers clamping and fallback of
 * bad values, moving settings kept under session tokens onto a uid account once, and previewing a
 * bundled tone through Robolectric's MediaPlayer shadow.
 */
package com.eltera.ehailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundBridgeTest {
    private WebBridge bridge;
    private SoundBridge sound;

    @Before public void page() {
        bridge = new WebBridge(TestSite.app());
        sound = new SoundBridge(TestSite.app());
    }

    @Test public void eachScopeKeepsItsOwnSettingsAndFallsBack() throws JSONException {
        // The pax call keeps volume 40 but reports tone bunyi_1. The drv call reports bunyi_5 and
        // clamps volume 150 to 100.
        JSONObject pax = new JSONObject(sound.soundSet("40", "bunyi_5", null));
        assertEquals(40, pax.getInt("volume"));
        assertEquals("bunyi_1", pax.getString("tone"));
        JSONObject drv = new JSONObject(sound.soundSetFor("drv", "150", "bunyi_5"));
        assertEquals(100, drv.getInt("volume"));
        assertEquals("bunyi_5", drv.getString("tone"));
        // "DRV" does not match "drv", so the call falls back to the pax scope.
        assertEquals("pax", new JSONObject(sound.soundSetFor("DRV", "x", "nope")).getString("scope"));
        // " Vibrate " comes back as "vibrate". The unknown mode "loud" comes back as "both".
        assertEquals("vibrate", new JSONObject(sound.soundSetModeFor("drv", " Vibrate ")).getString("mode"));
        assertEquals("both", new JSONObject(sound.soundSetMode("loud")).getString("mode"));
        assertEquals(30, new JSONObject(sound.soundSetDurationFor("drv", "30")).getInt("duration"));
        // A duration of 7 comes back as 10, while 30 is kept as given.
        assertEquals(10, new JSONObject(sound.soundSetDuration("7")).getInt("duration"));

        JSONObject got = new JSONObject(sound.soundGetFor("drv"));
        assertEquals("Titisan Air", got.getString("title"));
        assertEquals("vibrate", got.getString("mode"));
        assertEquals(8, got.getJSONArray("sounds").length());
        // Pax volume reads 100 here, not the 40 set earlier. The only pax write of volume in
        // between is the "DRV" call with "x".
        assertEquals(100, new JSONObject(sound.soundGet()).getInt("volume"));

        // Resetting drv restores bunyi_1, "both" and 10 and leaves pax volume at 100.
        JSONObject reset = new JSONObject(sound.soundResetFor("drv"));
        assertEquals("bunyi_1", reset.getString("tone"));
        assertEquals("both", reset.getString("mode"));
        assertEquals(10, reset.getInt("duration"));
        assertEquals(100, new JSONObject(sound.soundGet()).getInt("volume"));
        assertEquals(100, new JSONObject(sound.soundReset()).getInt("volume"));
    }

    @Test public void tokenSettingsMoveToTheUidOnce() throws JSONException {
        // Before any session is set, settings belong to the "guest" account.
        assertEquals("guest", new JSONObject(sound.soundDiagnostics()).getString("account"));
        // With state "0" the token is known without going online, and the next setting is stored
        // under that token's account.
        bridge.setDriverState("0", "t-drv", "Ali");
        sound.soundSetFor("drv", "30", "bunyi_4");
        bridge.setPassengerAlert("0", "t-pax", "", "", "");
        sound.soundSetMode("sound");
        String tokenAccount = new JSONObject(sound.soundDiagnostics()).getString("account");
        assertNotEquals("guest", tokenAccount);

        // " uid-9 " and "uid-9" are expected to reach the same account, to which the token-held
        // settings move.
        bridge.setDriverUid(" uid-9 ");
        bridge.setPassengerUid("uid-9");
        JSONObject drv = new JSONObject(sound.soundGetFor("drv"));
        assertEquals(30, drv.getInt("volume"));
        assertEquals("bunyi_4", drv.getString("tone"));
        assertEquals("sound", new JSONObject(sound.soundGet()).getString("mode"));

        // Setting the t-drv token again after the move does not copy the old token settings back,
        // so volume stays 60.
        sound.soundSetFor("drv", "60", "bunyi_4");
        bridge.setDriverState("0", "t-drv", "Ali");
        assertEquals(60, new JSONObject(sound.soundGetFor("drv")).getInt("volume"));
        JSONObject diag = new JSONObject(sound.soundDiagnostics());
        assertTrue(diag.getString("account").startsWith("u"));
        JSONArray tones = diag.getJSONArray("tones");
        // Every listed tone is expected to report a bundled resource.
        for (int i = 0; i < tones.length(); i++) assertTrue(tones.getJSONObject(i).getBoolean("res"));
    }

    @Test public void previewPlaysTheBundledToneThenStops() {
        // The shadow player can only prepare a source that has registered media info, here 5000 ms
        // long.
        DataSource tone = DataSource.toDataSource(TestSite.app(), SoundEngine.uriFor(TestSite.app(), "bunyi_3"));
        ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each player as it is created so the preview's player can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        assertEquals("{\"ok\":true}", sound.soundTest("80", "bunyi_3"));
        MediaPlayer player = players.get(players.size() - 1);
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(tone, shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        // A volume of "80" reaches the player as 0.8f.
        assertEquals(0.8f, shadow.getLeftVolume(), 0.001f);
        // After 2500 ms on the main looper the preview player is expected to have reached END.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }
}
