package com.bravotor.parkour.Listeners;

import android.location.Location;

/**
 * Interface used to specify callbacks for when Venues change
 */
public interface OnVenueChangeListener {
    // Provide information about the venue and the user's location when the Venue changes
    abstract public void onVenueChanged(String venueName, String address, String cat1, String cat2, double distance, Location location);
}
