package com.eltera.ehailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    private WebBridge bridge;
    private NotificationManager nm;
    private AlarmManager am;

    @Before public void page() {
        bridge = new WebBridge(TestSite.app());
        nm = (NotificationManager) TestSite.app().getSystemService(Context.NOTIFICATION_SERVICE);
        am = (AlarmManager) TestSite.app().getSystemService(Context.ALARM_SERVICE);
    }

    /** Sets the retired tick alarm the way the old app did. */
    private void scheduleTick() {
        Intent tick = new Intent(TestSite.app(), AlarmTickReceiver.class).setAction(AlarmTickReceiver.ACTION_TICK);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(TestSite.app(),
                9201, tick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    private Intent opened() { return shadowOf(TestSite.app()).getNextStartedActivity(); }

    @Test public void startRemovesTheOldDriverNotifications() {
        Notification n = new Notification.Builder(TestSite.app(), "eh_online").setSmallIcon(R.drawable.ic_stat_car).build();
        for (String ch : new String[] {"eh_online", "eh_orders_v2", "eh_orders", "eh_keep"}) {
            nm.createNotificationChannel(new NotificationChannel(ch, ch, NotificationManager.IMPORTANCE_HIGH));
        }
        nm.notify(9001, n);
        nm.notify(9002, n);
        nm.notify(9003, n);
        scheduleTick();

        ((EHApp) TestSite.app()).onCreate();
        assertSame(TestSite.app(), FirebaseApp.getInstance().getApplicationContext());
        assertEquals(1, shadowOf(nm).size());
        assertNull(nm.getNotificationChannel("eh_online"));
        assertNull(nm.getNotificationChannel("eh_orders_v2"));
        assertNull(nm.getNotificationChannel("eh_orders"));
        assertTrue(nm.getNotificationChannel("eh_keep") != null);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test public void notificationStateFollowsGrantChannelAndDoNotDisturb() {
        ShadowApplication app = shadowOf(TestSite.app());
        assertEquals("0", bridge.notificationsEnabled());
        assertEquals("off", bridge.notificationSoundStatus());
        assertEquals("fcm=0|pax=0|perm=0|hint=-", bridge.pushDiagnostics());
        bridge.openNotificationSettings();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened().getAction());

        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("1", bridge.notificationsEnabled());
        assertEquals("ok", bridge.notificationSoundStatus());
        nm.createNotificationChannel(new NotificationChannel("eh_drv_alert_c1", "a", NotificationManager.IMPORTANCE_HIGH));
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        assertEquals("dnd", bridge.notificationSoundStatus());
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        assertEquals("ok", bridge.notificationSoundStatus());
        assertEquals("1", bridge.openNotificationSettings());
        Intent channel = opened();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("eh_drv_alert_c1", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        nm.createNotificationChannel(new NotificationChannel("eh_drv_alert_c1", "a", NotificationManager.IMPORTANCE_LOW));
        assertEquals("muted", bridge.notificationSoundStatus());
        nm.createNotificationChannel(new NotificationChannel("eh_drv_alert_c1", "a", NotificationManager.IMPORTANCE_NONE));
        assertEquals("off", bridge.notificationSoundStatus());
    }

    @Test public void batteryPermissionsAndSettingsScreens() {
        PowerManager pm = (PowerManager) TestSite.app().getSystemService(Context.POWER_SERVICE);
        assertEquals("0", bridge.batteryExempt());
        shadowOf(pm).setIgnoringBatteryOptimizations("com.eltera.ehailing", true);
        assertEquals("1", bridge.batteryExempt());
        assertEquals("1", bridge.openBatterySettings());
        Intent details = opened();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.eltera.ehailing", details.getDataString());

        bridge.openSystemSetting("location");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened().getAction());
        bridge.openSystemSetting("notifaccess");
        assertEquals("android.settings.NOTIFICATION_LISTENER_SETTINGS", opened().getAction());
        bridge.openSystemSetting(null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().getAction());

        assertEquals("0", bridge.permissionState("fine"));
        shadowOf(TestSite.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("1", bridge.permissionState("fine"));
        assertEquals("-1", bridge.permissionState("camera"));
        assertEquals("-1", bridge.permissionState("mic"));
        assertEquals("1", bridge.canDrawOverlays());
        assertEquals("android", bridge.platform());
    }

    @Test public void savedImageGoesToDownloadsUnderItsCleanedName() {
        ShadowContentResolver resolver = shadowOf(TestSite.app().getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/2"), new ByteArrayOutputStream());
        String body = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT);

        assertEquals("{\"ok\":true,\"name\":\"my-photo-.PNG\",\"where\":\"Muat Turun/PickUp\"}",
                bridge.saveImage(body, " my photo!.PNG ", "image/png"));
        ContentValues cv = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Download/PickUp", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(3, written.size());
        assertTrue(bridge.saveImage(body, "report", null).contains("\"name\":\"report.jpg\""));
        assertEquals("{\"ok\":false,\"error\":\"empty\"}", bridge.saveImage("", "a.jpg", null));
        assertEquals("{\"ok\":false,\"error\":\"empty\"}", bridge.saveImage("*", "a.jpg", null));
    }

    @Test public void retiredAlarmPartsStayOff() {
        AlarmService alarm = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(alarm).isStoppedBySelf());
        scheduleTick();
        new AlarmTickReceiver().onReceive(TestSite.app(), new Intent(AlarmTickReceiver.ACTION_TICK));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test public void decideRingsOnlyOnFreshChanges() {
        DriverWatchLogic.Out first = DriverWatchLogic.decide(DriverWatchLogic.BASELINE, 0, true, 3, 7, false);
        assertFalse(first.ringNew || first.ringCancel);
        assertEquals(3, first.newPending);
        assertEquals(7, first.newCancelId);
        assertTrue(DriverWatchLogic.decide(0, 7, true, 2, 0, false).ringNew);
        assertFalse(DriverWatchLogic.decide(2, 7, true, 3, 0, false).ringNew);
        assertFalse("muted during a trip", DriverWatchLogic.decide(0, 7, true, 2, 0, true).ringNew);
        assertEquals(0, DriverWatchLogic.decide(0, 7, true, -4, 0, false).newPending);
        DriverWatchLogic.Out cancel = DriverWatchLogic.decide(0, 7, true, 0, 8, false);
        assertTrue(cancel.ringCancel);
        assertEquals(8, cancel.newCancelId);
        assertFalse(DriverWatchLogic.decide(0, 8, true, 0, 8, false).ringCancel);
        assertEquals(8, DriverWatchLogic.decide(0, 8, true, 0, 0, false).newCancelId);
        DriverWatchLogic.Out off = DriverWatchLogic.decide(0, 8, false, 5, 9, false);
        assertFalse(off.ringNew || off.ringCancel);
        assertEquals(DriverWatchLogic.BASELINE, off.newPending);
    }

    @Test public void creditRingsWhenItWorsens() {
        DriverWatchLogic.Credit low = DriverWatchLogic.credit(DriverWatchLogic.CREDIT_OK, 15);
        assertTrue(low.ring);
        assertEquals(DriverWatchLogic.CREDIT_LOW, low.level);
        assertFalse(DriverWatchLogic.credit(DriverWatchLogic.CREDIT_LOW, 10).ring);
        assertTrue(DriverWatchLogic.credit(DriverWatchLogic.CREDIT_LOW, 0).ring);
        assertEquals(DriverWatchLogic.CREDIT_EMPTY, DriverWatchLogic.credit(DriverWatchLogic.CREDIT_OK, -3).level);
        DriverWatchLogic.Credit topUp = DriverWatchLogic.credit(DriverWatchLogic.CREDIT_EMPTY, 15.5);
        assertFalse(topUp.ring);
        assertEquals(DriverWatchLogic.CREDIT_OK, topUp.level);
        DriverWatchLogic.Credit unknown = DriverWatchLogic.credit(DriverWatchLogic.CREDIT_LOW, Double.NaN);
        assertFalse(unknown.ring);
        assertEquals(DriverWatchLogic.CREDIT_LOW, unknown.level);
    }
}
