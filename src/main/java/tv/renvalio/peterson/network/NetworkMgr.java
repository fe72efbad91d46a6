/*
 * Sends the app's API calls over HTTP to the API server and reads their JSON answers. The server's
 * base URL is one setting: the manifest's "api.base.url" meta-data. startSync runs a call off the
 * UI thread and tells every registered listener on the main thread; doApiCall runs it on the
 * calling thread. An answer is {"ok": true, "data": ...} or {"ok": false, "error": "..."}.
 */
package tv.renvalio.peterson.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.renvalio.android.data.deserializer.DeserializerUtils;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;

/**
 * Only one instance exists per process, created by init; getInstance returns null until init has
 * run, so init must come before any startSync through the instance.
 */
public final class NetworkMgr {
    /**
     * startSync calls this on the main thread with every finished call's response, whether it
     * succeeded or failed.
     */
    public interface OnApiCallFinishedListener {
        void onApiCallFinished(ApiCallResponse<?> response);
    }

    private static final String BASE_URL_KEY = "api.base.url";
    /**
     * Applies to connecting and to reading separately. A timeout raises an IOException, which
     * doApiCall turns into a failed response.
     */
    private static final int TIMEOUT_MS = 10000;

    private static NetworkMgr instance;
    /**
     * Static, so the static doApiCall can send it without an instance. setUserToken affects only
     * the calls whose headers are set after it runs.
     */
    private static String userToken;

    private final Context context;
    /**
     * Copy-on-write, so the loop in startSync walks a snapshot. A listener may add or remove
     * itself from inside onApiCallFinished without breaking that loop.
     */
    private final List<OnApiCallFinishedListener> listeners =
            new CopyOnWriteArrayList<OnApiCallFinishedListener>();
    /**
     * Bound to the main looper, so listeners run on the UI thread whichever pool thread finished
     * the call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most three calls run at once; later ones wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private NetworkMgr(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // Keeps the application context so the long-lived instance does not hold an activity.
            // Later init calls are ignored.
            instance = new NetworkMgr(context.getApplicationContext());
        }
    }

    public static NetworkMgr getInstance() {
        return instance;
    }

    /**
     * The signed-in user's token, sent with every call; null when nobody is signed in.
     */
    public static void setUserToken(String token) {
        userToken = token;
    }

    public void addOnApiCallFinishedListener(OnApiCallFinishedListener listener) {
        // A listener added twice is still called only once for each response.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnApiCallFinishedListener(OnApiCallFinishedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns at once. Every registered listener gets every response, so a listener tells its own
     * calls apart through response.getApi().
     */
    public void startSync(final AbsApi<?> api) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread. IOExceptions are caught inside doApiCall, so network
                // failures arrive here as a failed response.
                final ApiCallResponse<?> response = doApiCall(context, api);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnApiCallFinishedListener listener : listeners) {
                            listener.onApiCallFinished(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocks the calling thread until the answer is read or a timeout hits. The parameters are
     * encoded once and used as the query for GET or as the body for POST.
     */
    public static <T> ApiCallResponse<T> doApiCall(Context context, AbsApi<T> api) {
        try {
            String query = encode(api.getParams());
            String url = getBaseUrl(context) + api.getPath();
            // Only GET puts the parameters in the URL. For example, a list call with offset 0 and
            // limit 20 gives path?offset=0&limit=20, in putParams order. A POST sends the same
            // text as a form body instead.
            if (!api.isPost() && query.length() > 0) {
                url += "?" + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Every call carries the device id. The token header is added only while a user token
            // is set.
            connection.setRequestProperty("X-Device-Id", getDeviceId(context));
            if (userToken != null) {
                connection.setRequestProperty("X-User-Token", userToken);
            }
            if (api.isPost()) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, so the server's JSON
            // error can still be read. A null error stream gives an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            connection.disconnect();

            // A body that is not JSON makes Jackson throw one of its exceptions, which are
            // IOExceptions, so the call ends as a failed response in the catch below.
            JsonNode root = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readTree(body);
            // Success needs both a status below 400 and "ok" reading as true. path() gives a
            // missing node when "ok" is absent, and that node reads as false.
            if (status >= 400 || root == null || !root.path("ok").asBoolean(false)) {
                // Uses the answer's "error" text, else the status. For example, a 200 answer of
                // {"ok":false} gives "HTTP 200".
                String error = root == null ? "HTTP " + status : root.path("error").asText("HTTP " + status);
                return new ApiCallResponse<T>(api, false, null, error);
            }
            JsonNode data = root.get("data");
            // Absent or JSON-null data gives a succeeded response with null data. Otherwise the
            // data is bound to the call's data class, which is an array class for list calls.
            T value = data == null || data.isNull() ? null
                    : DeserializerUtils.DEFAULT_OBJECT_MAPPER.treeToValue(data, api.getDataClass());
            return new ApiCallResponse<T>(api, true, value, null);
        } catch (IOException e) {
            // The exception's text becomes the error, so callers get a failed response instead of
            // an exception.
            return new ApiCallResponse<T>(api, false, null, e.toString());
        }
    }

    private static String getBaseUrl(Context context) throws IOException {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Read again on every call. A missing meta-data bundle or key becomes an IOException,
            // and so a failed response rather than a crash.
            if (info.metaData == null || info.metaData.getString(BASE_URL_KEY) == null) {
                throw new IOException("no " + BASE_URL_KEY + " in the manifest");
            }
            return info.metaData.getString(BASE_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The fixed fallback keeps the header value from being null.
        return id == null ? "unknown" : id;
    }

    /**
     * Keys and values are form-encoded in UTF-8 and kept in the map's order. An empty map gives
     * "", which doApiCall treats as no query.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies in 4 KB pieces until the stream ends and then closes it. The bytes are decoded as
        // UTF-8 only once all have arrived, so a character split across two reads stays whole.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
