// Stand-in for Google Play services' LocationRequest: the wanted update rate and accuracy, turned
// into platform LocationManager providers and a minimum time between updates.
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 3600000;
    /**
     * Unset means the interval itself here, while Play services defaults it to a sixth of the
     * interval.
     */
    private long fastestInterval = -1;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    // The platform's minTime is the shortest gap it allows between updates, which the fastest
    // interval bounds; without one, the interval itself.
    long minTime() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }

    // High accuracy takes GPS and network fixes, any other priority network fixes only.
    List<String> providers() {
        return priority == PRIORITY_HIGH_ACCURACY
                ? Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                : Collections.singletonList(LocationManager.NETWORK_PROVIDER);
    }
}
