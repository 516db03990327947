/*
 * Keeps one process-wide CpuStore over a writable database from CpuDbHelper, following the same
 * pattern as BatteryStore. Callers insert CpuRecord rows, read those from the last hour ordered by
 * timestamp, and delete rows past a given age in milliseconds.
 */
package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.CpuRecord;

import java.util.ArrayList;
import java.util.List;

public class CpuStore {

    public final SQLiteOpenHelper helper;
    public SQLiteDatabase database = null;

    public static CpuStore instance = null;

    public static final String[] columns = {
            "cpu",
            "memory",
            "timestamp"
    };

    public static CpuStore getInstance(Context context) {
        // The first caller's Context builds the store; every later call returns that same object.
        if (instance == null) {
            instance = new CpuStore(context);
        }
        return instance;
    }

    public CpuStore(Context context) {
        helper = new CpuDbHelper(context);

        // An SQLException from opening reaches the caller, so no store without a database is kept.
        database = helper.getWritableDatabase();
    }

    public void insertRecord(CpuRecord record) {

        ContentValues values = new ContentValues();
        values.put("cpu", record.getCpu());
        values.put("memory", record.getMemory());
        // Stored as a decimal string in the TEXT column and parsed back with Long.parseLong when
        // loading.
        values.put("timestamp", String.valueOf(record.getTimestamp()));
        database.insert("cpu", null, values);

    }

    public List<CpuRecord> loadRecentRecords() {
        // records of the last hour
        long targetTimestamp = System.currentTimeMillis() - 3600000L;
        List<CpuRecord> history = new ArrayList<CpuRecord>();

        Cursor cursor = database.query(
                "cpu",
                columns,
                ("timestamp > " + targetTimestamp),
                null,
                null,
                null,
                "timestamp ASC");
        // An empty result makes moveToFirst false, so the method returns an empty list.
        if ((cursor != null) && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                CpuRecord record = new CpuRecord();
                record.setCpu(cursor.getInt(cursor.getColumnIndex("cpu")));
                record.setMemory(cursor.getInt(cursor.getColumnIndex("memory")));
                record.setTimestamp(Long.parseLong(cursor.getString(cursor.getColumnIndex("timestamp"))));
                history.add(record);
                cursor.moveToNext();
            }
        }

        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }

        return history;
    }

    public void deleteOlderThan(long age) {
        long targetTimestamp = System.currentTimeMillis() - age;
        // age is in milliseconds; for example 3600000 would remove rows stamped more than an hour
        // before now.
        database.delete("cpu", "timestamp < '" + targetTimestamp + "'", null);
    }

}
