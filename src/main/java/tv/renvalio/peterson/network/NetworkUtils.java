/*
 * URL and connectivity helpers.
 */
package tv.renvalio.peterson.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NetworkUtils {
    /**
     * The query parameters of a URL, each name with its values in order; "a=1&a=2&b" gives
     * {a: [1, 2], b: [""]}. A URL with no query gives an empty map.
     */
    public static Map<String, List<String>> getQueryParams(String url) {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        int start = url.indexOf('?');
        if (start == -1) {
            return params;
        }
        // The search for '#' starts at '?', so everything from the fragment on is dropped. A '#'
        // that appears before '?' is not taken as the end.
        int end = url.indexOf('#', start);
        String query = url.substring(start + 1, end == -1 ? url.length() : end);
        // Empty pieces, such as the one between "&&", are skipped.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            // Only the first '=' splits a pair, so "a=b=c" gives a the value "b=c". Both halves
            // are URL-decoded, so '+' becomes a space.
            int eq = pair.indexOf('=');
            String key = decode(eq == -1 ? pair : pair.substring(0, eq));
            String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(key, values);
            }
            values.add(value);
        }
        return params;
    }

    /**
     * True only when an active network reports it is connected. A missing connectivity service
     * counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch only keeps the checked exception out
            // of the signature.
            return text;
        }
    }
}
