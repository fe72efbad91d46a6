/*
 * Clears what the app has cached: the files in its cache folders and the cached API data in its
 * database. Settings, the account and downloads stay.
 */
package tv.renvalio.android.data;

import android.content.Context;

import java.io.File;

public final class DataCleanMgr {
    public static void cleanApplicationData(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
        deleteFilesByDirectory(context.getExternalCacheDir());
        DataMgr.getInstance().clearCachedData();
    }

    /**
     * Deletes the files and folders inside the folder; the folder itself stays.
     */
    public static void deleteFilesByDirectory(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                deleteFilesByDirectory(file);
            }
            file.delete();
        }
    }
}
