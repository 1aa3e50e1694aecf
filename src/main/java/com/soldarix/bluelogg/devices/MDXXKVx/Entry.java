/*
 * Defines the schema shared by every saved test: the keys that label each row, the five text
 * column names, the database file name, and an SQLiteOpenHelper that creates and drops one table
 * per test on request. Database writes rows with these constants and reads them back by column
 * position, so the column order in createTable and the key strings must stay in step with tables
 * already saved.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public final class Entry {
    public Entry() {
    }

    /**
     * Key strings stored in the DESCRIPTION column; if one changes, rows saved under the old text
     * are no longer matched when a test is loaded.
     */
    public abstract static class DatabaseDescriptions {
        public static final String MODEL = "MODEL";
        public static final String SERIAL = "SERIAL";
        public static final String TEST_NUMBER = "TEST_NUMBER";
        public static final String DATE = "DATE";
        public static final String DAI = "DAI";
        public static final String PI = "PI";
        public static final String SVT = "SVT";
        public static final String CAPACITANCE = "CAPACITANCE";
        public static final String GPS_LATITUDE = "GPS_LATITUDE";
        public static final String GPS_LONGITUDE = "GPS_LONGITUDE";
        public static final String GPS_ALTITUDE = "GPS_ALTITUDE";
        public static final String GPS_ACCURACY = "GPS_ACCURACY";
        public static final String RESULT = "RESULT";
    }

    /**
     * Column names for every per-test table. The class implements BaseColumns, but createTable
     * adds no _ID column, so each row holds only these five.
     */
    abstract static class DatabaseEntry implements BaseColumns {
        static final String DESCRIPTION = "DESCRIPTION";
        static final String COL_A = "COL_A";
        static final String COL_B = "COL_B";
        static final String COL_C = "COL_C";
        static final String COL_D = "COL_D";
        static final String DATABASE_NAME = "DbApplication.db";
        static final int DATABASE_VERSION = 1;
    }

    public static class DbHelper extends SQLiteOpenHelper {

        private static final String TEXT_TYPE = " TEXT";
        private static final String COMMA_SEP = ",";
        private static final String FIELD_ENTRIES = "DESCRIPTION TEXT" + COMMA_SEP +
                "COL_A TEXT" + COMMA_SEP +
                "COL_B TEXT" + COMMA_SEP +
                "COL_C TEXT" + COMMA_SEP +
                "COL_D TEXT";

        DbHelper(Context context) {
            super(context, DatabaseEntry.DATABASE_NAME, null, DatabaseEntry.DATABASE_VERSION);
        }

        private static String quoteIdentifier(String name) {
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }

        /**
         * Creates one table with the five TEXT columns in fixed order; a plain CREATE TABLE fails
         * if the name is already in use.
         */
        void createTable(SQLiteDatabase db, String table) {
            db.execSQL("CREATE TABLE " + quoteIdentifier(table) + " (" + DatabaseEntry.DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    DatabaseEntry.COL_A + TEXT_TYPE + COMMA_SEP +
                    DatabaseEntry.COL_B + TEXT_TYPE + COMMA_SEP +
                    DatabaseEntry.COL_C + TEXT_TYPE + COMMA_SEP +
                    DatabaseEntry.COL_D + TEXT_TYPE + " )");

        }

        public void deleteTable(SQLiteDatabase db, String table) {
            db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(table));
        }

        /**
         * Left empty because tables are made per test by createTable, not when the database file
         * is first created.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {
        }

        /**
         * The empty body replaces the base behaviour of throwing on a version downgrade, so
         * opening a file with a higher stored version does not throw.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
