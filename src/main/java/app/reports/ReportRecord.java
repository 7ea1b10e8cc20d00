/*
 * Copies one row of a cursor over the reports table into a fixed value; the constructor reads all
 * three columns at once, so the record stays valid after the cursor moves or closes.
 */
package app.reports;

import android.database.Cursor;

/**
 * One row of the reports table: a report's JSON text and when it was stored.
 */
public class ReportRecord {

    private final Long rowId;
    private final String report;
    private final String insertDate;

    /**
     * Reads the row the cursor stands on. The cursor must hold the _id, report and insert_date
     * columns.
     */
    public ReportRecord(Cursor cursor) {
        // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException rather than
        // read a wrong column.
        rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        report = cursor.getString(cursor.getColumnIndexOrThrow("report"));
        insertDate = cursor.getString(cursor.getColumnIndexOrThrow("insert_date"));
    }

    public Long getRowId() {
        return rowId;
    }

    public String getReport() {
        return report;
    }

    public String getInsertDate() {
        return insertDate;
    }
}
