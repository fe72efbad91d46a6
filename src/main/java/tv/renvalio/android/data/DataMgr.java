/*
 * Keeps the app's settings and cached data in its SQLite database, so that they last across
 * restarts. Values are stored as serialized Java objects.
 */
package tv.renvalio.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One process-wide instance, created by init, owns the open helper; every database method is
 * synchronized on it, so reads and writes from different threads run one at a time.
 */
public final class DataMgr {
    private static final String DATABASE_NAME = "ocher.db";
    private static final int DATABASE_VERSION = 1;
    static final String TABLE_SETTINGS = "settings";
    static final String TABLE_CACHED_DATA = "cached_data";

    /**
     * Null until init runs, so getInstance before init returns null and any call made on that
     * result throws NullPointerException.
     */
    private static DataMgr instance;

    private final SQLiteOpenHelper helper;

    private DataMgr(Context context) {
        // The helper opens the database lazily: the first getReadableDatabase or
        // getWritableDatabase call creates the file and runs onCreate.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Both tables key rows by a TEXT primary key, which lets replace overwrite the row
                // of an existing key instead of adding a second one.
                db.execSQL("CREATE TABLE " + TABLE_SETTINGS
                        + " (key TEXT PRIMARY KEY, value BLOB)");
                db.execSQL("CREATE TABLE " + TABLE_CACHED_DATA
                        + " (key TEXT PRIMARY KEY, data BLOB, updated_at INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Only the first call builds the instance; later calls, even with other contexts, keep it. The
     * application context is held, so no activity is kept alive by the singleton.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DataMgr(context.getApplicationContext());
        }
    }

    public static DataMgr getInstance() {
        return instance;
    }

    /**
     * The stored setting, or null when there is none or it can't be read.
     */
    public synchronized Setting getSetting(String key) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE_SETTINGS, new String[] {"value"},
                "key = ?", new String[] {key}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Object value = fromBytes(cursor.getBlob(0));
            return value == null ? null : new Setting(key, value);
        } finally {
            cursor.close();
        }
    }

    public long getSettingLongValueWithDefault(String key, long defaultValue) {
        Setting setting = getSetting(key);
        // The instanceof check keeps a missing, unreadable or non-long setting from reaching
        // getLongValue's cast; for example, a list stored under the key gives defaultValue.
        return setting == null || !(setting.getValue() instanceof Long)
                ? defaultValue : setting.getLongValue();
    }

    public synchronized void updateSetting(Setting setting) {
        ContentValues values = new ContentValues();
        values.put("key", setting.getKey());
        values.put("value", toBytes(setting.getValue()));
        // replace inserts the row, or overwrites the row that already has this key.
        helper.getWritableDatabase().replace(TABLE_SETTINGS, null, values);
    }

    synchronized void saveCachedData(String key, Object data, long updatedAt) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("data", toBytes(data));
        values.put("updated_at", updatedAt);
        helper.getWritableDatabase().replace(TABLE_CACHED_DATA, null, values);
    }

    synchronized CachedData readCachedData(String key) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE_CACHED_DATA,
                new String[] {"data", "updated_at"}, "key = ?", new String[] {key}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            CachedData cachedData = new CachedData();
            cachedData.setData(fromBytes(cursor.getBlob(0)));
            cachedData.setUpdatedAt(cursor.getLong(1));
            // A row whose blob can't be read back counts as no data, so the caller sees the same
            // null as for a missing key.
            return cachedData.getData() == null ? null : cachedData;
        } finally {
            cursor.close();
        }
    }

    synchronized void clearCachedData() {
        helper.getWritableDatabase().delete(TABLE_CACHED_DATA, null, null);
    }

    private static byte[] toBytes(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // A value that isn't Serializable fails at this cast with ClassCastException, which
            // the catch below doesn't turn into IllegalArgumentException; failures while writing
            // do become IllegalArgumentException.
            out.writeObject((Serializable) value);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("can't store " + value, e);
        }
    }

    private static Object fromBytes(byte[] bytes) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Unreadable bytes or a class that can't be found give null rather than an exception,
            // which getSetting and readCachedData treat as absent.
            return null;
        }
    }
}
