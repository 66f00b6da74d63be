/*
 * Reports whether the device has a connected active network, and whether that network is Wi-Fi. It
 * asks ConnectivityManager on each call and keeps no state.
 */
package com.qualeto.android.model.helper;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * 网络状态
 */
@Singleton
public class NetworkHelper {

    @Inject
    private Application application;

    public boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Null when no network is active, which both checks treat as not connected.
     */
    private NetworkInfo activeNetwork() {
        return ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
