/*
 * Stores measurement records from the device in a SQLite file kept per model and serial, and finds
 * the picture, audio and map files that sit beside each record. A record row owns test rows, and
 * each test row owns measurement rows. saveOrUpdate writes that tree in one transaction and puts
 * the generated ids back into the objects, while getRecordData rebuilds it by querying the record,
 * then its tests, then each test's measurements. Deleting a record removes its child rows through
 * ON DELETE CASCADE, then removes the files whose names start with the serial and record id.
 * Tables are created in the constructor rather than in onCreate, so an instance is ready to use
 * once it is built.
 */
package com.soldarix.bluelogg.devices.MPKXX5R;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.modbus.MPKXX5R.Measurement;
import com.soldarix.modbus.MPKXX5R.RecordData;
import com.soldarix.modbus.MPKXX5R.TestData;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Database extends SQLiteOpenHelper {

    private final Logger log = LoggerFactory.getLogger(Database.class);

    /**
     * Gives the folders for this model's record files and temp files, and is built from the
     * constructor context cast to Activity.
     */
    private final StorageManager storage;

    /**
     * Device serial that starts every record file name, and so also starts the prefix that
     * deleteFiles matches.
     */
    private final String serial;

    /**
     * Opens or creates a file named from the model and serial plus DB_SUFFIX, so each pair has its
     * own database: model "M" and serial "7" give "M_7_REGISTERS.db". The context must be an
     * Activity because it is cast for the StorageManager. createTables opens the database at once.
     */
    public Database(Context context, String model, String serial) {
        super(context, model + "_" + serial + Entry.DB_SUFFIX, null, Entry.DB_VERSION);
        createTables();
        storage = new StorageManager((Activity) context, model);
        this.serial = serial;
    }

    /**
     * Left empty because createTables runs on every construction with CREATE TABLE IF NOT EXISTS,
     * which creates missing tables and leaves existing ones as they are.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Empty, so a higher DB_VERSION would reach this without altering any table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void createTables() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(CREATE_TABLE_RECORDS);
        db.execSQL(CREATE_TABLE_TESTS);
        db.execSQL(CREATE_TABLE_MEASURES);
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * A record id above zero marks a stored record, so only its change time and GPS fields are
     * rewritten. Zero or below inserts a full row and stores the new id back into data. Tests and
     * measurements with a negative id are inserted and given their generated ids, and the rest are
     * skipped. Saving the same object twice therefore adds only the tests and measurements created
     * since the first save.
     */
    public void saveOrUpdate(RecordData data) {
        SQLiteDatabase db = this.getWritableDatabase();
        long id;
        // If any statement throws, endTransaction runs without setTransactionSuccessful and every
        // row written by this call is rolled back.
        db.beginTransaction();
        try {
        ContentValues values1 = new ContentValues();
        if(data.getRecordId() > 0) {
            values1.put(Entry.LAST_CHANGE, new Date().getTime());
            values1.put(Entry.LONGITUDE, data.getGpsLongitude());
            values1.put(Entry.LATITUDE, data.getGpsLatitude());
            values1.put(Entry.ALTITUDE, data.getGpsAltitude());
            values1.put(Entry.ACCURACY, data.getGpsAccuracy());
            db.update(Entry.TABLE_RECORDS, values1, Entry.RECORD_ID + "=?", new String[]{"" + data.getRecordId()});
        } else {
            values1.put(Entry.NAME, data.getRecordName());
            values1.put(Entry.DEVICE_ID, data.getDeviceId());
            values1.put(Entry.MODEL, data.getDeviceModel());
            values1.put(Entry.SERIAL, data.getDeviceSerial());
            values1.put(Entry.PREFFIX, data.getDeviceVersionPreffix());
            values1.put(Entry.HARDWARE, data.getDeviceHardware());
            values1.put(Entry.FIRMWARE, data.getDeviceFirmware());
            values1.put(Entry.LAST_CHANGE, new Date().getTime());
            values1.put(Entry.LONGITUDE, data.getGpsLongitude());
            values1.put(Entry.LATITUDE, data.getGpsLatitude());
            values1.put(Entry.ALTITUDE, data.getGpsAltitude());
            values1.put(Entry.ACCURACY, data.getGpsAccuracy());
            // insertWithOnConflict returns the new row id, or -1 when no row was inserted. That
            // value, cast to int, becomes the record id that the test rows below are linked to.
            id = db.insertWithOnConflict(Entry.TABLE_RECORDS, null, values1, SQLiteDatabase.CONFLICT_IGNORE);
            data.setRecordId((int) id); // Setting the generated record id
        }
        // Runs after both branches, so the children of an updated record are checked the same way
        // as those of a new one.
        for(TestData test : data.getTestDatas()) {
            // Insert test data
            if(test.getTestId() < 0) {
                ContentValues values2 = new ContentValues();
                values2.put(Entry.NUMBER, test.getTestNumber());
                // Dates are stored as epoch milliseconds, which the readers turn back into a Date
                // with Long.parseLong.
                values2.put(Entry.DATE, test.getDate().getTime());
                values2.put(Entry.MODE, test.getMode());
                // Booleans are stored as 1 or 0, and getTestDatas treats only 1 as true.
                values2.put(Entry.HAS_TIMER, test.isTimerEnabled() ? 1 : 0);
                values2.put(Entry.TIMER, test.getTimer());
                values2.put(Entry.HAS_BSG, test.isBsgEnabled() ? 1 : 0);
                values2.put(Entry.RECORD_ID, data.getRecordId()); // Setting the generated record id
                id = db.insertWithOnConflict(Entry.TABLE_TESTS, null, values2, SQLiteDatabase.CONFLICT_IGNORE);
                test.setTestId((int) id); // Setting the generated test id
            }

            // Insert measurements data
            for(Measurement measurement : test.getMeasurements()) {
                // A test saved earlier still gets its new measurements here, linked through its
                // stored test id.
                if(measurement.getId() < 0) {
                    ContentValues values = new ContentValues();
                    values.put(Entry.ELAPSED, measurement.getElapsed());
                    values.put(Entry.OHM, measurement.getOhm());
                    values.put(Entry.AMP, measurement.getAmp());
                    values.put(Entry.LOOP, measurement.getClampAmp());
                    values.put(Entry.STATUS, measurement.getStatus());
                    values.put(Entry.TEST_ID, test.getTestId()); // Setting the generated test id
                    id = db.insertWithOnConflict(Entry.TABLE_MEASURES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    measurement.setId((int) id); // Setting the generated measurement id
                }
            }
        }
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the record row, and with foreign keys on, its tests and their measurements go with
     * it through the cascade. The record's files are removed even when no row matched. Returns
     * true only when a row was deleted, and false when nothing matched or any step threw.
     */
    public boolean deleteRecordData(int recordId) {
        int number_of_records = 0;
        try {
            number_of_records = getWritableDatabase().delete(Entry.TABLE_RECORDS, Entry.RECORD_ID + "=?", new String[]{"" + recordId});
            deleteFiles(recordId);
            log.error("Delete result {}", number_of_records);
            return number_of_records > 0;
        } catch (Exception e) {
            Log.e("Database", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * Lists each record's id, name and change time in the table's own order. LAST_CHANGE is read
     * as text and parsed as a long, so one row with a null or non-numeric value makes the whole
     * call return null, not a partial list.
     */
    public List<FileDetails> getSavedList() {
        try {
            List<FileDetails> files = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(Entry.TABLE_RECORDS, new String[]{Entry.RECORD_ID, Entry.NAME, Entry.LAST_CHANGE}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(0);
                    String name = cursor.getString(1);
                    long lastChange = Long.parseLong(cursor.getString(2));
                    Date date = new Date(lastChange);
                    FileDetails file = new FileDetails();
                    file.id = id;
                    file.recordName = name;
                    file.lastChanged = date;
                    files.add(file);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return files;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Columns are read by position, so indexes 0 to 12 must keep the order of
     * CREATE_TABLE_RECORDS. When no row matches, the object keeps the values of a new RecordData,
     * and its tests are looked up with whatever id it holds. Any exception, including an
     * unparsable LAST_CHANGE, returns null.
     */
    public RecordData getRecordData(int recordId) {
        try {
            RecordData recordData = new RecordData();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + Entry.TABLE_RECORDS + " WHERE " + Entry.RECORD_ID + "=?", new String[]{"" + recordId});
            if (cursor.moveToFirst()) {
                recordData.setRecordId(cursor.getInt(0));
                recordData.setRecordName(cursor.getString(1));
                recordData.setDeviceId(cursor.getInt(2));
                recordData.setDeviceModel(cursor.getString(3));
                recordData.setDeviceSerial(cursor.getString(4));
                recordData.setDeviceVersionPreffix(cursor.getInt(5));
                recordData.setDeviceHardware(cursor.getInt(6));
                recordData.setDeviceFirmware(cursor.getInt(7));
                long lastChange = Long.parseLong(cursor.getString(8));
                recordData.setLastChanged(new Date(lastChange));
                recordData.setGpsLongitude(cursor.getDouble(9));
                recordData.setGpsLatitude(cursor.getDouble(10));
                recordData.setGpsAltitude(cursor.getDouble(11));
                recordData.setGpsAccuracy(cursor.getDouble(12));
            }
            cursor.close();
            recordData.setTestDatas(getTestDatas(recordData.getRecordId()));
            return recordData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the tests of one record, then runs one more query per test for its measurements.
     * Positions 0 to 6 follow CREATE_TABLE_TESTS, and the RECORD_ID column at position 7 is not
     * read. Any exception here returns null.
     */
    public ArrayList<TestData> getTestDatas(int recordId) {
        try {
            ArrayList<TestData> testDatas = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + Entry.TABLE_TESTS + " WHERE " + Entry.RECORD_ID + "=?", new String[]{"" + recordId});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    TestData testData = new TestData();
                    testData.setTestId(cursor.getInt(0));
                    testData.setTestNumber(cursor.getInt(1));
                    long date = Long.parseLong(cursor.getString(2));
                    testData.setDate(new Date(date));
                    testData.setMode(cursor.getInt(3));
                    // Only a stored 1 counts as enabled, so 0 or any other value reads as false.
                    testData.setTimerEnabled(cursor.getInt(4) == 1);
                    testData.setTimer(cursor.getInt(5));
                    testData.setBsgEnabled(cursor.getInt(6) == 1);
                    testDatas.add(testData);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            for (TestData testData : testDatas) {
                testData.setMeasurements(getMeasurements(testData.getTestId()));
            }
            return testDatas;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads one test's measurements by column position: 0 MEASURE_ID, 1 ELAPSED, 2 OHM, 3 AMP, 4
     * LOOP into the clamp current, and 5 STATUS. Any exception returns null, which getTestDatas
     * then stores as that test's measurement list.
     */
    private ArrayList<Measurement> getMeasurements(int testId) {
        try {
            ArrayList<Measurement> measurements = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + Entry.TABLE_MEASURES + " WHERE " + Entry.TEST_ID + "=?", new String[]{"" + testId});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Measurement measurement = new Measurement();
                    measurement.setId(cursor.getInt(0));
                    measurement.setElapsed(cursor.getInt(1));
                    measurement.setOhm(cursor.getDouble(2));
                    measurement.setAmp(cursor.getDouble(3));
                    measurement.setClampAmp(cursor.getDouble(4));
                    measurement.setStatus(cursor.getInt(5));
                    measurements.add(measurement);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return measurements;
        } catch (Exception e) {
            return null;
        }
    }

    public File getTemporaryFolder() {
        return this.storage.getTempDir();
    }

    /**
     * For serial "7" and record 12 the three file names are "7_ID12_.jpg", "7_ID12_annotation.3gp"
     * and "7_ID12__map_snapshot.jpg". All three start with the "7_ID12_" prefix that deleteFiles
     * looks for.
     */
    public File getPictureFile(int recordId) {
        String fileName = serial + "_ID" + recordId + "_.jpg";
        return new File(storage.getFileDir(), fileName);
    }

    public File getAudioFile(int recordId) {
        String fileName = serial + "_ID" + recordId + "_annotation.3gp";
        return new File(storage.getFileDir(), fileName);
    }

    public File getMapSnapshotFile(int recordId) {
        String snapshotName = serial + "_ID" + recordId + "__map_snapshot.jpg";
        return new File(storage.getFileDir(), snapshotName);
    }

    /**
     * Deletes each file in the record folder whose name starts with the serial, "_ID", the record
     * id and "_". The trailing underscore keeps record 1's prefix "7_ID1_" from matching record
     * 12's "7_ID12_.jpg". Nothing happens when the folder or its listing is null, and a failed
     * delete is ignored.
     */
    private void deleteFiles(int recordId) {
        if(storage.getFileDir() != null && storage.getFileDir().listFiles() != null) {
            for (File file : Objects.requireNonNull(storage.getFileDir().listFiles())) {
                if (file.getName().startsWith(serial + "_ID" + recordId + "_")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Table and column names shared by the schema strings and every query, plus the version and
     * file name suffix given to SQLiteOpenHelper.
     */
    public static abstract class Entry {

        // Registers database things
        static final int DB_VERSION = 1;
        static final String DB_SUFFIX = "_REGISTERS.db";
        final static String DB_NAME = Controller.model + "_" + Controller.serial + DB_SUFFIX;
        static final String TABLE_RECORDS = "RECORDS";
        static final String TABLE_TESTS = "TESTS";
        static final String TABLE_MEASURES = "MEASURES";
        static final String RECORD_ID = "RECORD_ID";
        static final String NAME = "NAME";
        static final String DEVICE_ID = "DEVICE_ID";
        static final String MODEL = "MODEL";
        static final String SERIAL = "SERIAL";
        static final String PREFFIX = "PREFFIX";
        static final String HARDWARE = "HARDWARE";
        static final String FIRMWARE = "FIRMWARE";
        static final String LAST_CHANGE = "LAST_CHANGE";
        static final String LONGITUDE = "LONGITUDE";
        static final String LATITUDE = "LATITUDE";
        static final String ALTITUDE = "ALTITUDE";
        static final String ACCURACY = "ACCURACY";
        static final String TEST_ID = "TEST_ID";
        static final String NUMBER = "NUMBER";
        static final String DATE = "DATE";
        static final String MODE = "MODE";
        static final String HAS_TIMER = "HAS_TIMER";
        static final String TIMER = "TIMER";
        static final String HAS_BSG = "HAS_BSG";
        static final String MEASURE_ID = "MEASURE_ID";
        static final String ELAPSED = "ELAPSED";
        static final String OHM = "OHM";
        static final String AMP = "AMP";
        /**
         * LOOP holds the clamp current: it is written from getClampAmp and read back into
         * setClampAmp.
         */
        static final String LOOP = "LOOP";
        static final String STATUS = "STATUS";
    }

    // Database creation sql statement
    private static final String CREATE_TABLE_RECORDS = "CREATE TABLE IF NOT EXISTS " + Entry.TABLE_RECORDS + " (\n" +
            "\t" + Entry.RECORD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
            "\t" + Entry.NAME + " TEXT   , \n" +
            "\t" + Entry.DEVICE_ID + " INTEGER, \n" +
            "\t" + Entry.MODEL + " TEXT   , \n" +
            "\t" + Entry.SERIAL + " TEXT   , \n" +
            "\t" + Entry.PREFFIX + " INTEGER, \n" +
            "\t" + Entry.HARDWARE + " INTEGER, \n" +
            "\t" + Entry.FIRMWARE + " INTEGER, \n" +
            "\t" + Entry.LAST_CHANGE + " DATETIME, \n" +
            "\t" + Entry.LONGITUDE + " REAL, \n" +
            "\t" + Entry.LATITUDE + " REAL, \n" +
            "\t" + Entry.ALTITUDE + " REAL, \n" +
            "\t" + Entry.ACCURACY + " REAL  \n" +
            ");";

    /**
     * Each test row points at its record. While foreign keys are on, deleting the record removes
     * its tests and, through CREATE_TABLE_MEASURES, their measurements. RECORD_ID is the last
     * column, so getTestDatas reads only positions 0 to 6.
     */
    private static final String CREATE_TABLE_TESTS = "CREATE TABLE IF NOT EXISTS " + Entry.TABLE_TESTS + " (\n" +
            "\t" + Entry.TEST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
            "\t" + Entry.NUMBER + " INTEGER, \n" +
            "\t" + Entry.DATE + " DATETIME, \n" +
            "\t" + Entry.MODE + " INTEGER, \n" +
            "\t" + Entry.HAS_TIMER + " INTEGER, \n" +
            "\t" + Entry.TIMER + " INTEGER, \n" +
            "\t" + Entry.HAS_BSG + " INTEGER, \n" +
            "\t" + Entry.RECORD_ID + " INTEGER, \n" +
            "\tFOREIGN KEY (" + Entry.RECORD_ID + ") " +
            "\tREFERENCES " + Entry.TABLE_RECORDS + " ( " + Entry.RECORD_ID + ") ON DELETE CASCADE "
            + ");";

    /**
     * MEASURE_ID is column 0 and the TEST_ID link comes last, which matches the positions
     * getMeasurements reads.
     */
    private static final String CREATE_TABLE_MEASURES = "CREATE TABLE IF NOT EXISTS " + Entry.TABLE_MEASURES + " (\n" +
            "\t" + Entry.MEASURE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, \n" +
            "\t" + Entry.ELAPSED + " INTEGER, \n" +
            "\t" + Entry.OHM + " REAL, \n" +
            "\t" + Entry.AMP + " REAL, \n" +
            "\t" + Entry.LOOP + " REAL, \n" +
            "\t" + Entry.STATUS + " INTEGER, \n" +
            "\t" + Entry.TEST_ID + " INTEGER, \n" +
            "\tFOREIGN KEY (" + Entry.TEST_ID + ") " +
            "\tREFERENCES " + Entry.TABLE_TESTS + " ( " + Entry.TEST_ID + ") ON DELETE CASCADE "
            + ");";
}
