// Stand-in for the Android Support Library's ActivityCompat: hands on to the platform Activity.
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    /**
     * This needs API 23; the library also covers older releases.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
