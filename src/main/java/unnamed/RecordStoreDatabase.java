/*
 * SQLite helper for the database file "<name>.db" at schema version 2. onCreate replays the
 * upgrade steps from version 0, so a new database and an upgraded one run the same steps. Each
 * loop pass applies the step for the current oldVersion, and only step 1 creates
 * RecordStoreStatus, so both creation and an upgrade from 1 create it.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class RecordStoreDatabase extends SQLiteOpenHelper {
    public RecordStoreDatabase(FormActivity formActivity, String recordStoreName) {
        super(formActivity.getApplicationContext(), recordStoreName + ".db", null, 2);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase database) {
        onUpgrade(database, 0, 2);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        while (oldVersion < newVersion) {
            switch (oldVersion) {
                case 1:
                    database.execSQL("CREATE TABLE RecordStoreStatus ( RSNAME TEXT PRIMARY KEY, VERSION TEXT, LASTMODIFIED NUMERIC);");
                    break;
            }
            oldVersion++;
        }
    }
}
