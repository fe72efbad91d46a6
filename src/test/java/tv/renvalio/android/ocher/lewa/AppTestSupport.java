/*
 * What the tests share: the stub API server on this machine, a fresh app state for each test
 * (the managers are per process, and each test is a new process to the app) and waiting for the
 * app's background work to reach the main thread.
 */
package tv.renvalio.android.ocher.lewa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.DataMgr;
import tv.renvalio.apistub.ApiServer;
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
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Runs the main thread's tasks until the condition holds; fails after ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
