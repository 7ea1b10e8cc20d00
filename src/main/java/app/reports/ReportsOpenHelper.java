/*
 * Creates and versions the SQLite file that ReportStore reads and writes, holding a single reports
 * table. Any version change drops that table and recreates it empty.
 */
package app.reports;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportsOpenHelper extends SQLiteOpenHelper {

    private static final Logger logger = LoggerFactory.getLogger(ReportsOpenHelper.class);

    private static final String DATABASE_NAME = "reports.db";
    /**
     * Raising this value makes the next open run onUpgrade, which discards every stored report.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation sql statement
    private static final String REPORTS_TABLE_CREATE =
            "create table reports(_id integer primary key autoincrement, report text not null, insert_date text);";

    public ReportsOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(REPORTS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String msg = "Upgrading database from old_version=" + oldVersion + " to new_version=" + newVersion + " which will destroy all old data";
        Log.w("ReportsSQLiteOpenHelper", msg);
        logger.warn(msg);
        db.execSQL("DROP TABLE IF EXISTS reports");
        onCreate(db);
    }
}
