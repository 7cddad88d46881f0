/*
 * Supplies the device position to registered listeners through the Google Play Services fused
 * location API. When fine location permission is granted, init builds and connects a
 * GoogleApiClient. onConnected then takes the last known position, falling back to the network
 * provider, stores it and notifies the listeners. Only after that does it start periodic updates,
 * whose callback repeats the store-and-notify step for each new fix. A single instance is shared
 * through getInstance, so the client, the listener list and the last location are process-wide,
 * and release tears them down until init is called again.
 */
package com.brironia.mobile.android.radiationdetection.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.brironia.mobile.android.radiationdetection.Utils.Log;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;

import java.util.ArrayList;

public class CustomLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    final static int PLAY_SERVICES_REQUEST = 11;

    Context context;
    private static CustomLocationManager locationManager;

    GoogleApiClient mGoogleApiClient;

    /**
     * Listeners are notified in insertion order. A listener added twice is called twice, and
     * removeListener drops one occurrence.
     */
    ArrayList<iLocationChangeListener> listeners = new ArrayList<>();
    private LocationManager locaManager;

    private Location mCurrentLocation;

    LocationRequest mLocationRequest = new LocationRequest();

    /**
     * Each location in a batch is stored and sent to every listener in turn, so the last one in
     * the batch ends up in mCurrentLocation.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                Log.e("updated Location", location.getLatitude() + " " + location.getLongitude());
                mCurrentLocation = location;
                SharedFunctions.storeLatLng(location);
                updateAll(location);
            }
        }
    };

    private CustomLocationManager() {

    }

    /**
     * The instance is created lazily on the first call, and later calls return the same one.
     */
    public static CustomLocationManager getInstance() {
        if (locationManager == null)
            locationManager = new CustomLocationManager();
        return locationManager;
    }

    /**
     * Returns false and leaves any earlier client untouched when permission is missing. The
     * context kept here is what checkLocationPermission reads, so init must run before any other
     * method.
     */
    public boolean init(Context context) {
        this.context = context;

        if (checkLocationPermission()) {
            // An earlier client is disconnected first, so calling init again replaces the client
            // rather than adding a second one.
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient.connect();

            // onConnected returns early while this is null, so it must be set before the
            // connection completes.
            locaManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            requestLocation();

            return true;
        }
        return false;
    }

    public void setListener(iLocationChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(iLocationChangeListener listener) {
        listeners.remove(listener);
    }


    private void requestLocation() {
        LocationSettingsRequest.Builder builder;

        // Asks for a fix every 30000 ms (30 s) and accepts fixes as often as every 15000 ms.
        // startLocationUpdates reuses the same request object.
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(15000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

    }

    /**
     * Registers mLocationCallback with the shared request, and does nothing when permission is
     * missing.
     */
    private void startLocationUpdates() {
        if (checkLocationPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationCallback, null /* Looper */);
        }
    }

    private void stopLocationUpdates() {
        if (checkLocationPermission()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationCallback);
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!apiAvailability.isUserResolvableError(resultCode)) {
                Toast.makeText(context, "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    public boolean checkLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops updates while the client still exists, then drops the client, the provider manager and
     * every listener. Any onConnected that arrives afterwards is ignored by its guard.
     */
    public void release() {
        stopLocationUpdates();
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        mGoogleApiClient = null;
        locaManager = null;
        listeners.clear();
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Skips the work when release has run since connect was requested, or when the client is
        // no longer connected.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || locaManager == null)
            return;

        // Any exception from these lookups is only logged, and the periodic updates are then left
        // unstarted.
        try {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                boolean networkEnable = locaManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                locaManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // Fall back to the last network location when the fused provider has none
                if (networkEnable && mCurrentLocation == null) {
                    mCurrentLocation = locaManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else if (mCurrentLocation == null)
                    return;


                // For example, with no fused fix and the network provider enabled but holding no
                // cached fix, mCurrentLocation stays null. No listener is told and updates do not
                // start. With the network provider disabled, the method has already returned
                // above.
                if (mCurrentLocation != null) {

                    Log.e("Location: ", mCurrentLocation.getLatitude() + " " + mCurrentLocation.getLongitude());

                    SharedFunctions.storeLatLng(mCurrentLocation);

                    updateAll(mCurrentLocation);
                    // Periodic updates start only after a first position has been delivered.
                    startLocationUpdates();
                }


            }

        } catch (Exception e) {
            Log.e("Location: ", "last location: " + e);
        }

    }

    /**
     * Walks the shared list by index. The parameter shadows the field of the same name.
     */
    private void updateAll(Location mCurrentLocation) {

        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onLocationUpdated(mCurrentLocation);
        }

    }

    /**
     * Reconnecting leads to a fresh onConnected, which repeats the whole start-up sequence.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
