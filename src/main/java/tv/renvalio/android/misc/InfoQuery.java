/*
 * Facts about the device's connection.
 */
package tv.renvalio.android.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class InfoQuery {
    /**
     * Whether the active connection is a mobile (2G / 3G) one.
     */
    public static boolean checkIs3Gand2G(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
