/*
 * Answers network questions from the active NetworkInfo. getActiveNetwork reaches the application
 * Context by reflection, and the three checks differ only in how strict they are. Any failure
 * gives null, which every check reports as false.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network's state, read through the application's ConnectivityManager.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Null when there is no active network. The callers have no context, so the application is
     * taken from ActivityThread.
     */
    private static NetworkInfo getActiveNetwork() {
        try {
            // The hidden static ActivityThread.currentApplication is invoked with a null receiver.
            // A null result fails on the next line and also lands in the catch.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True while a network is connected or connecting, so a download may start.
     */
    public static boolean isAvailable() {
        NetworkInfo network = getActiveNetwork();
        // Unlike isOnline, this also accepts a network that is still connecting.
        return network != null && network.isConnectedOrConnecting();
    }

    public static boolean isOnline() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo network = getActiveNetwork();
        // A connected network of any other type, such as mobile data, gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
