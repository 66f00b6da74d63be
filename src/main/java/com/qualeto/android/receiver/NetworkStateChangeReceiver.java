/*
 * Shows the network-unavailable toast when a received broadcast finds no connected network.
 */
package com.qualeto.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.ToastUtil;

/**
 * 网络断开时提示
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    @Inject
    private NetworkHelper networkHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the current connection state is checked, so broadcasts that arrive while connected
        // show nothing.
        if (!networkHelper.isConnected()) {
            ToastUtil.show(context, R.string.network_unavailable, Toast.LENGTH_SHORT);
        }
    }
}
