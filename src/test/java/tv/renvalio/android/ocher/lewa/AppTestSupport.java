/*
 * What the tests share: the stub API server on this machine, a fresh app state for each test
 * (the managers are per process, and each test is a new process to the app) and waiting for the
 * app's background work to reach the main thread.
 */
package tv.renvalio.android.ocher.lewa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.DataMgr;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.renvalio.apistub.ApiServer;
import tv.renvalio.peterson.api.AbsApi;
import tv.renvalio.peterson.api.ApiCallResponse;
import tv.renvalio.peterson.network.NetworkMgr;

public final class AppTestSupport {
    private static ApiServer server;

    /**
     * Starts the stub server once for all the tests, and clears what an earlier test left.
     */
    public static void freshApp() throws Exception {
        if (server == null) {
            try {
                server = ApiServer.start(ApiServer.DEFAULT_PORT);
            } catch (BindException e) {
                // already running for the tests of another class
            }
        }
        reset(NetworkMgr.class, "instance");
        reset(NetworkMgr.class, "userToken");
        reset(DataMgr.class, "instance");
        reset(AccountManager.class, "instance");
        onWifi();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /**
     * Puts the device on Wi-Fi, as Robolectric starts it on a mobile network.
     */
    public static void onWifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /**
     * Calls the API as the app does, on this thread.
     */
    public static <T> T call(AbsApi<T> api) {
        ApiCallResponse<T> response = NetworkMgr.doApiCall(RuntimeEnvironment.getApplication(), api);
        if (!response.isSucceeded()) {
            throw new AssertionError(response.getError());
        }
        return response.getData();
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Gives background work that may have started time to finish, and runs what it posted.
     */
    public static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stops the stub server, as when the API server is down; the next freshApp starts it again.
     */
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Runs the main thread's tasks, its clock going on, until the condition holds; fails after ten seconds unless told otherwise.
     */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 10000);
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
