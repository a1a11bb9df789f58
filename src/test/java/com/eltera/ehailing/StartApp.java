/*
 * The start: run from the README's start command under Robolectric, it creates the app from the
 * manifest, launches MainActivity and prints the address shown and the bridges' JS names.
 */
package com.eltera.ehailing;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        System.out.println("MainActivity shows " + web.getLastLoadedUrl());
        for (String name : new String[] {"EHBridge", "EHSound"}) {
            if (web.getJavascriptInterface(name) != null) System.out.println("bridge " + name);
        }
        WebBridge bridge = (WebBridge) web.getJavascriptInterface("EHBridge");
        bridge.syncPush();
        for (int i = 0; i < 50 && !"1".equals(bridge.pushReady()); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        System.out.println("pushReady " + bridge.pushReady());
    }
}
