/*
 * Receives each position that CustomLocationManager finds, once per registration.
 */
package com.brironia.mobile.android.radiationdetection.location;

import android.location.Location;

public interface iLocationChangeListener {
    void onLocationUpdated(Location location);
}
