package com.bravotor.parkour;

import android.location.Location;

import com.bravotor.parkour.Listeners.ParkourLocationListener;
import com.bravotor.parkour.Listeners.ParkourVenueListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>The tracker that hands the results of {@link CoreEngine} to the client app.</p>
 * <p>The client registers its OnLocationChangeListener on {@link #locationListener} and its
 * OnVenueChangeListener on {@link #venueListener}.</p>
 */
public class Parkour {
    /**
     * These are static, so every Parkour shares them; the tests set fresh callbacks on them before
     * each run.
     */
    public static final ParkourLocationListener locationListener = new ParkourLocationListener();
    public static final ParkourVenueListener venueListener = new ParkourVenueListener();

    /**
     * <p>Reports the user's position with its speed and environment class.</p>
     */
    public void TrackPosition(Location location, String speed, String environment) {
        locationListener.set(location, speed, environment);
    }

    /**
     * <p>Checks the user in at a venue of the venue search server.</p>
     * @param venue name, address, categories (array of names), distance and radius in meters
     * @param location the user's location
     */
    public void TrackVenue(JSONObject venue, Location location) throws JSONException {
        // When categories is missing, both category names come out empty, the same as when the
        // array is too short.
        JSONArray categories = venue.optJSONArray("categories");
        if (categories == null) {
            categories = new JSONArray();
        }
        // A missing name or distance throws JSONException, while a missing address becomes empty.
        venueListener.set(venue.getString("name"), venue.optString("address"), categories.optString(0),
                categories.optString(1), venue.getDouble("distance"), location);
    }
}
