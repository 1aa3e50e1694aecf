/*
 * Stores DT70KV test results in SQLite and finds the media files that belong to each result. Each
 * saved test gets its own table, named "ID" plus its id. That table holds one row per property,
 * keyed by the DESCRIPTION text, and one MEASURE row per measurement. The FILE_LIST table indexes
 * these tables by id, with glove serial, test number and date. save writes a test table and then
 * calls addNewTable to index it; getSavedFilesList reads the index, getResult rebuilds a TestData
 * from one table, and deleteTable removes the table, its index row and its files.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.modbus.DT70KV.FormatData;
import com.soldarix.modbus.DT70KV.Measurement;
import com.soldarix.modbus.DT70KV.TestData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to collect database methods inside.
 */
public final class Database extends SQLiteOpenHelper {

    /**
     * SQL fragments used to build table definitions.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Used by the methods that catch exceptions and report them here instead of throwing.
     */
    private final Logger log = LoggerFactory.getLogger(Database.class);
    /**
     * model and serial seed each TestData built in getResult, before that table's own MODEL and
     * SERIAL rows are applied.
     */
    private final String serial;
    private final String model;
    /**
     * Formats FILE_LIST dates into display text for getSavedFilesList.
     */
    private final FormatData formatData;
    private final StorageManager storage;

    /**
     * The context must be an Activity, because it is cast for StorageManager; a plain Context
     * throws ClassCastException. createFileList runs here, so the index table exists before any
     * other method is called.
     */
    public Database(Context context, String model, String serial, String databaseName) {
        super(context, databaseName, null, Entry.DB_VERSION);
        this.storage = new StorageManager((Activity) context, model);
        this.model = model;
        this.serial = serial;
        // onCreate is empty, so the index table is created here on every construction, and IF NOT
        // EXISTS makes repeat runs harmless.
        createFileList();
        formatData = new FormatData();
    }

    private void createFileList() {
        SQLiteDatabase db = this.getWritableDatabase();
        // getSavedFilesList reads columns by index 0 to 3, so it depends on this column order.
        // FILE_ID is INTEGER PRIMARY KEY, so a second insert with the same id replaces the
        // existing row.
        String query = "CREATE TABLE IF NOT EXISTS " +
                Entry.FILE_LIST + " (\n\t" +
                Entry.FILE_ID + " INTEGER PRIMARY KEY, \n\t" +
                Entry.GLOVE_SERIAL + TEXT_TYPE + "   " + COMMA_SEP + " \n\t" +
                Entry.TEST_NUMBER + " REAL   " + COMMA_SEP + " \n\t" +
                Entry.DATE + " INTEGER  \n" +
                ");";
        db.execSQL(query);
    }

    /**
     * Tables are created on demand by createFileList and save, so nothing is done here; a change
     * to DB_VERSION runs onUpgrade, which leaves existing tables unchanged.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Save all list of properties to the SQL database.
     */
    public void save(TestData object) {

        // An id above -1 is kept, so an object that already has an id maps to its existing table;
        // otherwise the current time in milliseconds becomes the id, e.g. id 12345 gives table
        // ID12345.
        long id;

        if (object.getID() > -1) {
            id = object.getID();
        } else {
            id = new Date().getTime();
        }

        String table = "ID" + id;

        SQLiteDatabase db = getWritableDatabase();

        // Looks the table name up in sqlite_master. If the table exists, save returns at once: it
        // writes no rows, leaves FILE_LIST alone and does not set the id on the object.
        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table'" +
                " AND name='" + table + "';", null);
        int count = cursor.getCount();
        cursor.close();

        if (count > 0) {
            return;
        }

        // Create table
        db.execSQL("CREATE TABLE " + table + " (" +
                Entry.DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                Entry.COL_A + TEXT_TYPE + COMMA_SEP +
                Entry.COL_B + TEXT_TYPE + COMMA_SEP +
                Entry.COL_C + TEXT_TYPE + COMMA_SEP +
                Entry.COL_D + TEXT_TYPE + COMMA_SEP +
                Entry.COL_E + TEXT_TYPE +
                " )");

        // Property rows carry the name in DESCRIPTION and the value in COL_A only. The table has
        // no key, so CONFLICT_REPLACE never finds a conflict here and every insert adds a row.
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(Entry.DESCRIPTION, "MODEL");
        values.put(Entry.COL_A, object.getModel());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "SERIAL");
        values.put(Entry.COL_A, object.getSerial());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "MEMORY_MAP");
        values.put(Entry.COL_A, object.getMemoryMap());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "HARDWARE");
        values.put(Entry.COL_A, object.getHardware());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "FIRMWARE");
        values.put(Entry.COL_A, object.getFirmware());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "TEST_NUMBER");
        values.put(Entry.COL_A, object.getTestNumber());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "DATE");
        // A missing date is stored as 0, as addNewTable does.
        values.put(Entry.COL_A, (null != object.getDate() ? object.getDate().getTime() : 0) + "");
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "OP_MODE");
        values.put(Entry.COL_A, object.getTestMode());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "GLOVE_SERIAL");
        values.put(Entry.COL_A, object.getGloveSerial());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "STANDARD_ID");
        values.put(Entry.COL_A, object.getStandardId());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "GLOVE_CLASS");
        values.put(Entry.COL_A, object.getGloveClass());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "GPS_ACCURACY");
        // Doubles are turned into text with + "", so COL_A holds e.g. "12.5", which getResult
        // reads back with Double.parseDouble.
        values.put(Entry.COL_A, object.getGpsAcuraccy() + "");
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "GPS_ALTITUDE");
        values.put(Entry.COL_A, object.getGpsAltitude() + "");
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "GPS_LATITUDE");
        values.put(Entry.COL_A, object.getGpsLatitude() + "");
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "GPS_LONGITUDE");
        values.put(Entry.COL_A, object.getGpsLongitude() + "");
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, "RESULT");
        values.put(Entry.COL_A, object.getTestResult());
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // Writes one MEASURE row per measurement: elapsed total in COL_A, volt in COL_B, current
        // in COL_C and stats in COL_D, while COL_E stays empty. getResult parses the columns back
        // in this order.
        for (Measurement m : object.getMeasurement()) {
            values = new ContentValues();
            values.put(Entry.DESCRIPTION, "MEASURE");
            values.put(Entry.COL_A, m.getElapsedTotal());
            values.put(Entry.COL_B, m.getVolt());
            values.put(Entry.COL_C, m.getAmpRT());
            values.put(Entry.COL_D, m.getStats());
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // The id is set on the object only after the rows commit, so addNewTable sees an id above
        // -1 and indexes the same table name.
        object.setID(id);
        object.isIncomplete(false);
        addNewTable(object);
    }

    /**
     * Writes or replaces the FILE_LIST row for one test. If the object has no id, it gets a
     * timestamp, which is also set on the object so the caller can find the matching table.
     */
    public void addNewTable(TestData object) {
        /* save file name in indexed table */

        long id;
        if (object.getID() > -1) {
            id = object.getID();
        } else {
            id = new Date().getTime();
        }
        object.setID(id);

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(Entry.FILE_ID, id);
        values.put(Entry.GLOVE_SERIAL, object.getGloveSerial());
        values.put(Entry.TEST_NUMBER, object.getTestNumber());
        // A null date is stored as 0, which getSavedFilesList turns into new Date(0) without
        // failing.
        if (null != object.getDate()) {
            values.put(Entry.DATE, object.getDate().getTime());
        } else {
            values.put(Entry.DATE, 0);
        }
        // FILE_ID is the primary key, so if the id is already listed, this replaces the old row
        // with the current serial, test number and date.
        db.insertWithOnConflict(Entry.FILE_LIST, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Adds four GPS rows to an existing test table. The table has no key, so these rows sit beside
     * the ones save wrote. getResult calls the setter for each row it reads, so when one name has
     * several rows, the object keeps the last one read. Errors are logged and not rethrown.
     */
    public void updateGpsData(TestData object) {
        try {
            String table = "ID" + object.getID();
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            try {

            ContentValues values = new ContentValues();
            values.put(Entry.DESCRIPTION, "GPS_LATITUDE");
            // The double is inserted as a number; SQLite's TEXT affinity stores it as text, so
            // getResult can still parse it with Double.parseDouble.
            values.put(Entry.COL_A, object.getGpsLatitude());
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DESCRIPTION, "GPS_LONGITUDE");
            values.put(Entry.COL_A, object.getGpsLongitude());
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DESCRIPTION, "GPS_ALTITUDE");
            values.put(Entry.COL_A, object.getGpsAltitude());
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DESCRIPTION, "GPS_ACCURACY");
            values.put(Entry.COL_A, object.getGpsAcuraccy());
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            log.error("updateGpsData", e);
        }
    }

    /**
     * Returns the index sorted by ascending date, each date formatted with the given date and time
     * styles. On any exception it logs the error and returns null, so callers must handle null as
     * well as an empty list.
     */
    public List<FileDetails> getSavedFilesList(int dateStyle, int timeStyle) {
        try {
            List<FileDetails> savedFiles = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();

            //Loop through all rows and adding to list
            String query = "SELECT * FROM " + Entry.FILE_LIST + " ORDER BY " + Entry.DATE + " ;";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    FileDetails fd = new FileDetails();
                    // The indexes follow the column order set in createFileList. TEST_NUMBER is
                    // read as an int even though the column is declared REAL.
                    fd.FILE_NAME = cursor.getLong(0);
                    fd.GLOVE_SERIAL = cursor.getString(1);
                    fd.TEST_NUMBER = cursor.getInt(2);

                    // The date is read as text and parsed, e.g. "0" from a test with no date gives
                    // new Date(0); a null or non-numeric value throws into the catch below.
                    long value = Long.parseLong(cursor.getString(3));
                    Date date = new Date(value);
                    fd.DATE = formatData.dateTime(date, dateStyle, timeStyle);

                    savedFiles.add(fd);
                    cursor.moveToNext();
                }
            }

            cursor.close();
            return savedFiles;
        } catch (Exception e) {
            log.error("getSavedFilesList", e);
            return null;
        }
    }

    /**
     * Rebuilds a TestData from table "ID" plus file_id. Rows are matched on DESCRIPTION, and any
     * name not listed in the switch is skipped.
     */
    public TestData getResult(Observer observer, long file_id, String gloveSerial) {
        TestData object = new TestData(observer, model, serial);
        Cursor cursor = null;
        long id;

        try {
            id = file_id;
            object.setID(id);
            object.setGloveSerial(gloveSerial);

            SQLiteDatabase db = getReadableDatabase();
            String query = "SELECT * FROM ID" + id;
            cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {

                        String what = cursor.getString(0);
                        String col_a = cursor.getString(1);
                        String col_b = cursor.getString(2);
                        String col_c = cursor.getString(3);
                        String col_d = cursor.getString(4);

                        switch (what) {
                            case "MODEL":
                                object.setModel(col_a);
                                break;
                            case "SERIAL":
                                object.setSerial(col_a);
                                break;
                            case "MEMORY_MAP":
                                // Only MEMORY_MAP, HARDWARE and FIRMWARE tolerate a null COL_A.
                                // For the other cases a null value makes the parse call throw,
                                // which lands in the catch below.
                                if (col_a != null) {
                                    object.setMemoryMap(Integer.parseInt(col_a));
                                }
                                break;
                            case "HARDWARE":
                                if (col_a != null) {
                                    object.setHardware(Integer.parseInt(col_a));
                                }
                                break;
                            case "FIRMWARE":
                                if (col_a != null) {
                                    object.setFirmware(Integer.parseInt(col_a));
                                }
                                break;
                            case "TEST_NUMBER":
                                object.setTestNumber(Integer.parseInt(col_a));
                                break;
                            case "DATE":
                                Date date = new Date();
                                long x = Long.parseLong(col_a);
                                date.setTime(x);
                                object.setDate(date);
                                break;
                            case "OP_MODE":
                                object.setTestMode(Integer.parseInt(col_a));
                                break;
                            case "GLOVE_SERIAL":
                                object.setGloveSerial(col_a);
                                break;
                            case "STANDARD_ID":
                                object.setStandardId(Integer.parseInt(col_a));
                                break;
                            case "GLOVE_CLASS":
                                object.setGloveClass(Integer.parseInt(col_a));
                                break;
                            case "RESULT":
                                object.setTestResult(Integer.parseInt(col_a));
                                break;
                            case "GPS_LATITUDE":
                                object.setGpsLatitude(Double.parseDouble(col_a));
                                break;
                            case "GPS_LONGITUDE":
                                object.setGpsLongitude(Double.parseDouble(col_a));
                                break;
                            case "GPS_ALTITUDE":
                                object.setGpsAltitude(Double.parseDouble(col_a));
                                break;
                            case "GPS_ACCURACY":
                                object.setGpsAcuraccy(Double.parseDouble(col_a));
                                break;
                            // Each MEASURE row adds one measurement in the order rows are read.
                            // COL_A to COL_D must all hold numbers, or parsing throws.
                            case "MEASURE":
                                Measurement m = new Measurement();
                                m.setElapsedTotal(Integer.parseInt(col_a));
                                m.setVolt(Double.parseDouble(col_b));
                                m.setAmpRT(Double.parseDouble(col_c));
                                m.setStats(Integer.parseInt(col_d));
                                object.addMeasument(m);
                                break;
                        }
                        cursor.moveToNext();
                    }
                }
            }

            cursor.close();
            // A test number below zero marks the result incomplete even when every row parsed.
            object.isIncomplete(object.getTestNumber() < 0);

        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            object.isIncomplete(true);
        }

        return object;
    }

    /**
     * Drops the test table, removes its index row and deletes its media files. Returns true only
     * when an index row was removed; any exception yields false.
     */
    public boolean deleteTable(String model, long id) {
        boolean result = false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS ID" + id);
            int rows = db.delete(Entry.FILE_LIST, "FILE_ID=" + id, null);
            deleteFiles(model, id+"");
            if (rows > 0){
                result = true;
            }
        } catch (Exception ignored) {}
        return result;
    }

    public File getReportsFolder() {
        return this.storage.getReportsDir();
    }

    public File getTemporaryFolder() {
        return this.storage.getTempDir();
    }

    /**
     * Names here all begin with model, "_" and id, e.g. model X and id 5 give X_5.jpg,
     * X_5_annotation.3gp and X_5_map_snapshot.jpg, so deleteFiles removes them together.
     */
    public File getPictureFile(String model, String id) {
        String PICTURE_FILE = model + "_" + id + ".jpg";
        return new File(this.storage.getFileDir(), PICTURE_FILE);
    }

    /**
     * This per-glove variant, e.g. X_5_G1.jpg, also contains "X_5" and is removed by deleteFiles
     * too.
     */
    public File getPictureFile(String model, String id, String glove_serial) {
        String PICTURE_FILE = model + "_" + id + "_" + glove_serial + ".jpg";
        return new File(this.storage.getFileDir(), PICTURE_FILE);
    }

    public File getAudioFile(String model, String id) {
        String AUDIO_FILE = model + "_" + id + "_annotation.3gp";
        return new File(this.storage.getFileDir(), AUDIO_FILE);
    }

    public File getMapSnapshotFile(String model, String id) {
        String MAP_SNAPSHOT_FILE = model + "_" + id + "_map_snapshot.jpg";
        return new File(this.storage.getFileDir(), MAP_SNAPSHOT_FILE);
    }

    /**
     * Deletes each file in the file directory whose name contains model + "_" + id. If the
     * directory listing returns null, nothing is deleted.
     */
    private void deleteFiles(String model, String id) {
        File[] listFiles = this.storage.getFileDir().listFiles();
        if (listFiles == null) {
            return;
        }
        for (File item : Objects.requireNonNull(this.storage.getFileDir().listFiles())) {
            if (item.getName().contains(model + "_" + id)) {
                item.delete();
            }
        }
    }

    /**
     * Holds the table and column names, and DB_VERSION, which is passed to SQLiteOpenHelper. The
     * description names equal the string literals that save and getResult use for row names.
     */
    public abstract static class Entry {
        static final int DB_VERSION = 2;
        static final String FILE_LIST = "FILE_LIST";
        static final String FILE_ID = "FILE_ID";
        static final String DESCRIPTION = "DESCRIPTION";
        static final String COL_A = "COL_A";
        static final String COL_B = "COL_B";
        static final String COL_C = "COL_C";
        static final String COL_D = "COL_D";
        static final String COL_E = "COL_E";
        static final String MODEL = "MODEL";
        static final String SERIAL = "SERIAL";
        static final String MEMORY_MAP = "MEMORY_MAP";
        static final String HARDWARE = "HARDWARE";
        static final String FIRMWARE = "FIRMWARE";
        static final String TEST_NUMBER = "TEST_NUMBER";
        static final String DATE = "DATE";
        static final String OP_MODE = "OP_MODE";
        static final String GLOVE_SERIAL = "GLOVE_SERIAL";
        static final String STANDARD_ID = "STANDARD_ID";
        static final String GLOVE_CLASS = "GLOVE_CLASS";
        static final String RESULT = "RESULT";
        static final String GPS_ACCURACY = "GPS_ACCURACY";
        static final String GPS_ALTITUDE = "GPS_ALTITUDE";
        static final String GPS_LATITUDE = "GPS_LATITUDE";
        static final String GPS_LONGITUDE = "GPS_LONGITUDE";
        static final String MEASURE = "MEASURE";
    }

}
