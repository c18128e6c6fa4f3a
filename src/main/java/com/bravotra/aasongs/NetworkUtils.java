/*
 * Reports connectivity through the application context of AasongsApplication, so callers need no
 * Context of their own.
 */
package com.bravotra.aasongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when the system reports an active, connected network.
     */
    static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AasongsApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
