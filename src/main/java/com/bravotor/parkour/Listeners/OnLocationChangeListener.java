package com.bravotor.parkour.Listeners;

import android.location.Location;

/**
 * Interface used to specify callbacks for when Locations change
 */
public interface OnLocationChangeListener {
    // Provide information about the state of the device when the Location changes
    abstract public void onLocationChanged(Location location, String motionType, String posture);
}
