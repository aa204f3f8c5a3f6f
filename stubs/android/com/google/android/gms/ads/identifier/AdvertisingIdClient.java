/*
 * Stand-in for Google Play services' advertising-id client (an ad service, not rebuilt here).
 * There are no Play services on this machine, so every lookup says they are not available.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        throw new GooglePlayServicesNotAvailableException();
    }

    /**
     * Unlike Play services' Info, this has no isLimitAdTrackingEnabled.
     */
    public static final class Info {
        private String id;

        public String getId() {
            return id;
        }
    }
}
