/*
 * A static holder for the application Context that asks ConnectivityManager for the active network
 * on each call.
 */
package com.torvevio.chebnasro2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device's active network is connected; AudioCacheApplication hands it its Context. */
public final class ConnectivityChecker
{
    /**
     * Static, so init sets it once per process and all callers share it.
     */
    private static Context context;

    static void init(Context appContext)
    {
        context = appContext;
    }

    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network gives false, the same as a network that is not connected.
        return info != null && info.isConnected();
    }
}
