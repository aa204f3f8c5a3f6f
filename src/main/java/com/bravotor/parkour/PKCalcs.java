package com.bravotor.parkour;

import android.location.Location;

/**
 * <p>Distance calculations between locations.</p>
 */
public class PKCalcs {
    private static final double EARTH_RADIUS = 6371000;

    /**
     * <p>The great-circle (haversine) distance between two locations.</p>
     * @return the distance in meters
     */
    public double calculateDistance(Location from, Location to) {
        double dLat = Math.toRadians(to.getLatitude() - from.getLatitude());
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from.getLatitude()))
                * Math.cos(Math.toRadians(to.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
        // Example: two points 0.0001 degree of latitude apart give about 11.1 m. Altitude is
        // ignored.
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }
}
