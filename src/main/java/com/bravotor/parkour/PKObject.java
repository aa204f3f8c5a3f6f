package com.bravotor.parkour;

import android.location.Location;

/**
 * <p>A location as a cartesian vector: a point on the unit sphere, or an average of such points.</p>
 */
public class PKObject {
    double pX, pY, pZ;

    public void setpX(double x) {
        pX = x;
    }

    public void setpY(double y) {
        pY = y;
    }

    public void setpZ(double z) {
        pZ = z;
    }

    /**
     * <p>Stores the location's latitude and longitude as a point on the unit sphere.</p>
     */
    public void getCartesian(Location location) {
        double lat = Math.toRadians(location.getLatitude());
        double lng = Math.toRadians(location.getLongitude());
        pX = Math.cos(lat) * Math.cos(lng);
        pY = Math.cos(lat) * Math.sin(lng);
        // Example: latitude 0, longitude 90 stores (0, 1, 0).
        pZ = Math.sin(lat);
    }

    /**
     * <p>Turns the vector, of any length, back into a location.</p>
     * @return a new location with the vector's latitude and longitude
     */
    public Location cartToGeo() {
        Location location = new Location("");
        // atan2 uses only ratios, so a sum or average of points gives the same angles as its unit
        // vector. A zero vector gives 0, 0.
        location.setLatitude(Math.toDegrees(Math.atan2(pZ, Math.hypot(pX, pY))));
        location.setLongitude(Math.toDegrees(Math.atan2(pY, pX)));
        return location;
    }
}
