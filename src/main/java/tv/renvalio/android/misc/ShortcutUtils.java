/*
 * The app's shortcut on the home screen.
 */
package tv.renvalio.android.misc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class ShortcutUtils {
    private static final String PREFS = "Shortcut";

    /**
     * Whether the app has already put its shortcut on the home screen.
     */
    public static boolean hasRequiredShortcut(Context context) {
        return context.getSharedPreferences(PREFS, 0).getBoolean("added", false);
    }

    /**
     * Asks the launcher for a shortcut that opens the activity of the class, with the icon.
     */
    public static void addShortCut(Context context, String className, int iconResId) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setClassName(context, className);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getApplicationInfo().loadLabel(context.getPackageManager()));
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconResId));
        context.sendBroadcast(shortcut);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0).edit();
        editor.putBoolean("added", true);
        editor.commit();
    }
}
