/*
 * Classifies the device's active network by transport into NetworkType, each kind with a fixed
 * number. Each call queries the connectivity service afresh, and nothing is kept.
 */
package com.zalrebex.project.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.zalrebex.project.MainApplication;

/** The kind of network the device is on, as the call and messaging engine counts it. */
public final class NetUtils {

    /**
     * Each kind carries its own number, kept apart from its position in the list.
     */
    public enum NetworkType {
        NO_NETWORK(0),
        WIFI(1),
        CELLULAR(2),
        OTHER(3);

        private final int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private NetUtils() {
    }

    /** The active network's kind: Wi-Fi, cellular, another transport, or none. */
    public static NetworkType getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) MainApplication.Companion.getMainContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        // A missing service, no active network or no capabilities all count as NO_NETWORK.
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return NetworkType.NO_NETWORK;
        }
        // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular counts as WIFI.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NetworkType.WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NetworkType.CELLULAR;
        }
        return NetworkType.OTHER;
    }
}
