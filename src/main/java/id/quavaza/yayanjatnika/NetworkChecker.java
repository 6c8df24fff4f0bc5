/*
 * Answers whether an active network is connected, using a statically held application context that
 * setContext must set before isConnected is first called.
 */
package id.quavaza.yayanjatnika;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the system has a connected network.
 */
final class NetworkChecker
{
    private static Context context;

    private NetworkChecker()
    {
    }

    static void setContext(Context context)
    {
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isConnected()
    {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return (network != null && network.isConnected());
    }
}
