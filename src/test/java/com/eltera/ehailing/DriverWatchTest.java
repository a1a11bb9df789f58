/*
 * Checks the driver watch service through WebBridge against the local stub server. Going online
 * records a service start, and `online` builds that service with Robolectric from the recorded
 * intent. The server is changed from the test, and the test waits for the result to appear as a
 * tagged notification or as the service stopping itself. Tests share the server and the
 * K_PREV_PENDING preference, and `end` destroys the last service built.
 */
package com.eltera.ehailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import ehstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DriverWatchTest {
    /**
     * One server serves every test, so every test that creates a booking cancels it before it
     * ends.
     */
    private final StubServer server = TestSite.SERVER;
    private WebBridge bridge;
    /**
     * Kept in a field so `end` can destroy the service even when an assertion fails partway
     * through a test.
     */
    private ServiceController<DriverWatchService> watch;

    @Before public void page() { bridge = new WebBridge(TestSite.app()); }

    @After public void end() { if (watch != null) watch.destroy(); }

    /** Goes online as the page does and runs the watch service that the bridge started. */
    private DriverWatchService online(String token) {
        bridge.setDriverState("1", token, "Ali");
        Intent i = shadowOf(TestSite.app()).getNextStartedService();
        assertEquals(DriverWatchService.class.getName(), i.getComponent().getClassName());
        // Robolectric only records started services and does not run them, so the recorded intent
        // is fed to `buildService`, and `startCommand(0, 1)` delivers it once.
        watch = Robolectric.buildService(DriverWatchService.class, i).create().startCommand(0, 1);
        return watch.get();
    }

    private void firstPoll() throws InterruptedException {
        // The -1 default means no poll has stored a count yet. Waiting for a real count keeps
        // every later server change after the service's first poll.
        TestSite.await(() -> TestSite.prefs().getInt(DriverWatchService.K_PREV_PENDING, -1) >= 0);
    }

    private void alerted(String tag) throws InterruptedException {
        // Waits until a notification with id 9402 appears under this tag.
        TestSite.await(() -> TestSite.notification(tag, 9402) != null);
    }

    @Test public void newBookingAndPassengerCancelRing() throws InterruptedException {
        // The second argument is the flag that is set to false later to take the driver offline on
        // the server. The third is the credit that `creditGoesLowThenEmpty` lowers.
        server.driver("d-new", true, 100);
        online("d-new");
        firstPoll();
        long id = server.booking("Jalan Ampang", "12.50");
        alerted("drv-new-" + id);
        // The expected text puts the place and the fare together: "Jalan Ampang - RM 12.50".
        assertEquals("Jalan Ampang - RM 12.50", TestSite.text(TestSite.notification("drv-new-" + id, 9402)));

        assertTrue(server.accept(id, "d-new"));
        long other = server.booking("Jalan Duta", "8.00");
        // Once the driver holds the accepted trip, the only pending booking is `other`. The test
        // waits for the service to count it, then expects no new-booking alert for it.
        TestSite.await(() -> TestSite.prefs().getInt(DriverWatchService.K_PREV_PENDING, -1) == 1);
        assertNull("no new booking during a trip", TestSite.notification("drv-new-" + other, 9402));

        server.cancel(id);
        // Cancelling the trip the driver accepted raises an alert under the drv-cancel tag, and
        // its text names the pickup.
        alerted("drv-cancel-" + id);
        assertTrue(TestSite.text(TestSite.notification("drv-cancel-" + id, 9402)).contains("Jalan Ampang"));
        server.cancel(other);
    }

    @Test public void creditGoesLowThenEmpty() throws InterruptedException {
        server.driver("d-credit", true, 100);
        online("d-credit");
        firstPoll();
        // Dropping the credit from 100 to 10 is expected to raise the credit-low alert with "10.0
        // km" in its text. Dropping it to 0 raises credit-empty.
        server.driver("d-credit", true, 10);
        alerted("drv-credit-low-0");
        assertTrue(TestSite.text(TestSite.notification("drv-credit-low-0", 9402)).contains("10.0 km"));
        server.driver("d-credit", true, 0);
        alerted("drv-credit-empty-0");
    }

    @Test public void stopsOnUnknownTokenServerOfflineAndLocalOffline() throws InterruptedException {
        // A token the server was never given makes the service stop itself.
        DriverWatchService unknown = online("d-nobody");
        TestSite.await(() -> shadowOf(unknown).isStoppedBySelf());
        // `online` replaces `watch`, so the previous service is destroyed here; `end` reaches only
        // the last one.
        watch.destroy();

        server.driver("d-off", true, 100);
        DriverWatchService byServer = online("d-off");
        firstPoll();
        server.driver("d-off", false, 100);
        TestSite.await(() -> shadowOf(byServer).isStoppedBySelf());
        watch.destroy();

        server.driver("d-local", true, 100);
        DriverWatchService local = online("d-local");
        firstPoll();
        // Going offline on the page is expected both to call stopService and to make the running
        // instance stop itself.
        bridge.setDriverState("0", "d-local", "Ali");
        assertEquals(DriverWatchService.class.getName(),
                shadowOf(TestSite.app()).getNextStoppedService().getComponent().getClassName());
        TestSite.await(() -> shadowOf(local).isStoppedBySelf());
    }

    @Test public void stopAlarmSilencesAndPollingGoesOn() throws InterruptedException {
        Vibrator vibrator = (Vibrator) TestSite.app().getSystemService(Context.VIBRATOR_SERVICE);
        server.driver("d-ring", true, 100);
        online("d-ring");
        firstPoll();
        long id = server.booking("Jalan Raja", "5.00");
        alerted("drv-new-" + id);
        TestSite.await(() -> shadowOf(vibrator).isVibrating());

        // While online, `stopAlarm` sends ACTION_SILENCE as a new start intent, which is delivered
        // as command 2 to the same service.
        bridge.stopAlarm();
        Intent silence = shadowOf(TestSite.app()).getNextStartedService();
        assertEquals(DriverWatchService.ACTION_SILENCE, silence.getAction());
        watch.withIntent(silence).startCommand(0, 2);
        // The check runs straight after the command, so the vibration must end synchronously.
        assertFalse(shadowOf(vibrator).isVibrating());

        // Silencing leaves polling running, so a later credit drop still raises an alert.
        server.driver("d-ring", true, 10);
        alerted("drv-credit-low-0");
        server.cancel(id);
    }

    @Test public void stopAlarmStartsNothingWhenOffline() {
        bridge.stopAlarm();
        // This test sets no driver state, so `stopAlarm` is expected to start no service.
        assertNull(shadowOf(TestSite.app()).getNextStartedService());
    }
}
