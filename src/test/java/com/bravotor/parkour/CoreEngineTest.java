/*
 * Drives CoreEngine under Robolectric, with fixes replayed by Device and venues served by
 * VenueSearchServer, and checks what reaches the two static Parkour listeners. Each test builds a
 * fresh activity in launch(), registers callbacks that append every location report and check-in
 * to lists, and stop() ends tracking afterwards. Time moves only through Device.replay and
 * runUntil, which idle the main looper, so timers fire as the replayed clock passes them. Results
 * that may arrive later are polled with await, and listener counts per provider show which scan is
 * running.
 */
package com.bravotor.parkour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import device.Device;
import venuesearch.VenueSearchServer;

@RunWith(RobolectricTestRunner.class)
public class CoreEngineTest {
    /**
     * A fix line without its leading time, for fixes(): in Device's format a gps fix with 30 m
     * accuracy, speed 0, bearing 0 and a satellites count of 4.
     */
    private static final String STILL = "gps 51.50003 -0.12002 30 0 0 4";
    /**
     * Copy-on-write so that callbacks running on other threads can add entries while await reads
     * the size.
     */
    private final List<Object[]> reports = new CopyOnWriteArrayList<>();
    private final List<Object[]> checkIns = new CopyOnWriteArrayList<>();
    private CoreEngine engine;
    private Device device;
    private LocationManager manager;

    @BeforeClass
    public static void serveVenues() throws Exception {
        // Started once per class; it sets the parkour.search.url property before any activity is
        // built.
        VenueSearchServer.start("stubs/venues.json");
    }

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup() so the activity has both location permissions from its first
        // lifecycle call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        engine = Robolectric.buildActivity(CoreEngine.class).setup().get();
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The listeners are static fields of Parkour, so each test re-registers them onto its own
        // lists; a report also records its calling thread for the main-thread check.
        Parkour.locationListener.setOnLocationChangeListener((location, speed, environment) ->
                reports.add(new Object[] {location, speed, environment, Thread.currentThread()}));
        Parkour.venueListener.setOnVenueChangeListener((name, address, cat1, cat2, distance, location) ->
                checkIns.add(new Object[] {name, address, cat1, cat2, Math.round(distance)}));
        // A new Device takes the current Robolectric clock as time zero, so replay times count
        // from here.
        device = new Device();
    }

    @After
    public void stop() {
        // Ends tracking so that listeners and timers left by one test don't deliver into the next.
        engine.stopLocationTracking();
    }

    @Test
    public void androidLaunchesCoreEngineWithTheAppName() {
        // Resolves the launcher intent from the manifest; it must name CoreEngine, and the
        // activity must carry the title Parkour.
        Intent launch = engine.getPackageManager().getLaunchIntentForPackage(engine.getPackageName());
        assertEquals(CoreEngine.class.getName(), launch.getComponent().getClassName());
        assertEquals("Parkour", engine.getTitle().toString());
        assertFalse(engine.isFinishing());
    }

    @Test
    public void manifestDeclaresTheReceivers() throws Exception {
        // getReceiverInfo throws NameNotFoundException for an undeclared receiver, which fails the
        // test, so no assertion is needed.
        engine.getPackageManager().getReceiverInfo(new ComponentName(engine, LocationReceiver.class), 0);
        engine.getPackageManager().getReceiverInfo(new ComponentName(engine, IntervalReceiver.class), 0);
    }

    @Test
    public void firstPassiveFixIsReportedAtOnce() {
        engine.startLocationTracking();
        // Starting registers exactly one passive and one gps listener.
        assertEquals(1, listeners("passive"));
        assertEquals(1, listeners("gps"));
        // A fix without extras
        device.replay(Arrays.asList("1 network 51.5 -0.12 20 1 0"));
        // The one fix is reported at once, without any interval, as pkWalking and pkOutdoors for
        // speed 1 and accuracy 20.
        assertEquals(1, reports.size());
        assertAt(51.5, -0.12, reports.get(0));
        assertEquals("pkWalking", reports.get(0)[1]);
        assertEquals("pkOutdoors", reports.get(0)[2]);
    }

    @Test
    public void reportsClassifySpeedAndEnvironment() {
        // Rows are speed, bearing, accuracy; the expected classes match row by row, e.g. 0.1 m/s
        // at 5 m gives pkNotMoving pkIndoors, 0.2 m/s at 50 m gives pkWalking pkOutdoors, and 196
        // m/s gives pkFlying.
        float[][] speedBearingAccuracy = {{0.1f, 0, 5}, {0.2f, 0, 50}, {1.6f, 0, 5}, {3.5f, 0, 5}, {8, 0, 5},
                {196, 0, 5}, {0, 90, 50}};
        for (float[] values : speedBearingAccuracy) {
            Location location = new Location("gps");
            location.setSpeed(values[0]);
            location.setBearing(values[1]);
            location.setAccuracy(values[2]);
            // Called directly, without starting tracking; each call is expected to give exactly
            // one report.
            engine.trackLocation(location);
        }
        List<String> classes = new ArrayList<>();
        for (Object[] report : reports) {
            classes.add(report[1] + " " + report[2]);
        }
        assertEquals(Arrays.asList("pkNotMoving pkIndoors", "pkWalking pkOutdoors", "pkRunning pkOutdoors",
                "pkCycling pkOutdoors", "pkDriving pkOutdoors", "pkFlying pkOutdoors", "pkNotMoving pkOutdoors"), classes);
    }

    // Fixes within 15 m and 10 s of the newest are averaged
    @Test
    public void trackingTaskReportsTheAverageOfPendingFixesEachInterval() throws Exception {
        engine.startLocationTracking();
        // Trace: the 1 s fix is reported at once; for the newest at 13.5 s (51.5002), the 1 s and
        // 2 s fixes are over 10 s older and the 12 s fix is about 100 m off, leaving 13 s and 13.5
        // s, whose average is 51.50015.
        device.replay(Arrays.asList("1 network 51.5 -0.12 20 0 0 wifi", "2 network 51.5001 -0.12 20 0 0 wifi",
                "12 network 51.5011 -0.12 20 0 0 wifi", "13 network 51.5001 -0.12 20 0 0 wifi",
                "13.5 network 51.5002 -0.12 20 0 0 wifi"));
        engine.changeInterval(1);
        // Starting again with an interval set runs the periodic task; reports 1 and 2 both carry
        // the same average, so the second repeats it with nothing new pending.
        engine.startLocationTracking();
        await(reports, 3);
        assertAt(51.50015, -0.12, reports.get(1));
        assertAt(51.50015, -0.12, reports.get(2));
        // On the main thread, where the passive listener buffers the fixes
        assertEquals(Looper.getMainLooper().getThread(), reports.get(2)[3]);
    }

    @Test
    public void withPeriodicReportsOffThePassiveListenerReportsAfter30Seconds() throws Exception {
        engine.startLocationTracking();
        device.replay(Arrays.asList("1 network 51.5 -0.12 20 0 0 wifi", "2 network 51.5010 -0.12 20 0 0 wifi"));
        // The 2 s fix comes 1 s after the first report and gives none.
        assertEquals(1, reports.size());
        // Moving lastTrackTime 30 s into the past lets the next passive fix report without
        // advancing any clock.
        engine.lastTrackTime = new Date(System.currentTimeMillis() - 30000);
        device.replay(Arrays.asList("3 network 51.5011 -0.12 20 0 0 wifi"));
        assertEquals(2, reports.size());
        // The average of the 2 s (51.5010) and 3 s (51.5011) fixes, about 11 m apart; the 1 s fix
        // is about 110 m off and left out.
        assertAt(51.50105, -0.12, reports.get(1));
        // The passive report is the last tracked location, reported again when nothing is pending
        engine.changeInterval(1);
        engine.startLocationTracking();
        await(reports, 3);
        assertAt(51.50105, -0.12, reports.get(2));
    }

    // Pending timers see stopped, and tracking starts again
    @Test
    public void stopRemovesEveryListenerAndTrackingStartsAgain() throws Exception {
        engine.changeInterval(1);
        engine.startLocationTracking();
        device.replay(Arrays.asList("1 network 51.5 -0.12 20 0 0 wifi"));
        // Runs the replay clock to 16 s; the gps listener must still be registered then.
        device.runUntil(16000);
        assertEquals(1, listeners("gps"));
        engine.stopLocationTracking();
        // Delivers anything already posted, so that reported is the count at the moment of
        // stopping.
        shadowOf(Looper.getMainLooper()).idle();
        int reported = reports.size();
        // Waits 1.5 s of wall time and 300 s of replay time; any timer or task left running would
        // add a report or a listener here.
        Thread.sleep(1500);
        device.replay(Arrays.asList("20 network 51.5 -0.12 20 0 0 wifi"));
        device.runUntil(300000);
        assertEquals(reported, reports.size());
        assertEquals(0, listeners("gps") + listeners("network") + listeners("passive"));

        engine.startLocationTracking();
        await(reports, reported + 1);
        // The only position replayed in this test, reported again on restart.
        assertAt(51.5, -0.12, reports.get(reports.size() - 1));
        engine.changeInterval(0);
        engine.changeInterval(1);
        // A new Device resets time zero, since the sample file's times start from zero and the old
        // Device's clock is already past them.
        device = new Device();
        engine.startLocationTracking();
        await(reports, reports.size() + 1);
        // Stopped while waiting for a Wi-Fi network fix after a GPS scan with no fixes
        device.replay(Files.readAllLines(Paths.get("stubs/sample.fixes")));
        device.runUntil(158000);
        // At 158 s of the sample a network listener is expected; after stopping, none may come
        // back by 300 s.
        assertEquals(1, listeners("network"));
        engine.stopLocationTracking();
        device.runUntil(300000);
        assertEquals(0, listeners("gps") + listeners("network") + listeners("passive"));
    }

    @Test
    public void scansEndInACheckInAtTheClosestVenue() throws Exception {
        engine.startLocationTracking();
        device.replay(Files.readAllLines(Paths.get("stubs/sample.fixes")));
        await(checkIns, 1);
        assertEquals(1, checkIns.size());
        // The distance is 4L because launch rounds it to a long.
        assertArrayEquals(new Object[] {"Corner Bakery", "12 Market Street", "Bakery", "Cafe", 4L}, checkIns.get(0));
        // The tag is the package name, which Logging takes from the context.
        assertTrue(ShadowLog.getLogsForTag("com.bravotor.parkour").get(0).msg.startsWith("venue Corner Bakery"));
    }

    @Test
    public void checksInAtTheClosestVenueWithin25MetersOrItsRadius() throws Exception {
        Location user = new Location("");
        // Far is 40 m away with a 30 m radius, outside both 25 m and its radius: it is logged but
        // gets no check-in.
        engine.newVenue("[{name: Far, address: A, categories: [Cafe], distance: 40, radius: 30}]", user);
        assertEquals(1, ShadowLog.getLogsForTag("com.bravotor.parkour").size());
        assertTrue(checkIns.isEmpty());
        engine.newVenue("[{name: Large, address: B, categories: [Park], distance: 40, radius: 50}]", user);
        engine.newVenue("[{name: Near, address: C, categories: [], distance: 30, radius: 5},"
                + "{name: Nearer, address: D, categories: [Shop, Food], distance: 20, radius: 5}]", user);
        // Large is in because 40 m lies within its 50 m radius; its second category is "" because
        // TrackVenue uses optString(1) on a one-item array.
        assertArrayEquals(new Object[] {"Large", "B", "Park", "", 40L}, checkIns.get(0));
        // Of Near at 30 m and Nearer at 20 m, only the closer one, within 25 m, is checked in.
        assertArrayEquals(new Object[] {"Nearer", "D", "Shop", "Food", 20L}, checkIns.get(1));
        assertEquals(2, checkIns.size());
    }

    @Test
    public void scanChainWaitsRescansAndFallsBackToAWifiFix() throws Exception {
        engine.startLocationTracking();
        device.replay(Files.readAllLines(Paths.get("stubs/sample.fixes")));
        // Still within 40 m of the baseline while a rescan is pending: wait 2 minutes and rescan
        device.replay(fixes(143, 10, STILL));
        // The STILL fixes run from 143 to 152 s; a new gps listener is expected about 120 s after
        // the last one, so the check is at 273 s.
        assertEquals(0, listeners("gps") + listeners("network"));
        device.runUntil(273000);
        assertEquals(1, listeners("gps"));
        // A moving scan: RetryTimer scans again 2 minutes later
        device.replay(fixes(274, 10, "gps 51.50003 -0.12002 5 5 90 9"));
        assertEquals(0, listeners("gps") + listeners("network"));
        // The moving fixes end at 283 s; 283 + 120 = 403 s, so the rescan is checked at 404 s.
        device.runUntil(404000);
        assertEquals(1, listeners("gps"));
        // The three-argument form compares as doubles with zero tolerance.
        assertEquals(1, engine.retryCount, 0);
        // No GPS fixes: one Wi-Fi network fix, 60 m away, leads to a satellite scan
        device.runUntil(419000);
        assertEquals(0, listeners("gps"));
        assertEquals(1, listeners("network"));
        // 51.50057 lies about 0.00054° × 111 km ≈ 60 m north of STILL's 51.50003.
        device.replay(Arrays.asList("420 network 51.50057 -0.12002 40 0 0 wifi"));
        assertEquals(1, engine.gpsLocations.size());
        assertEquals(1, listeners("gps"));
    }

    @Test
    public void scansTakeFixesWithoutExtras() {
        engine.startLocationTracking();
        // Ten fixes: the GPS listener's verdict leads to a satellite scan
        device.replay(fixes(1, 10, "gps 51.50003 -0.12002 30 0 0"));
        // These lines have no eighth field, so Device adds no extras and no satellites count.
        assertEquals(1, listeners("network"));
        // The satellite scan leaves out fixes without a satellites count
        device.replay(fixes(11, 10, "gps 51.50003 -0.12002 8 0 0"));
        assertTrue(engine.satelliteLocations.isEmpty());
        // Six fixes: the 15 s timer's verdict leads to a satellite scan
        device.replay(fixes(166, 6, "gps 51.50003 -0.12002 30 0 0"));
        // Right after the fixes at 166 to 171 s there is no network listener yet; one appears by
        // 181 s, 15 s after the first of them.
        assertEquals(0, listeners("network"));
        device.runUntil(181000);
        assertEquals(1, listeners("network"));
    }

    private int listeners(String provider) {
        // Counts the listeners that the shadow LocationManager holds for one provider.
        return shadowOf(manager).getLocationUpdateListeners(provider).size();
    }

    // The scheduler posts interval reports to the main looper; check-ins come from the venue search's thread
    private static void await(List<Object[]> calls, int count) throws InterruptedException {
        // Polls up to 100 times every 100 ms (about 10 s), idling the main looper each time so
        // that posted reports run; more than count entries also passes.
        for (int wait = 0; wait < 100 && calls.size() < count; wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.size() >= count);
    }

    private static void assertAt(double latitude, double longitude, Object[] report) {
        Location location = (Location) report[0];
        // A tolerance of 1e-6 degrees is about 0.1 m of latitude.
        assertEquals(latitude, location.getLatitude(), 1e-6);
        assertEquals(longitude, location.getLongitude(), 1e-6);
    }

    private static List<String> fixes(int from, int count, String fix) {
        // Numbers the lines one second apart, e.g. fixes(143, 10, STILL) gives lines timed 143 to
        // 152.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            lines.add((from + i) + " " + fix);
        }
        return lines;
    }
}
