/*
 * Checks the passenger alert through WebBridge. Arming it records a service start, and the
 * PassengerWatchService built from that intent gets each later recorded intent as a new start
 * command. Alerts are looked up by the "pax-" + orderId tag and NOTI_ALERT id 9502, and the
 * Robolectric vibrator shows whether Ringer is running.
 */
package com.eltera.ehailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PassengerWatchTest {
    private WebBridge bridge;
    private ServiceController<PassengerWatchService> watch;

    @Before public void page() { bridge = new WebBridge(TestSite.app()); }

    private Intent nextStart() { return shadowOf(TestSite.app()).getNextStartedService(); }

    private String alertTitle() {
        // The tag comes from orderId 42 in `announce`, and 9502 is NOTI_ALERT.
        Notification n = TestSite.notification("pax-42", 9502);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test public void armedAlertRingsOnEachNewStatusUntilDisarmed() {
        // `onCreate` builds the foreground notification from pax_body in "eh_native", so the
        // ongoing text shows the body passed here.
        bridge.setPassengerAlert("1", "p1", "42", "Pesanan 42", "Mencari pemandu");
        watch = Robolectric.buildService(PassengerWatchService.class, nextStart()).create().startCommand(0, 1);
        Notification ongoing = shadowOf(watch.get()).getLastForegroundNotification();
        assertEquals("Mencari pemandu", TestSite.text(ongoing));
        // FLAG_ONGOING_EVENT comes from `setOngoing(true)` in `watchNotification`.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        bridge.announcePassengerStatus("accepted", "42", "Pemandu diterima", "Ali datang");
        watch.withIntent(nextStart()).startCommand(0, 2);
        assertEquals("Pemandu diterima", alertTitle());
        Vibrator vibrator = (Vibrator) TestSite.app().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration shows that `ringer.start(SoundPrefs.SCOPE_PAX)` ran under a mode that wants
        // vibration.
        assertTrue(shadowOf(vibrator).isVibrating());

        bridge.announcePassengerStatus("arrived", "42", "Pemandu sampai", "Ali di luar");
        watch.withIntent(nextStart()).startCommand(0, 3);
        assertEquals("Pemandu sampai", alertTitle());
        // "arrived" equals the stored pax_last_status, so `announce` returns early and the title
        // stays "Pemandu sampai".
        bridge.announcePassengerStatus("arrived", "42", "Ulangan", "");
        watch.withIntent(nextStart()).startCommand(0, 4);
        assertEquals("Pemandu sampai", alertTitle());

        // Disarming with "0" is expected to send ACTION_STOP as a start intent and also to call
        // stopService.
        bridge.setPassengerAlert("0", "p1", "42", "", "");
        Intent stop = nextStart();
        assertEquals(PassengerWatchService.ACTION_STOP, stop.getAction());
        watch.withIntent(stop).startCommand(0, 5);
        assertTrue(shadowOf(watch.get()).isStoppedBySelf());
        assertEquals(PassengerWatchService.class.getName(),
                shadowOf(TestSite.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void disarmedPageStartsNothing() {
        // If the alert was never armed, an announced status starts no service.
        bridge.announcePassengerStatus("accepted", "42", "t", "b");
        assertNull(nextStart());
    }
}
