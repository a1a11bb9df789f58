/*
 * Checks that the push token from FirebaseMessaging is kept in "eh_native" and sent to the test
 * server only when a passenger session exists. The server records tokens by passenger token.
 */
package com.eltera.ehailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private WebBridge bridge;

    @Before public void page() {
        assertTrue(TestSite.SERVER.port() > 0);
        bridge = new WebBridge(TestSite.app());
    }

    @Test public void passengerSessionGetsThePushToken() throws InterruptedException {
        assertEquals("0", bridge.pushReady());
        bridge.setPassengerToken("p-push");
        String token = TestSite.prefs().getString("fcm_token", "");
        assertEquals("1", bridge.pushReady());
        // The hint must start with the token's first 14 characters, so the token needs at least
        // 14.
        assertTrue(bridge.pushTokenHint().startsWith(token.substring(0, 14)));
        assertTrue(bridge.pushDiagnostics().startsWith("fcm=1|pax=1|"));
        // `register` runs on its own thread, so the test waits until the server has the token
        // under "p-push".
        TestSite.await(() -> token.equals(TestSite.SERVER.pushToken("p-push")));
    }

    @Test public void noSessionKeepsTheTokenAndSendsNothing() throws InterruptedException {
        bridge.syncPush();
        String token = PushRegistrar.token(TestSite.app());
        assertFalse(token.isEmpty());
        bridge.syncPush();
        assertEquals(token, PushRegistrar.token(TestSite.app()));
        assertTrue(bridge.pushDiagnostics().startsWith("fcm=1|pax=0|"));
        // The pause gives any register thread time to reach the server before the test checks that
        // nothing arrived under an empty passenger token.
        Thread.sleep(300);
        assertNull(TestSite.SERVER.pushToken(""));
    }
}
