/*
 * Opens or creates the SQLite database "historyDB" at schema version 1 and creates its single
 * history table on first creation. onUpgrade is empty, so raising the version would leave the
 * existing schema untouched.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BatteryDbHelper extends SQLiteOpenHelper {

    public BatteryDbHelper(Context context) {
        super(context, "historyDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The timestamp column is TEXT, and stores write and read it as a decimal millisecond
        // string.
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, level INTEGER, plugged INTEGER, temperature INTEGER, timestamp TEXT, voltage INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing to do yet...
    }

}
