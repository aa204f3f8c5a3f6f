/*
 * Stand-in for the device's location hardware: replays fixes into Robolectric's LocationManager.
 * One fix a line: its time in seconds from the start, provider (gps or network), latitude,
 * longitude, accuracy, speed, bearing, and the extra the code reads: the satellites count for
 * gps, the networkLocationType for network. Text from # on and blank lines are skipped.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

public final class Device {
    private final long start = SystemClock.elapsedRealtime();
    private final long wallStart = System.currentTimeMillis();
    private final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    /**
     * Delivers each fix at its time, advancing Robolectric's clock so that the timers run as the
     * time passes.
     */
    public void replay(List<String> lines) {
        for (String line : lines) {
            String[] field = line.replaceAll("#.*", "").trim().split("\\s+");
            if (field[0].isEmpty()) {
                continue;
            }
            long at = (long) (Double.parseDouble(field[0]) * 1000);
            runUntil(at);
            Location fix = new Location(field[1]);
            fix.setLatitude(Double.parseDouble(field[2]));
            fix.setLongitude(Double.parseDouble(field[3]));
            fix.setAccuracy(Float.parseFloat(field[4]));
            fix.setSpeed(Float.parseFloat(field[5]));
            fix.setBearing(Float.parseFloat(field[6]));
            fix.setTime(wallStart + at);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            if (field.length > 7) {
                Bundle extras = new Bundle();
                if (field[1].equals("gps")) {
                    extras.putInt("satellites", Integer.parseInt(field[7]));
                } else {
                    extras.putString("networkLocationType", field[7]);
                }
                fix.setExtras(extras);
            }
            shadowOf(manager).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets Robolectric's clock run on to a time, in milliseconds from the start.
     */
    public void runUntil(long at) {
        long now = SystemClock.elapsedRealtime() - start;
        if (at > now) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at - now));
        }
    }
}
