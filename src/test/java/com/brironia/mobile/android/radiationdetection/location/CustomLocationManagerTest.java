/*
 * Checks that the app keeps the phone's latest position: the fix present at start is stored, and a
 * later fix replaces it once the app has handled it.
 */
package com.brironia.mobile.android.radiationdetection.location;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.brironia.mobile.android.radiationdetection.AppHost;
import com.brironia.mobile.android.radiationdetection.Utils.SharedFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomLocationManagerTest {

    /**
     * Builds a GPS fix at the given position, stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void movingAfterTheFirstFixStoresTheNewLocation() {
        LocationManager phone = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The first fix is placed before the app starts, so it is available when the app begins
        // taking locations.
        shadowOf(phone).simulateLocation(fix(52.5, 13.25));
        AppHost.start();
        // These values have short exact decimal forms, so the stored strings can be compared
        // exactly.
        assertArrayEquals(new String[]{"52.5", "13.25"}, SharedFunctions.getLatLng());

        shadowOf(phone).simulateLocation(fix(52.75, 13.5));
        // Idling lets the app handle the new fix before the stored position is read again.
        AppHost.idle();
        assertArrayEquals(new String[]{"52.75", "13.5"}, SharedFunctions.getLatLng());
    }
}
