// Stand-in for Google Play services' LocationServices: Play services is absent here, so the fused
// location API and the settings API hand on to the platform LocationManager of the client's context.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static LocationManager connectedLocationManager(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with " + API);
        }
        return locationManager(client);
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

        private FusedLocationProviderApi() {
        }

        // The newest last known fix of the GPS and network providers.
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager locationManager = connectedLocationManager(client);
            Location newest = null;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getAllProviders().contains(provider)
                        ? locationManager.getLastKnownLocation(provider) : null;
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationCallback callback, Looper looper) {
            LocationManager locationManager = connectedLocationManager(client);
            removeLocationUpdates(client, callback);
            LocationListener listener =
                    location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            for (String provider : request.providers()) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, request.minTime(), 0f, listener, looper);
                }
            }
            listeners.put(callback, listener);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
            LocationListener listener = listeners.remove(callback);
            if (listener != null) {
                locationManager(client).removeUpdates(listener);
            }
        }
    }

    /**
     * checkLocationSettings here answers at once with a boolean, unlike the library, which returns
     * a PendingResult whose LocationSettingsResult carries the outcome.
     */
    public static final class SettingsApi {
        private SettingsApi() {
        }

        // Whether each request has at least one of its platform providers switched on.
        public boolean checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager locationManager = locationManager(client);
            for (LocationRequest locationRequest : request.getLocationRequests()) {
                boolean served = false;
                for (String provider : locationRequest.providers()) {
                    served |= locationManager.isProviderEnabled(provider);
                }
                if (!served) {
                    return false;
                }
            }
            return true;
        }
    }
}
