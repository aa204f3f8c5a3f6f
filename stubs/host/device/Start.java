/*
 * The start: runs Parkour in Robolectric, this project's Android host here, as Android would launch
 * it, with the venue search stand-in serving and the device stand-in replaying a fix file.
 * Usage: mvn -q test-compile exec:exec [-Dfixes=FILE]; no test runs it.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bravotor.parkour.CoreEngine;
import com.bravotor.parkour.Parkour;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import venuesearch.VenueSearchServer;

public final class Start {

    public static void main(String[] args) {
        System.setProperty("parkour.fixes", args[0]);
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        @Test
        public void run() throws Exception {
            VenueSearchServer.start("stubs/venues.json");
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class);
            CoreEngine engine = (CoreEngine) Robolectric.buildActivity(activity, launch).setup().get();
            ShadowLog.stream = System.out;
            Parkour.locationListener.setOnLocationChangeListener((location, speed, environment) -> System.out.printf(
                    "location %.6f %.6f %s %s%n", location.getLatitude(), location.getLongitude(), speed, environment));
            Parkour.venueListener.setOnVenueChangeListener((name, address, cat1, cat2, distance, location) ->
                    System.out.printf("check-in %s, %s, %s, %s, %.1f m%n", name, address, cat1, cat2, distance));

            Device device = new Device();
            engine.startLocationTracking();
            device.replay(Files.readAllLines(Paths.get(System.getProperty("parkour.fixes"))));
            // A GPS scan and a satellite scan end within 50 s; then the venue searches finish
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getSimpleName().equals("VenueSearchTask")) {
                    thread.join();
                }
            }
            engine.stopLocationTracking();
            System.out.println("tracking stopped");
        }
    }
}
