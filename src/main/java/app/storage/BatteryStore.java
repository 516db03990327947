/*
 * Keeps one process-wide BatteryStore holding a writable database opened through BatteryDbHelper.
 * Callers insert BatteryRecord rows, load those from the last 24 hours in time order, and delete
 * rows older than a given age in milliseconds. All three operations use the database opened in the
 * constructor.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.BatteryRecord;

import java.util.ArrayList;
import java.util.List;

public class BatteryStore {

    public final SQLiteOpenHelper helper;
    public SQLiteDatabase database = null;

    public static BatteryStore instance = null;

    /**
     * These are the only columns loaded, so id is never returned to callers.
     */
    public static final String[] columns = {
            "level",
            "plugged",
            "temperature",
            "timestamp",
            "voltage"
    };

    public static BatteryStore getInstance(Context context) {
        // The store is built on the first call and returned unchanged afterwards; later Context
        // arguments are ignored.
        if (instance == null) {
            instance = new BatteryStore(context);
        }
        return instance;
    }

    public BatteryStore(Context context) {
        helper = new BatteryDbHelper(context);

        // An SQLException from opening reaches the caller, so no store without a database is kept.
        database = helper.getWritableDatabase();
    }

    public void insertRecord(BatteryRecord record) {

        ContentValues values = new ContentValues();
        values.put("level", record.getLevel());
        values.put("plugged", record.getPlugged());
        values.put("temperature", record.getTemperature());
        // Written as a decimal string to match the TEXT column; loadRecentRecords parses it back
        // with Long.parseLong.
        values.put("timestamp", String.valueOf(record.getTimestamp()));
        values.put("voltage", record.getVoltage());
        database.insert("history", null, values);

    }

    public List<BatteryRecord> loadRecentRecords() {
        // records of the last 24 hours
        long targetTimestamp = System.currentTimeMillis() - 86400000L;
        List<BatteryRecord> history = new ArrayList<BatteryRecord>();

        Cursor cursor = database.query(
                "history",
                columns,
                ("timestamp > " + targetTimestamp),
                null,
                null,
                null,
                "timestamp ASC");
        // moveToFirst returns false for an empty result, so no rows give an empty list rather than
        // null.
        if ((cursor != null) && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                BatteryRecord record = new BatteryRecord();
                record.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                record.setPlugged(cursor.getInt(cursor.getColumnIndex("plugged")));
                record.setTemperature(cursor.getInt(cursor.getColumnIndex("temperature")));
                record.setTimestamp(Long.parseLong(cursor.getString(cursor.getColumnIndex("timestamp"))));
                record.setVoltage(cursor.getInt(cursor.getColumnIndex("voltage")));
                history.add(record);
                cursor.moveToNext();
            }
        }

        // The cursor is closed after the rows are copied into records, so the returned list does
        // not depend on it.
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }

        return history;
    }

    public void deleteOlderThan(long age) {
        long targetTimestamp = System.currentTimeMillis() - age;
        // age is in milliseconds, so the 259200000 passed by BatteryMonitor is three days; the
        // cutoff is written into the clause as a quoted string literal.
        database.delete("history", "timestamp < '" + targetTimestamp + "'", null);
    }
}
