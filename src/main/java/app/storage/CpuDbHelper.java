/*
 * Opens or creates the SQLite database "cpuDB" at version 1 with one cpu table of cpu and memory
 * integers plus a TEXT timestamp. onUpgrade is empty, so raising the version leaves the stored
 * schema as it is.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CpuDbHelper  extends SQLiteOpenHelper {

        public CpuDbHelper(Context context) {
            super(context, "cpuDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE cpu (id INTEGER PRIMARY KEY AUTOINCREMENT, cpu INTEGER, memory INTEGER, timestamp TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Nothing to do yet...
        }

}
