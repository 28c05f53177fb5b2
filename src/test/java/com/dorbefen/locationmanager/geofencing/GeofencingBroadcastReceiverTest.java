/*
 * Drives GeofencingBroadcastReceiver with a hand-built geofence intent and checks what follows:
 * the EventBus posts caught by Posted, the locations kept in the library's location DAO, what the
 * StubServer at the configured url receives, and when the receiver's wake lock is released. setUp
 * resets the library, writes the stub's url into the config preferences, registers Posted and
 * inserts a home geofence row straight into the library's database. tearDown undoes the
 * registrations and stops the stub.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.dorbefen.locationmanager.LibraryReset;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.talsadex.globalmobile.stubs.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofencingBroadcastReceiverTest {

    /**
     * The geofence centre and the triggering fix share these coordinates, so the fix lies inside
     * the 200 m circle.
     */
    private static final double LAT = 45.5;
    private static final double LNG = -73.6;

    /** What the library posts on EventBus. */
    public static class Posted {
        /**
         * The tests read these lists right after enter returns, so the library's posts must have
         * reached the subscriber by then.
         */
        final List<TSLocation> locations = new ArrayList<>();
        final List<GeofenceEvent> geofenceEvents = new ArrayList<>();

        @Subscribe
        public void onLocation(TSLocation location) {
            locations.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            geofenceEvents.add(event);
        }
    }

    /** A subscriber that would persist the locations itself. */
    public static class Persister {
        final List<PersistEvent> persisted = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            persisted.add(event);
        }
    }

    private Context context;
    private StubServer server;
    /**
     * JUnit builds a new test instance for each method, so both subscribers start with empty lists
     * in every test.
     */
    private final Posted posted = new Posted();
    private final Persister persister = new Persister();

    @Before
    public void setUp() throws Exception {
        LibraryReset.reset();
        context = RuntimeEnvironment.getApplication();
        server = new StubServer(0);
        // commit rather than apply, so the url is written to disk before the library reads its
        // config.
        context.getSharedPreferences(TSConfig.PREFS_NAME, 0).edit().putString("url", server.url("/locations")).commit();
        EventBus.getDefault().register(posted);

        // Opens the library's database through its DAO before the raw insert below writes into its
        // geofences table.
        BackgroundGeolocation.getLocationDAO(context).all();
        ContentValues home = new ContentValues();
        home.put("identifier", "home");
        home.put("latitude", LAT);
        home.put("longitude", LNG);
        home.put("radius", 200f);
        // Mode 0 is MODE_PRIVATE.
        SQLiteDatabase db = context.openOrCreateDatabase("tslocationmanager.db", 0, null);
        db.insert("geofences", null, home);
        db.close();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(posted);
        // Only one test registers the persister, hence the check.
        if (EventBus.getDefault().isRegistered(persister)) {
            EventBus.getDefault().unregister(persister);
        }
        server.stop();
    }

    /** The intent that Play Services sends for an entered geofence. */
    private void enter(String requestId) {
        Geofence fence = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(LAT, LNG, 200f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
        ArrayList<byte[]> fences = new ArrayList<>();
        // Each fence goes into the list extra in its SafeParcelable byte form.
        fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
        Location location = new Location("fused");
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());

        Intent intent = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // Called directly rather than through a broadcast, so the effects of handling can be
        // asserted as soon as it returns.
        new GeofencingBroadcastReceiver().onReceive(context, intent);
    }

    private int stored() {
        return BackgroundGeolocation.getLocationDAO(context).all().size();
    }

    /** The receiver's background task keeps its wake lock until a second after the handling. */
    private void assertTaskStoppedASecondLater() {
        // The lock must still be held right after handling and be released once the main looper
        // has run one second of delayed work.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void knownGeofencePostsPersistsAndSyncsTheLocation() throws Exception {
        enter("home");

        assertEquals(1, posted.locations.size());
        assertEquals(1, posted.geofenceEvents.size());
        assertEquals("home", posted.geofenceEvents.get(0).getGeofence().identifier);

        StubServer.Received sync = server.next(10);
        assertNotNull(sync);
        assertEquals("/locations", sync.path);
        JSONArray locations = new JSONArray(sync.body);
        assertEquals(1, locations.length());
        assertEquals(LAT, locations.getJSONObject(0).getJSONObject("coords").getDouble("latitude"), 1e-9);
        // The synced rows are removed later. This loop polls up to 100 times at 100 ms, idling the
        // main looper each time so that posted work runs, until the store is empty.
        for (int i = 0; i < 100 && stored() > 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, stored());
        assertTaskStoppedASecondLater();
    }

    @Test
    public void withoutAutoSyncTheLocationIsKeptAndTheTaskStops() throws Exception {
        // With autoSync false, the location is stored but not sent, so nothing reaches the server
        // within the short wait.
        context.getSharedPreferences(TSConfig.PREFS_NAME, 0).edit().putBoolean("autoSync", false).commit();

        enter("home");

        assertEquals(1, stored());
        assertTaskStoppedASecondLater();
        assertNull(server.next(1));
    }

    @Test
    public void unknownGeofencePostsNoGeofenceEvent() throws Exception {
        // No geofence row has this id. The location is still posted, but there is no geofence
        // event, nothing is stored and nothing is sent.
        enter("elsewhere");

        assertEquals(1, posted.locations.size());
        assertTrue(posted.geofenceEvents.isEmpty());
        assertEquals(0, stored());
        assertNull(server.next(1));
        assertTaskStoppedASecondLater();
    }

    @Test
    public void persistSubscriberWithoutLicensedPluginPersistsNothing() throws Exception {
        // With a PersistEvent subscriber present and no licensed plugin, no PersistEvent reaches
        // that subscriber and the library stores nothing either.
        EventBus.getDefault().register(persister);

        enter("home");

        assertEquals(1, posted.geofenceEvents.size());
        assertTrue(persister.persisted.isEmpty());
        assertEquals(0, stored());
        assertNull(server.next(1));
    }
}
