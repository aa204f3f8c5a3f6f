package com.bravotor.parkour.Listeners;

import android.location.Location;

/**
 * Listener management for Venues. Holds the latest venue and forwards changes
 * to a registered OnVenueChangeListener
 */
public class ParkourVenueListener {
    public OnVenueChangeListener listener;

    public String venue;
    public String address;
    public String cat1;
    public String cat2;
    public double distance;
    public Location userLoc;

    /**
     * Only one listener is held, so setting another replaces the previous one, and passing null
     * stops notifications.
     */
    public void setOnVenueChangeListener(OnVenueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Set parameters of listener for a new venue
     *
     * @param ven Venue Name
     * @param add Venue Address
     * @param catOne Category 1
     * @param catTwo Category 2
     * @param dist Distance from user
     * @param aLoc Location of the user
     */
    public void set(String ven, String add, String catOne, String catTwo, double dist, Location aLoc) {
        // Every field is overwritten on each call, even with null, so the fields always describe
        // the latest venue only.
        this.venue = ven;
        this.address = add;
        this.cat1 = catOne;
        this.cat2 = catTwo;
        this.distance = dist;
        this.userLoc = aLoc;
        // The listener receives the same values just stored, and when none is registered the
        // update is only kept in the fields.
        if(listener != null) {
            listener.onVenueChanged(ven, add, catOne, catTwo, dist, aLoc);
        }
    }

}
