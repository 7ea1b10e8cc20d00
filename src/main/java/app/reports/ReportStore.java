/*
 * Stores report JSON strings in the SQLite table "reports" and reads them back as ReportRecord
 * objects, oldest or newest first, or in batches. Sample lists are serialized with Gson and
 * inserted inside a transaction, then re-queried so callers get the row as stored. Every method
 * uses the shared database field, which stays null until openDatabase is called, so openDatabase
 * must run after construction and before any other call. Batch reads fetch ids first and then each
 * row on its own, deleting rows that fail to read and reporting how many were removed.
 */
package app.reports;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dalvador.client.SavvyConnectApplication;

import app.time.TimestampFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportStore {

    private static final Logger logger = LoggerFactory.getLogger(ReportStore.class);

    /**
     * Exception thrown when a report cannot be added for a list of report samples
     */
    public static class SampleSerializationException extends Exception {

        /**
         * Kept only so the exception can report how many samples failed; getSampleCount and
         * getJsonLength both turn a null value into 0.
         */
        private final List<LinkedHashMap<String, Object>> samples;

        private final String json;

        /**
         * json is null when samples was null or Gson threw before producing a string, so callers
         * can tell a serialization failure from an insert failure by a zero length.
         */
        public SampleSerializationException(String message, List<LinkedHashMap<String, Object>> samples, String json) {
            super(message);
            this.samples = samples;
            this.json = json;
        }

        public int getSampleCount() {
            return samples == null ? 0 : samples.size();
        }

        public int getJsonLength() {
            return json == null ? 0 : json.length();
        }
    }

    public static class ReportQueryException extends Exception {
        public ReportQueryException(String message) {
            super(message);
        }
    }

    /**
     * Inserts one report row and returns it re-read from the table; every failure, including null
     * or empty input, is turned into a plain Exception that carries only a message.
     */
    private ReportRecord insertReportJson(String json) throws Exception {

        logger.info(
                String.format(
                        "addReportForJson START for json string with length '%s'",
                        json == null ? "null" : json.length()
                )
        );

        String errorMessage = null;
        ReportRecord recordJustAdded = null;

        if (json != null && json.length() > 0) {

            ContentValues values = new ContentValues();
            values.put("report", json);
            // insert_date is stamped here and not by the table, and the getters below sort on this
            // text column, so their order depends on how TimestampFormatter renders the time.
            values.put("insert_date", TimestampFormatter.format(System.currentTimeMillis()));

            Cursor cursor = null;
            // Insert and re-query share one transaction, so the row is committed only if both
            // steps succeed.
            database.beginTransaction();
            try {
                logger.info(
                        String.format(
                                "addReportForJson inserting %s byte report json string into database",
                                json.length()
                        )
                );
                long insertID = database.insert(
                        "reports",
                        null,
                        values
                );
                logger.info(
                        String.format(
                                "addReportForJson querying id %s after successful insert",
                                insertID
                        )
                );
                // Re-reading by the new row id gives the caller the stored values, including the
                // autoincrement _id that the insert generated.
                cursor = database.query(
                        "reports",
                        allColumns,
                        "_id = " + insertID,
                        null,
                        null,
                        null,
                        null
                );
                cursor.moveToFirst();
                logger.info("addReportForJson extracting report just added");
                recordJustAdded = new ReportRecord(cursor);
            } catch (Exception e) {
                errorMessage = String.format(
                        "Caught exception inserting/querying reports: '%s'",
                        e.getMessage()
                );
            } finally {
                // Make sure to close the cursor
                logger.info("addReportForJson finally clause closing cursor");
                if (cursor != null && ! cursor.isClosed()) {
                    cursor.close();
                }
                logger.info("addReportForJson finally clause ending transaction");
                // Without setTransactionSuccessful, endTransaction rolls back; so if the insert
                // succeeds but the re-query or ReportRecord construction fails, the new row is
                // discarded and no unreturned report is left behind.
                if (errorMessage == null) {
                    database.setTransactionSuccessful();
                }
                database.endTransaction();
                logger.info("addReportForJson finally clause ended transaction");
            }
        } else {
            errorMessage = "Cannot add report from null or empty json string";
        }

        if (errorMessage != null) {
            logger.info(
                    String.format(
                            "addReportForJson throwing exception with message '%s'",
                            errorMessage
                    )
            );
            throw new Exception(
                    errorMessage
            );
        }

        logger.info(
                String.format(
                        "addReportForJson DONE for json string with length '%s'",
                        json.length()
                )
        );

        return recordJustAdded;
    }

    private void deleteReport(ReportRecord reportRecord) {
        deleteReportById(reportRecord.getRowId());
    }

    /**
     * Delete failures are only logged and never thrown, so callers cannot tell a failed delete
     * from one that matched zero rows except through the log.
     */
    private void deleteReportById(Long id) {
        logger.info(
                String.format(
                        "deleteReportById START for id '%s'",
                        id
                )
        );
        try {
            int rowsDeleted = database.delete(
                    "reports",
                    "_id = " + id,
                    null
            );
            logger.info(
                    String.format(
                            "deleteReportById for id '%s' deleted '%s' records",
                            id,
                            rowsDeleted
                    )
            );
        } catch (Exception e) {
            logger.error(
                    String.format(
                            "deleteReportById caught exception deleting record with id '%s': '%s'",
                            id,
                            e.getMessage()
                    )
            );
        }
        logger.info(
                String.format(
                        "deleteReportById DONE for id '%s'",
                        id
                )
        );
    }

    /**
     * Wraps only the cursor's current row, so the caller must already have positioned it with
     * moveToFirst; on an empty result the cursor is after the last row and null is returned.
     */
    private ReportRecord getReportRecord(Cursor cursor) {
        logger.info("getReportRecord START");
        ReportRecord reportRecord = null;
        boolean stop = false;
        while (! cursor.isAfterLast() && ! stop) {
            reportRecord = new ReportRecord(cursor);
            stop = true;
        }
        logger.info("getReportRecord DONE");
        return reportRecord;
    }

    /**
     * Column projection for every full-row query; ReportRecord is built from cursors that carry
     * these three columns.
     */
    private final String[] allColumns = {
            "_id",
            "report",
            "insert_date"
    };

    /**
     * Serializes the samples to JSON and stores them as one report row; any failure, from
     * serialization or insertion, is rethrown as SampleSerializationException carrying the samples
     * and whatever JSON was produced.
     */
    public ReportRecord addReportForSamples(List<LinkedHashMap<String, Object>> samples) throws SampleSerializationException {

        logger.info(
                String.format(
                        "addReportForSamples START for %s samples",
                        samples == null ? "null" : samples.size()
                )
        );

        String errorMessage = null;
        String json = null;
        ReportRecord recordJustAdded = null;

        if (samples == null) {
            errorMessage = "Cannot add NULL samples";
        } else {
            try {
                // serializeNulls keeps map entries whose value is null as JSON nulls instead of
                // dropping them; an empty list serializes to "[]", length 2, so it passes the
                // empty check and is stored.
                json = (
                        new com.google.gson.GsonBuilder()
                                .serializeNulls()
                                .create()
                ).toJson(samples);
                logger.info(
                        String.format(
                                "addReportForSamples for samples whose json string length is %s",
                                json.length()
                        )
                );
                if (json.length() <= 0) {
                    errorMessage = "Cannot add empty reports";
                }
            } catch (Exception e) {
                errorMessage = String.format(
                        "Caught exception generating json string from report samples: '%s'",
                        e.getMessage()
                );
            }
        }

        if (errorMessage == null) {
            try {
                // The inner exception's message is embedded in a new message, so the text logged
                // here carries both prefixes.
                recordJustAdded = insertReportJson(json);
            } catch (Exception e) {
                errorMessage = String.format(
                        "Caught exception inserting/querying reports: '%s'",
                        e.getMessage()
                );
            }
        }

        if (errorMessage != null) {
            logger.info(
                    String.format(
                            "addReportForSamples throwing exception with message '%s'",
                            errorMessage
                    )
            );
            throw new SampleSerializationException(
                    errorMessage,
                    samples,
                    json
            );
        }

        logger.info(
                String.format(
                        "addReportForSamples DONE for %s samples",
                        samples.size()
                )
        );

        return recordJustAdded;
    }

    /**
     * Each record is deleted by its row id on its own, outside any shared transaction; a failed
     * delete is logged and the loop goes on, and every element must be non-null.
     */
    public void deleteReports(List<ReportRecord> reportRecords) {
        for (int i = 0; i < reportRecords.size(); i++) {
            deleteReport(reportRecords.get(i));
        }
    }

    /**
     * Returns the row with the smallest insert_date as sorted text, or null when the table is
     * empty; query failures become ReportQueryException after the cursor is closed.
     */
    public ReportRecord getFirstReport() throws ReportQueryException {
        logger.info("getFirstReport START");
        ReportRecord reportRecord = null;
        Cursor cursor = null;
        try {
            logger.info("getFirstReport querying table");
            cursor = database.query(
                    "reports",
                    allColumns,
                    null,
                    null,
                    null,
                    null,
                    "insert_date"
            );
            logger.info("getFirstReport extracting results");
            cursor.moveToFirst();
            logger.info("getFirstReport extracted results");
            reportRecord = getReportRecord(cursor);
        } catch (Exception e) {
            String message = String.format(
                    "Caught exception getting first report: '%s'",
                    e.getMessage()
            );
            logger.error(message);
            throw new ReportQueryException(message);
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        logger.info(
                String.format(
                        "getFirstReport DONE, return report with id '%s'",
                        reportRecord == null ? "null" : reportRecord.getRowId()
                )
        );
        return reportRecord;
    }

    public ReportRecord getLastReportRecord() throws ReportQueryException {
        logger.info("getLastReportRecord START");
        ReportRecord reportRecord = null;
        Cursor cursor = null;
        try {
            // Same query as getFirstReport but descending, so the first row is the newest
            // insert_date and getReportRecord picks it.
            String orderBy = String.format(
                    "%s DESC",
                    "insert_date"
            );
            logger.info("getLastReportRecord querying table");
            cursor = database.query(
                    "reports",
                    allColumns,
                    null,
                    null,
                    null,
                    null,
                    orderBy
            );
            logger.info("getLastReportRecord extracting results");
            cursor.moveToFirst();
            logger.info("getLastReportRecord extracted results");
            reportRecord = getReportRecord(cursor);
        } catch (Exception e) {
            String message = String.format(
                    "Caught exception getting last report: '%s'",
                    e.getMessage()
            );
            logger.error(message);
            throw new ReportQueryException(message);
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }
        logger.info(
                String.format(
                        "getLastReportRecord DONE, return report with id '%s'",
                        reportRecord == null ? "null" : reportRecord.getRowId()
                )
        );
        return reportRecord;
    }

    /**
     * Result of a batch read: the rows that could be read, plus how many unreadable rows were
     * found and deleted in the same call.
     */
    public static class ReportBatch {
        final List<ReportRecord> reports;
        final int badRecordCount;
        public ReportBatch(List<ReportRecord> reports, int badRecordCount) {
            this.reports = reports;
            this.badRecordCount = badRecordCount;
        }
        public int getBadRecordCount() {
            return badRecordCount;
        }
        public List<ReportRecord> getReports() {
            return reports;
        }
    }

    /**
     * Reads up to count of the oldest reports and deletes any that cannot be read. For example,
     * with count 5 and seven rows, ids 1 to 5 are fetched; if row 3 throws while being read, the
     * batch holds four records, badRecordCount is 1, and row 3 is deleted.
     */
    public ReportBatch getReportRecordsAndRemoveBadRecords(int count) {

        logger.info(
                String.format(
                        "getReportRecordsAndRemoveBadRecords START for up to %s reportRecords",
                        count
                )
        );

        List<ReportRecord> results = new ArrayList<>();
        List<Long> goodIds = new ArrayList<>();
        List<Long> badIds = new ArrayList<>();

        // This runs a separate count query only for the log line, so it also needs openDatabase to
        // have been called.
        logger.info(
                String.format(
                        "getReportRecordsAndRemoveBadRecords sees there are %s reportRecords in the database",
                        getReportCount()
                )
        );

        // first make a list of the IDs that we're going to read; this helps
        // us to distinguish those which are readable and those which are not
        String[] projection = {
                "_id"
        };

        Cursor cursor = null;
        try {

            // count becomes the SQL LIMIT; 0 returns no ids, and in SQLite a negative limit means
            // no upper bound. If this query fails, goodIds stays empty and an empty batch with
            // zero bad records is returned.
            cursor = database.query(
                    "reports",
                    projection,
                    null,
                    null,
                    null,
                    null,
                    "insert_date",
                    Integer.toString(count)
            );

            if (cursor != null && cursor.moveToFirst()) {
                while (! cursor.isAfterLast()) {
                    Long id = cursor.getLong(
                            cursor.getColumnIndexOrThrow(
                                    "_id"
                            )
                    );
                    goodIds.add(id);
                    cursor.moveToNext();
                }
            }

        } catch (Exception e) {
            logger.error(
                    String.format(
                            "getReportRecordsAndRemoveBadRecords caught exception querying or extracting from database: '%s'",
                            e.getMessage()
                    )
            );
        } finally {
            if (cursor != null && ! cursor.isClosed()) {
                cursor.close();
            }
        }

        // now we query each of those IDs one at a time so that if one is
        // bad, it won't compromise those that aren't
        String selection = String.format(
                "%s=?",
                "_id"
        );

        // One query per id means a row that fails to read affects only its own id; the same cursor
        // variable is reused and closed in each iteration's finally block.
        for (Long id : goodIds) {
            try {
                String[] selectionArgs = {
                        id.toString()
                };
                logger.info(
                        String.format(
                                "getReportsRemoveBadRecords START querying database for id '%s'",
                                id
                        )
                );
                cursor = database.query(
                        "reports",
                        allColumns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null
                );

                if (cursor != null && cursor.moveToFirst()) {
                    while (! cursor.isAfterLast()) {
                        ReportRecord reportRecord = new ReportRecord(cursor);
                        results.add(reportRecord);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                // The id came from the table moments earlier, so an exception here is treated as
                // an unreadable row and queued for deletion rather than retried.
                logger.error(
                        String.format(
                                "getReportsRemoveBadRecords caught exception querying or extracting from database for id '%s': '%s'",
                                id,
                                e.getMessage()
                        )
                );
                // if we caught an exception, that means the ID is bad,
                // since we got an exception even though the id is from
                // the DB and is actually there in the DB. So we will delete it.
                badIds.add(id);
            } finally {
                if (cursor != null && ! cursor.isClosed()) {
                    cursor.close();
                }
                logger.info(
                        String.format(
                                "getReportsRemoveBadRecords DONE querying database for id '%s'",
                                id
                        )
                );
            }

        }

        // for the bad IDs, delete those records
        for (Long id : badIds) {
            logger.error(
                    String.format(
                            "getReportsRemoveBadRecords sees the record for id '%s' is not readable, so it  will delete it",
                            id
                    )
            );
            // Deletions run only after all reads have finished, and each one goes through
            // deleteReportById, so a failed delete is just logged and is still counted in
            // badRecordCount.
            deleteReportById(id);
        }

        if (cursor != null && ! cursor.isClosed()) {
            cursor.close();
        }

        // badRecordCount counts ids whose read threw, not rows actually removed.
        ReportBatch batch = new ReportBatch(results, badIds.size());

        logger.info(
                String.format(
                        "getReportsRemoveBadRecords DONE for up to %s reportRecords, returning '%s",
                        count,
                        results.size()
                )
        );

        return batch;
    }

    /**
     * Null until openDatabase assigns it; every query, insert and delete in this class
     * dereferences it.
     */
    private SQLiteDatabase database;
    private final ReportsOpenHelper dbHelper;

    /**
     * Only builds the helper from the application context; no database is opened until
     * openDatabase.
     */
    public ReportStore() {
        dbHelper = new ReportsOpenHelper(
                SavvyConnectApplication.getAppContext()
        );
    }

    /**
     * getWritableDatabase makes the helper create the table on first use, or drop and recreate it
     * when the stored schema version is older.
     */
    public void openDatabase() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Counts every row in the reports table, readable or not.
     */
    public long getReportCount() {
        return DatabaseUtils.queryNumEntries(database, "reports");
    }


}
