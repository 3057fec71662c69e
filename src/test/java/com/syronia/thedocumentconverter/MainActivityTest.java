/*
 * Drives MainActivity through its Robolectric lifecycle and checks Countly's persisted request
 * queue. It expects a begin_session request carrying the app key after setup and an end_session
 * request after stop. It reaches Countly's private connection queue by reflection to read the
 * server URL. Finally it leaves a breadcrumb through the activity's Analytics and polls
 * Helpshift's preferences until the breadcrumb appears.
 */
package com.syronia.thedocumentconverter;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import ly.count.android.api.Countly;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void haltCountly() {
        Countly.sharedInstance().halt();
    }

    @Test
    public void startBeginsAndStopEndsTheSessionAndBreadcrumbsReachHelpshift() throws Exception {
        // setup runs create, start and resume, so onStart has already queued the begin-session
        // request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences countly = context.getSharedPreferences("COUNTLY_STORE", Context.MODE_PRIVATE);
        String[] requests = countly.getString("CONNECTIONS", "").split("===");
        assertTrue(requests[0].startsWith("app_key=" + context.getString(R.string.countly_app_key) + "&"));
        assertTrue(requests[0].contains("&begin_session=1"));
        // Requests carry file paths and error details, so they go over TLS.
        Method queue = Countly.class.getDeclaredMethod("getConnectionQueue");
        // getConnectionQueue is not public, so it is made accessible before it is invoked; the
        // same applies to getServerURL below.
        queue.setAccessible(true);
        Object connections = queue.invoke(Countly.sharedInstance());
        Method serverURL = connections.getClass().getDeclaredMethod("getServerURL");
        serverURL.setAccessible(true);
        assertTrue(((String) serverURL.invoke(connections)).startsWith("https://"));

        controller.stop();
        requests = countly.getString("CONNECTIONS", "").split("===");
        // The end-session request is expected to be the last one queued.
        assertTrue(requests[requests.length - 1].contains("&end_session=1"));

        assertTrue(controller.get().analytics.leaveBreadcrumb("Opened converter"));
        // Helpshift stores the breadcrumb on its own thread.
        SharedPreferences helpshift = context.getSharedPreferences("HSJsonData", Context.MODE_PRIVATE);
        // Polls up to 50 times at 100 ms, about five seconds, before the final assertion. The
        // quotes in that assertion match the breadcrumb stored as a JSON string.
        for (int wait = 0; wait < 50 && !helpshift.getString("breadCrumbs", "").contains("Opened converter"); wait++) {
            Thread.sleep(100);
        }
        assertTrue(helpshift.getString("breadCrumbs", "").contains("\"Opened converter\""));
    }
}
