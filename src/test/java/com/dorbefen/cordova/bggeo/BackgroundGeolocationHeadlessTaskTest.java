/*
 * Robolectric tests of the headless-event path. Each test fires a library event through
 * BackgroundGeolocation.fireHeadlessEvent and checks what a StubServer receives on the port of
 * Preferences.SERVER_URL. setUp resets the library's singletons and starts the stub, and tearDown
 * stops it. A failed send shows up as the send_fail file in the app's files directory, which
 * waitForFailFile polls.
 */
package com.dorbefen.cordova.bggeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.LibraryReset;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.ActivityChangeEvent;
import com.dorbefen.locationmanager.event.HttpEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.event.PowerSaveChangeEvent;
import com.talsadex.globalmobile.stubs.StubServer;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationHeadlessTaskTest {

    private Context context;
    private StubServer server;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Must run before anything touches BackgroundGeolocation, so that getInstance builds a
        // fresh instance for this test's application.
        LibraryReset.reset();
        context = RuntimeEnvironment.getApplication();
        // The build points Preferences.SERVER_URL at this machine.
        port = URI.create(Preferences.SERVER_URL).getPort();
        server = new StubServer(port);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fire(String name, Object event) {
        BackgroundGeolocation.getInstance(context).fireHeadlessEvent(name, event);
    }

    /**
     * Polls every 100 ms, up to 100 times (about ten seconds), until the file's existence matches
     * the wanted value. It then returns the file's actual state, so a timeout shows up as the
     * wrong boolean.
     */
    private boolean waitForFailFile(boolean exists) throws InterruptedException {
        for (int i = 0; i < 100 && context.getFileStreamPath("send_fail").exists() != exists; i++) {
            Thread.sleep(100);
        }
        return context.getFileStreamPath("send_fail").exists();
    }

    @Test
    public void eventReachesTheServerAsALogEntryWithTheDevice() throws Exception {
        fire(BackgroundGeolocation.EVENT_MOTIONCHANGE, new MotionChangeEvent(true));

        StubServer.Received received = server.next(10);
        assertNotNull(received);
        assertEquals(Preferences.ENDPOINT_LOG, received.path);
        // A single send is one JSON object whose data field is itself a JSON string, so it needs a
        // second parse.
        JSONObject entry = new JSONObject(received.body);
        assertEquals(2, entry.getInt("version"));
        assertEquals("info", entry.getString("level"));
        assertEquals(BackgroundGeolocation.EVENT_MOTIONCHANGE, entry.getString("name"));
        assertTrue(new JSONObject(entry.getString("data")).getBoolean("isMoving"));
        assertEquals("Android", entry.getJSONObject("device").getString("platform"));
        assertEquals(Build.MANUFACTURER, entry.getJSONObject("device").getString("manufacturer"));
    }

    @Test
    public void failedEntryIsKeptAndSentWithTheNextOne() throws Exception {
        // With the stub down, the heartbeat send fails and is kept in send_fail. A new stub on the
        // same port then receives both entries in one array, oldest first, and the file is gone
        // afterwards.
        server.stop();
        fire(BackgroundGeolocation.EVENT_HEARTBEAT, null);
        assertTrue(waitForFailFile(true));

        server = new StubServer(port);
        fire(BackgroundGeolocation.EVENT_POWERSAVECHANGE, new PowerSaveChangeEvent(true));

        JSONArray entries = new JSONArray(server.next(10).body);
        assertEquals(2, entries.length());
        assertEquals(BackgroundGeolocation.EVENT_HEARTBEAT, entries.getJSONObject(0).getString("name"));
        assertEquals(BackgroundGeolocation.EVENT_POWERSAVECHANGE, entries.getJSONObject(1).getString("name"));
        assertFalse(waitForFailFile(false));
    }

    @Test
    public void successfulHttpAndARepeatedActivitySendNothing() throws Exception {
        // The 200 response produces no post, and the second identical activity change is dropped.
        // So exactly one entry arrives, the first activity change, and nothing follows within the
        // short wait.
        fire(BackgroundGeolocation.EVENT_HTTP, new HttpEvent(200, "{}"));
        ActivityTransitionEvent walking = new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1L);
        fire(BackgroundGeolocation.EVENT_ACTIVITYCHANGE, new ActivityChangeEvent(walking));
        fire(BackgroundGeolocation.EVENT_ACTIVITYCHANGE, new ActivityChangeEvent(walking));

        assertEquals(BackgroundGeolocation.EVENT_ACTIVITYCHANGE, new JSONObject(server.next(10).body).getString("name"));
        assertNull(server.next(2));
    }
}
