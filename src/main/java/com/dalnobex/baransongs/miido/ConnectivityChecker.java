/*
 * Reports whether a connected active network exists, using a static context that must be set
 * before any check.
 */
package com.dalnobex.baransongs.miido;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {
    /**
     * The application context; AudioCacheService.onCreate hands it over.
     */
    static Context context;

    private ConnectivityChecker() {
    }

    /**
     * A null context throws NullPointerException here, and no active network counts as
     * unavailable.
     */
    static boolean isAvailable() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
