/*
 * Sorts the active network into three values: 0 for none or not connected, 1 (TYPE_WIFI) for
 * Wi-Fi, 2 for anything else.
 */
package com.miui.userbook.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * ConnectivityManager.TYPE_WIFI (1) on Wi-Fi, 2 on any other connected network, else 0.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // TYPE_MOBILE is 0, the same as the no-network result, so other networks are reported as 2
        // to keep them apart.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_WIFI : 2;
    }
}
