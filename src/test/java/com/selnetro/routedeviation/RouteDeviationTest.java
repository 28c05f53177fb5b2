/*
 * End-to-end Robolectric tests of the RouteDeviation Cordova plugin and the
 * DeviationDetectionService it starts. setUp launches MainActivity as the launcher would and
 * fetches the plugin Cordova created from it. start runs the plugin's start action, then builds
 * and starts the requested service by hand and lists it as running in ActivityManager. fix feeds a
 * simulated GPS location through LocationManager, and nextPost reads the next JSON array a
 * StubServer receives. Each test checks the callback results, the stored state and these posts.
 */
package com.selnetro.routedeviation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.selnetro.routedeviation.controller.StateController;
import com.selnetro.routedeviation.service.DeviationDetectionService;
import com.talsadex.globalmobile.MainActivity;
import com.talsadex.globalmobile.stubs.StubServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RouteDeviationTest {

    private static final double ROUTE_LAT = -23.5505;
    private static final double ROUTE_LNG = -46.6333;

    private Application app;
    private MainActivity activity;
    private CordovaWebView webView;
    private RouteDeviation plugin;
    private StubServer server;
    private final List<PluginResult> results = new ArrayList<>();
    /**
     * Keeps every result in a list instead of sending it to a web view, and lastMessage reads the
     * newest.
     */
    private final CallbackContext callback = new CallbackContext("1", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The app starts as the launcher does; Cordova creates the plugin that config.xml names.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        plugin = (RouteDeviation) webView.getPluginManager().getPlugin("RouteDeviation");
        server = new StubServer(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONArray startArgs(String url, int tryDelay, int maxBatchSize) throws Exception {
        JSONArray points = new JSONArray().put(new JSONObject().put("lat", ROUTE_LAT).put("lng", ROUTE_LNG));
        // Positional arguments: the route points, url, tryDelay, tolerance 50.0, deviceUUID,
        // userId 7, progressiveSendDelay 300 and maxBatchSize. The tests see device-1 and 7 again
        // in the posted events.
        return new JSONArray().put(points).put(url).put(tryDelay).put(50.0).put("device-1").put(7).put(300).put(maxBatchSize);
    }

    private String lastMessage() {
        return results.get(results.size() - 1).getStrMessage();
    }

    /** Starts the listener through the plugin and runs the service it asked for, as the host would. */
    private ServiceController<DeviationDetectionService> start(JSONArray args) {
        assertTrue(plugin.execute("startRouteDeviationListener", args, callback));
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service by itself, so the intent the plugin sent is
        // replayed into a built service.
        ServiceController<DeviationDetectionService> service = Robolectric.buildService(DeviationDetectionService.class, started).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DeviationDetectionService.class);
        // The shadow ActivityManager now lists the service as running, which both isRunning and
        // stop look for.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return service;
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the registered listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray nextPost() throws Exception {
        StubServer.Received received = server.next(10);
        assertNotNull("no post reached the server", received);
        return new JSONArray(received.body);
    }

    @Test
    public void theAppLoadsItsContentPageAndCordovaInitialisesThePlugin() {
        assertEquals("https://localhost/index.html", shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        assertSame(activity, plugin.cordova.getActivity());
        assertSame(webView, plugin.webView);
    }

    @Test
    public void startReportsCreatedAndStartsTheForegroundService() throws Exception {
        start(startArgs(server.url("/events"), 60000, 10));

        assertEquals("Route deviation listener created", lastMessage());
        assertEquals(server.url("/events"), new StateController(app).get().getUrl());
    }

    @Test
    public void startRejectsAnEmptyRouteAndABadArgument() throws Exception {
        // Index 0 is replaced with an empty route, and below, index 2 gets a non-number tryDelay.
        // Neither call may start a service.
        JSONArray empty = startArgs(server.url("/events"), 60000, 10).put(0, new JSONArray());
        plugin.execute("startRouteDeviationListener", empty, callback);
        assertEquals("Expected one non-empty string argument.", lastMessage());

        JSONArray bad = startArgs(server.url("/events"), 60000, 10).put(2, "soon");
        plugin.execute("startRouteDeviationListener", bad, callback);
        assertTrue(lastMessage().startsWith("Error on start route listener: "));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eachFixIsSentMarkedDeviatedOnlyWhenOffTheRoute() throws Exception {
        start(startArgs(server.url("/events"), 60000, 10));

        // 0.01° of latitude is about 1.1 km from the route point, far beyond the 50 m tolerance;
        // 0.0001° is about 11 m, within it.
        fix(ROUTE_LAT + 0.01, ROUTE_LNG);
        JSONObject off = nextPost().getJSONObject(0);
        assertTrue(off.getBoolean("deviated"));
        assertEquals("device-1", off.getString("deviceUUID"));
        assertEquals(7, off.getInt("userId"));

        fix(ROUTE_LAT + 0.0001, ROUTE_LNG);
        assertFalse(nextPost().getJSONObject(0).getBoolean("deviated"));
    }

    @Test
    public void restartedWithoutIntentResendsStoredEventsAndResumesFromTheStoredState() throws Exception {
        int port = server.port();
        String url = server.url("/events");
        server.stop();
        // The stub is down, so this fix's send fails, and destroy then ends the first service
        // while that event is still stored.
        ServiceController<DeviationDetectionService> first = start(startArgs(url, 600000, 10));
        fix(ROUTE_LAT, ROUTE_LNG);
        Thread.sleep(500);
        first.destroy();
        server = new StubServer(port);

        // A sticky service that the system restarts gets no intent.
        Robolectric.buildService(DeviationDetectionService.class).create().get().onStartCommand(null, 0, 2);
        // The first post is the stored on-route fix. The deviated one after it shows that the
        // route and device were read back from the stored state.
        assertFalse(nextPost().getJSONObject(0).getBoolean("deviated"));

        fix(ROUTE_LAT + 0.01, ROUTE_LNG);
        JSONObject event = nextPost().getJSONObject(0);
        assertTrue(event.getBoolean("deviated"));
        assertEquals("device-1", event.getString("deviceUUID"));
    }

    @Test
    public void failedSendsAreStoredAndResentInBatches() throws Exception {
        int port = server.port();
        String url = server.url("/events");
        server.stop();
        // With maxBatchSize 6, the ten stored failures come back as one post of 6 and one of 4,
        // and then nothing more.
        start(startArgs(url, 1500, 6));

        // Fixes back to back: their failures are stored from several network threads at once.
        for (int i = 0; i < 10; i++) {
            fix(ROUTE_LAT, ROUTE_LNG);
        }
        // Gives the failing sends time to reach storage before the stub comes back.
        Thread.sleep(500);
        server = new StubServer(port);

        assertEquals(6, nextPost().length());
        assertEquals(4, nextPost().length());
        assertNull(server.next(1));
    }

    @Test
    public void stopRemovesTheStateAndPendingRetriesAndStopsTheService() throws Exception {
        int port = server.port();
        String url = server.url("/events");
        server.stop();
        ServiceController<DeviationDetectionService> service = start(startArgs(url, 1000, 10));
        fix(ROUTE_LAT, ROUTE_LNG);
        Thread.sleep(300);
        // Makes a bind to the service receive this instance's LocalBinder, so the stop action can
        // reach the running service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeviationDetectionService.class), service.get().onBind(null));

        plugin.execute("stopRouteDeviationListener", new JSONArray(), callback);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Success to stop service", lastMessage());
        // After the stop, no retry reaches the stub restarted on the same port within the wait.
        assertEquals("", new StateController(app).get().getUrl());
        assertEquals(DeviationDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        server = new StubServer(port);
        assertNull("a retry outlived the stop", server.next(2));
    }

    @Test
    public void stopWithoutServiceReportsItIsNotRunning() {
        plugin.execute("stopRouteDeviationListener", new JSONArray(), callback);

        assertEquals("Service isn't running", lastMessage());
    }

    @Test
    public void isRunningAnswersBothWays() throws Exception {
        plugin.execute("isRunning", new JSONArray(), callback);
        // get(0) is the first and only result so far, and its message is a JSON object with an
        // isRunning flag.
        assertFalse(new JSONObject(results.get(0).getMessage()).getBoolean("isRunning"));

        start(startArgs(server.url("/events"), 60000, 10));
        plugin.execute("isRunning", new JSONArray(), callback);
        assertTrue(new JSONObject(results.get(results.size() - 1).getMessage()).getBoolean("isRunning"));
    }
}
