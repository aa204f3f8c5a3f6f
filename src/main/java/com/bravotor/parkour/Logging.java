package com.bravotor.parkour;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import org.json.JSONObject;

/**
 * <p>Writes the venue decisions of {@link CoreEngine} to the Android log.</p>
 */
public class Logging {
    private final String tag;
    // The baseline location of the venue search and the latest scan result
    Location location, lastOutLocation;

    public Logging(Context context) {
        // The tests find these lines under the package name as tag.
        tag = context.getPackageName();
    }

    /**
     * <p>Logs one line for the closest venue found.</p>
     */
    public void loggingSystem(JSONObject venue, String speed, String environment) {
        // A venue without a name logs it as empty, and one without a distance logs NaN.
        Log.i(tag, "venue " + venue.optString("name") + " at " + venue.optDouble("distance") + " m, " + speed
                + ", " + environment + ", location " + location + ", last out " + lastOutLocation);
    }
}
