/*
 * Keeps usage counters in one SQLite table whose rows hold type, direction, value and timestamp.
 * save writes a batch of NetUsage rows and prunes rows older than the retention window inside the
 * same transaction, while loadUsages reads every row back in timestamp order. Both methods are
 * synchronized on the instance, so a save and a load on the same object never interleave.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.calls.log.NetUsage;
import app.device.SystemStats;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's store of usage counters, a database in the app's storage.
 */
public class DataStore extends SQLiteOpenHelper {
    /**
     * Days of counters kept: save drops older ones.
     */
    private int keepDays = 60;

    public DataStore(Context context, String name) {
        // Schema version 1 with no cursor factory; because onUpgrade is empty, raising this number
        // would leave the existing table as it is.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE usage (type INTEGER, direction INTEGER, value INTEGER, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setKeepDays(int days) {
        keepDays = days;
    }

    /**
     * Each call opens the writable database and treats the whole batch plus the prune as one unit.
     */
    public synchronized void save(NetUsage[] usages) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (NetUsage usage : usages) {
                ContentValues values = new ContentValues();
                values.put("type", usage.getType());
                values.put("direction", usage.getDirection());
                values.put("value", usage.getValue());
                values.put("timestamp", usage.getTimestamp());
                db.insert("usage", null, values);
            }
            // With the default 60 days the cutoff is now minus 5,184,000,000 ms; the 24L makes the
            // product a long, so a large day count does not overflow int.
            long oldest = SystemStats.getCurrentTime() - keepDays * 24L * 60 * 60 * 1000;
            db.delete("usage", "timestamp < ?", new String[]{String.valueOf(oldest)});
            // Without this mark endTransaction rolls back, discarding both the inserted rows and
            // the deletion of old ones.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rows come back oldest first because the query orders by timestamp; an empty table gives an
     * empty array, not null.
     */
    public synchronized NetUsage[] loadUsages() {
        List<NetUsage> usages = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("usage", new String[]{"type", "direction", "value", "timestamp"},
                null, null, null, null, "timestamp")) {
            while (cursor.moveToNext()) {
                NetUsage usage = new NetUsage(cursor.getInt(0), cursor.getInt(1));
                usage.setValue(cursor.getInt(2));
                usage.setTimestamp(cursor.getLong(3));
                usages.add(usage);
            }
        }
        return usages.toArray(new NetUsage[0]);
    }
}
