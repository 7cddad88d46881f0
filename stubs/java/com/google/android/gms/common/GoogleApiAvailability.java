// Stand-in for Google Play services' GoogleApiAvailability: Play services is absent here and the
// stand-ins serve location from the platform LocationManager, so availability is that of the
// platform location service (missing, switched off by the user, or ready).
package com.google.android.gms.common;

import android.content.Context;
import android.location.LocationManager;

public final class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return ConnectionResult.SERVICE_MISSING;
        }
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
    }

    // Location switched off can be switched on again by the user; a missing service cannot be installed.
    public boolean isUserResolvableError(int errorCode) {
        // Play services also counts SERVICE_MISSING as resolvable, but this stub does not.
        return errorCode == ConnectionResult.SERVICE_DISABLED;
    }
}
