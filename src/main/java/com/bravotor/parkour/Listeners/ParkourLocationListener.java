package com.bravotor.parkour.Listeners;

import android.location.Location;

/**
 * Holds the latest location state and forwards changes to a registered
 * OnLocationChangeListener
 */
public class ParkourLocationListener {
    public OnLocationChangeListener listener;

    public Location newLoc;
    public String motionType;
    public String posType;

    /**
     * Sets the listener to be invoked upon specific callbacks
     *
     * @param listener Listener to be invoked
     */
    public void setOnLocationChangeListener(OnLocationChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the most recently set location
     *
     * @return Location of the current user
     */
    public Location get() {
        return newLoc;
    }

    // Stores the new state and notifies the listener, if one is set
    public void set(Location aLoc, String mType, String pType) {
        // Fields are stored before the callback runs, so a listener that reads get() or the public
        // fields sees the new state. Null arguments are stored and passed on as given.
        this.newLoc = aLoc;
        this.motionType = mType;
        this.posType = pType;

        // Without a listener the call only records state; nothing is queued, so an earlier update
        // is never replayed to a listener set later.
        if(listener != null) {
            listener.onLocationChanged(aLoc, mType, pType);
        }
    }
}
