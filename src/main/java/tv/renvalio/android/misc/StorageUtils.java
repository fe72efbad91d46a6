/*
 * The external storage that downloads go to: whether it is there and writable, its sizes, the
 * download folder and file helpers.
 */
package tv.renvalio.android.misc;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public final class StorageUtils {
    /**
     * The folder that downloaded videos are written to.
     */
    public static final String FILE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/renvalio/download/";

    public static boolean isSDCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSdCardWrittenable() {
        File root = new File(FILE_ROOT);
        return (root.isDirectory() || root.mkdirs()) && root.canWrite();
    }

    public static long getSDAvailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static long getSDTotalSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * The bytes of all files below the file or folder; 0 when it doesn't exist.
     */
    public static long getDirSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * The size in the largest unit that keeps it at least 1, such as "1.5MB"; the fallback text for
     * a size of 0 or less.
     */
    public static String size(long bytes, String fallback) {
        if (bytes <= 0) {
            return fallback;
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.0").format(value) + units[unit];
    }
}
