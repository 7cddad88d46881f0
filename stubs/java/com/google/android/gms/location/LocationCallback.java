// Stand-in for Google Play services' LocationCallback: receives the updates that
// LocationServices.FusedLocationApi relays from the platform LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult result);
}
