/*
 * Asks the package manager what is installed on the device.
 */
package tv.renvalio.peterson.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class ApplicationUtils {
    /**
     * Whether some activity answers the intent action.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        Intent intent = new Intent(action);
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Whether the package is installed.
     */
    public static boolean isPackageAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
