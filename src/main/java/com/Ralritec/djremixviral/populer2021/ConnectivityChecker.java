package com.Ralritec.djremixviral.populer2021;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * @return True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // No interface could be read: no connection
        }
        return false;
    }
}
