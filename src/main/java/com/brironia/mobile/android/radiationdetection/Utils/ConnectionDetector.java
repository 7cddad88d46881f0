/*
 * Lazily created singleton that reports whether the device has a connected network, asking the
 * platform connectivity service afresh on each call.
 */
package com.brironia.mobile.android.radiationdetection.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

    private static ConnectionDetector connectionDetector;

    private ConnectionDetector() {
    }

    public static ConnectionDetector getInstance() {
        if (connectionDetector == null) {
            connectionDetector = new ConnectionDetector();
        }
        return connectionDetector;
    }

    /**
     * Returns false rather than throwing when the context or the connectivity service is missing;
     * a network that is still connecting counts as not connected.
     */
    public boolean isConnectingToInternet(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
