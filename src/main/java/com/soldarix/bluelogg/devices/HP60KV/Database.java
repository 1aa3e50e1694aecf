/*
 * Keeps each HP60KV test result in its own SQLite table. The table is named from the model,
 * serial, test number and date timestamp, and holds one row per field, with the field name in
 * DESCRIPTION and its value in COL_A; measurement rows also fill COL_B to COL_E. save creates and
 * fills a table once, updateGpsData inserts GPS rows again, getSavedFilesList splits table names
 * back into their parts, getResult rebuilds a TestDataAndroid from the rows, and deleteTable drops
 * a table. deleteTable also removes the picture, audio and map files whose names start with the
 * same serial and timestamp that the file helpers use.
 */
package com.soldarix.bluelogg.devices.HP60KV;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.soldarix.bluelogg.extended.FileDetails;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.modbus.HP60KV.Device;
import com.soldarix.modbus.HP60KV.FormatData;
import com.soldarix.modbus.HP60KV.Measurement;
import com.soldarix.modbus.HP60KV.TestDataAndroid;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Tables are created per test inside save rather than in onCreate, so the helper's own schema
 * hooks stay empty.
 */
public final class Database extends SQLiteOpenHelper {
    private final String TAG = "Database";
    /**
     * Gives the directories for temporary files and for the per-test picture, audio and map files;
     * it is built from the Activity and root directory passed to the constructor.
     */
    private final StorageManager storage;

    /* Define table columns */
    public abstract static class Entry{
        /* Table properties */
        static final int DB_VERSION = 2;

        /* Table columns */
        static final String DESCRIPTION         = "DESCRIPTION";
        /**
         * The constants from MODEL to MEASURE are values stored in DESCRIPTION, not real columns.
         * save writes the same text as literals, and getResult switches on these constants, so
         * renaming one here without changing save sends its rows to getResult's default case.
         */
        static final String MODEL               = "MODEL";
        static final String SERIAL              = "SERIAL";
        static final String MEMORY_MAP          = "MEMORY_MAP";
        static final String HARDWARE            = "HARDWARE";
        static final String FIRMWARE            = "FIRMWARE";
        static final String TEST_NUMBER         = "TEST_NUMBER";
        static final String OP_MODE             = "OP_MODE";
        static final String DATE                = "DATE";
        static final String GPS_LATITUDE        = "GPS_LATITUDE";
        static final String GPS_LONGITUDE       = "GPS_LONGITUDE";
        static final String GPS_ALTITUDE        = "GPS_ALTITUDE";
        static final String GPS_ACCURACY        = "GPS_ACCURACY";
        static final String PI                  = "PI";
        static final String SVT                 = "SVT";
        static final String RESULT              = "RESULT";
        static final String MEASURE             = "MEASURE";
        /**
         * COL_A to COL_E are the value columns; only MEASURE rows use COL_B to COL_E, while every
         * other row uses COL_A alone.
         */
        static final String COL_A               = "COL_A";
        static final String COL_B               = "COL_B";
        static final String COL_C               = "COL_C";
        static final String COL_D               = "COL_D";
        static final String COL_E               = "COL_E";
    }

    /**
     * The leading space keeps the type apart from the column name in the CREATE statement. Every
     * column is TEXT, so numbers go in as text and getResult parses them back.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Used only by getSavedFilesList to turn a table's timestamp into display text.
     */
    protected final FormatData formatData;

    /**
     * No fixed tables exist, so nothing is built when the database file is first created.
     */
    public void onCreate (SQLiteDatabase dataBase) {}

    /**
     * Empty, so raising DB_VERSION leaves existing result tables as they are.
     */
    public void onUpgrade (SQLiteDatabase dataBase, int i, int i1) {}

    /* Object constructor */
    public Database (Context context, String rootDir, String dbName){
        super (context, dbName, null, Entry.DB_VERSION);
        // The context is cast to Activity, so building this with a non-Activity Context throws
        // ClassCastException.
        storage = new StorageManager((Activity)context, rootDir);
        formatData = new FormatData();
    }

    public void save (TestDataAndroid testData) {
        /* Automatically generated table name */
        String rawName = generateTableName(testData);
        // The unquoted name is kept because sqlite_master stores names without quotes; the quoted
        // form is what goes into SQL text.
        String tableName = quoteIdentifier(rawName);
        SQLiteDatabase dataBase = this.getWritableDatabase();
        int count;

        /* Verify if table already exists */
        Cursor cursor = dataBase.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name=?", new String[]{rawName});
        count = cursor.getCount();
        cursor.close();
        // An existing table means this test was already saved, so nothing is rewritten; after
        // that, only updateGpsData adds rows.
        if(count > 0) return;

        /* Create table if does not exist */
        String createSQL =
                "CREATE TABLE " +
                        tableName +
                        " (" +
                        Entry.DESCRIPTION   + TEXT_TYPE +   COMMA_SEP +
                        Entry.COL_A         + TEXT_TYPE +   COMMA_SEP +
                        Entry.COL_B         + TEXT_TYPE +   COMMA_SEP +
                        Entry.COL_C         + TEXT_TYPE +   COMMA_SEP +
                        Entry.COL_D         + TEXT_TYPE +   COMMA_SEP +
                        Entry.COL_E         + TEXT_TYPE +

                        " )";

        // The CREATE runs before the transaction begins, so the empty table remains even if a
        // later insert fails.
        dataBase.execSQL(createSQL);
        // All field and measurement inserts are grouped and committed together by the calls at the
        // end of the method.
        dataBase.beginTransaction();

        ContentValues row = new ContentValues();
        row.put(Entry.DESCRIPTION, "MODEL");
        row.put(Entry.COL_A, testData.getModel());
        // The table has no key or unique column, so CONFLICT_REPLACE never finds a conflict and
        // each call adds a new row.
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "SERIAL");
        row.put(Entry.COL_A, testData.getSerial());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "MEMORY_MAP");
        row.put(Entry.COL_A, testData.getMemoryMap());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "HARDWARE");
        row.put(Entry.COL_A, testData.getHardware());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "FIRMWARE");
        row.put(Entry.COL_A, testData.getFirmware());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "TEST_NUMBER");
        row.put(Entry.COL_A, testData.getTestNumber());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "TEST_NUMBER");
        row.put(Entry.COL_A, testData.getTestNumber());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "DATE");
        // The date is stored as epoch milliseconds in text form, e.g. getTime() of 1234 becomes
        // "1234"; this is the same value that ends the table name.
        row.put(Entry.COL_A, ""+testData.getDate().getTime());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        /* GET DEVICE DATA */
        Device device = testData.getDevice();

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "OP_MODE");
        // The operation mode comes from the attached Device, and getResult puts it back into a new
        // Device.
        row.put(Entry.COL_A, device.getOperationMode());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "GPS_ACCURACY");
        // Concatenating with "" turns the number into text, e.g. 12.5 becomes "12.5", which
        // getResult reads back with Double.parseDouble.
        row.put(Entry.COL_A, ""+testData.getGpsAcuraccy());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "GPS_ALTITUDE");
        row.put(Entry.COL_A, ""+testData.getGpsAltitude());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "GPS_LATITUDE");
        row.put(Entry.COL_A, ""+testData.getGpsLatitude());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "GPS_LONGITUDE");
        row.put(Entry.COL_A, ""+testData.getGpsLongitude());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "PI");
        row.put(Entry.COL_A, testData.getPI());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "SVT");
        row.put(Entry.COL_A, testData.getSVT());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        row = new ContentValues();
        row.put(Entry.DESCRIPTION, "RESULT");
        row.put(Entry.COL_A, testData.getTestResult());
        dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

        // Each measurement adds one MEASURE row; an empty list adds none.
        List<Measurement> measurements = testData.getMeasurement();
        for(Measurement measure : measurements){
            row = new ContentValues();
            row.put(Entry.DESCRIPTION, "MEASURE");
            row.put(Entry.COL_A, measure.getElapsed());
            row.put(Entry.COL_B, measure.getResistance());
            row.put(Entry.COL_C, measure.getVoltage());
            row.put(Entry.COL_D, measure.getCurrent());
            row.put(Entry.COL_E, measure.getStats());
            dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }

        dataBase.setTransactionSuccessful();
        dataBase.endTransaction();
    }

    /**
     * Update GPS coordinates details
     */
    public void updateGpsData (TestDataAndroid testData) {
        // Any failure, including a missing table, is only logged; the caller gets no signal.
        try {
            // The table name is rebuilt from the same four fields as in save, so those fields must
            // be unchanged since saving.
            String tableName = quoteIdentifier(generateTableName(testData));
            SQLiteDatabase dataBase = this.getWritableDatabase();
            dataBase.beginTransaction();
            try {
            ContentValues row = new ContentValues();

            row.put(Entry.DESCRIPTION, "GPS_LATITUDE");
            // Doubles are put directly here, and the TEXT column stores them as text, so getResult
            // parses them the same way as rows written by save.
            row.put(Entry.COL_A, testData.getGpsLatitude());
            dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

            row = new ContentValues();
            row.put(Entry.DESCRIPTION, "GPS_LONGITUDE");
            row.put(Entry.COL_A, testData.getGpsLongitude());
            dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

            row = new ContentValues();
            row.put(Entry.DESCRIPTION, "GPS_ALTITUDE");
            row.put(Entry.COL_A, testData.getGpsAltitude());
            dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

            row = new ContentValues();
            row.put(Entry.DESCRIPTION, "GPS_ACCURACY");
            row.put(Entry.COL_A, testData.getGpsAcuraccy());
            dataBase.insertWithOnConflict(tableName, null, row, SQLiteDatabase.CONFLICT_REPLACE);

            // If an insert throws before this line, the finally block ends the transaction without
            // marking success, and all four rows are rolled back.
            dataBase.setTransactionSuccessful();
            } finally {
                dataBase.endTransaction();
            }
        }
        catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Get a list of all result tables whose name contains 'modelFilter'
     */
    public List<FileDetails> getSavedFilesList(String modelFilter, int longDate, int longTime){
        // Returns an empty list when nothing matches, and null if any step throws, including one
        // malformed table name.
        try {
            List<FileDetails> savedList = new ArrayList<>();
            SQLiteDatabase dataBase = this.getReadableDatabase();
            String queryModel = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?";
            // The filter is wrapped in % so it matches anywhere in the name; % or _ inside
            // modelFilter also act as LIKE wildcards.
            Cursor result = dataBase.rawQuery(queryModel, new String[]{"%" + modelFilter + "%"});
            if (result.moveToFirst()) {
                while (!result.isAfterLast()) {
                    String tableName = result.getString(0);
                    // Skips tables such as android_metadata, which Android keeps in every database
                    // and which has no result layout.
                    if (!tableName.contains("metadata")) {
                        FileDetails details = new FileDetails();
                        // Reverses generateTableName, e.g. "mAB1_77_4_1234" gives model "mAB1",
                        // serial "77", index "4" and timestamp 1234. A serial containing "_"
                        // shifts the parts, and fewer than four parts throws.
                        String[] name = tableName.split("_");
                        details.FILENAME = tableName;
                        // The model keeps the "m" prefix, and hyphens stay removed, as written by
                        // generateTableName.
                        details.MODEL = name[0];
                        details.SERIAL = name[1];
                        details.INDEX = name[2];
                        long date = Long.parseLong(name[3]);
                        Date mDate = new Date(date);
                        // longDate and longTime are passed through unchanged to choose the date
                        // and time formats.
                        details.DATE = formatData.getDateFormatted(mDate, longDate, longTime);
                        savedList.add(details);
                    }
                    result.moveToNext();
                }
            }
            result.close();
            return savedList;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Get the test result from a requested table
     **/
    public TestDataAndroid getResult (String tablename){
        // Held outside the try so the catch block can close it.
        Cursor result = null;
        try {
            int id = -1;
            String row1;
            String row2;
            String row3;
            String row4;
            String row5;
            String row6;
            TestDataAndroid testData = new TestDataAndroid();
            Device device = new Device();
            SQLiteDatabase db = this.getReadableDatabase();

            /* Create Cursor */
            String query = "SELECT * FROM " + quoteIdentifier(tablename);
            result = db.rawQuery(query, null);
            if (result.moveToFirst()) {
                while (!result.isAfterLast()) {
                    // Columns are read by position in CREATE order: 0 is DESCRIPTION and 1 to 5
                    // are COL_A to COL_E.
                    row1 = result.getString(0);
                    row2 = result.getString(1);
                    row3 = result.getString(2);
                    row4 = result.getString(3);
                    row5 = result.getString(4);
                    row6 = result.getString(5);

                    // The row's DESCRIPTION is first mapped to an id, and the id then picks the
                    // setter; a null DESCRIPTION throws and makes the whole result null.
                    switch (row1) {
                        case Entry.MODEL:       id = 0;     break;
                        case Entry.SERIAL:      id = 1;     break;
                        case Entry.MEMORY_MAP:  id = 2;     break;
                        case Entry.HARDWARE:    id = 3;     break;
                        case Entry.FIRMWARE:    id = 4;     break;
                        case Entry.TEST_NUMBER: id = 5;     break;
                        case Entry.DATE:        id = 6;     break;
                        case Entry.OP_MODE:     id = 7;     break;
                        case Entry.RESULT:      id = 8;     break;
                        case Entry.GPS_LATITUDE:
                            id = 9;     break;
                        case Entry.GPS_LONGITUDE:
                            id = 10;    break;
                        case Entry.GPS_ALTITUDE:
                            id = 11;    break;
                        case Entry.GPS_ACCURACY:
                            id = 12;    break;
                        case Entry.PI:          id = 13;    break;
                        case Entry.SVT:         id = 14;    break;
                        case Entry.MEASURE:     id = 15;    break;
                        default:                id = -1;    break;
                    }
                    switch (id) {
                        case 0: testData.setModel(row2);                            break;
                        case 1: testData.setSerial(row2);                           break;
                        // Only these three fields accept a null value; a null in most other parsed
                        // fields throws and the method returns null.
                        case 2: if(row2 != null)
                            testData.setMemoryMap(Integer.parseInt(row2));          break;
                        case 3: if(row2 != null)
                            testData.setHardware(Integer.parseInt(row2));           break;
                        case 4: if(row2 != null)
                            testData.setFirmware(Integer.parseInt(row2));           break;
                        // The cast keeps the low 16 bits, e.g. 70000 becomes 4464.
                        case 5: testData.setTestNumber((short) Integer.parseInt(row2));  break;
                        case 6:
                            Date date = new Date();
                            date.setTime(Long.parseLong(row2));
                            testData.setDate(date);
                            break;
                        case 7:
                            // The mode is set on the test data and copied into the new Device,
                            // which is attached after the loop.
                            testData.setMode(Integer.parseInt(row2));
                            device.setOperationMode(testData.getMode());
                            break;
                        case 8: testData.setTestResult(Integer.parseInt(row2));     break;
                        case 9: testData.setGpsLatitude(Double.parseDouble(row2));  break;
                        case 10: testData.setGpsLongitude(Double.parseDouble(row2));break;
                        case 11: testData.setGpsAltitude(Double.parseDouble(row2)); break;
                        case 12: testData.setGpsAcuraccy(Double.parseDouble(row2)); break;
                        case 13: testData.setPI(Double.parseDouble(row2));          break;
                        case 14: testData.setSVT(Double.parseDouble(row2));         break;
                        // Elapsed, voltage and stats are parsed as integers, and resistance and
                        // current as doubles; each MEASURE row adds one measurement, in cursor
                        // order.
                        case 15:
                            Measurement measure = new Measurement();
                            measure.setElapsed(Integer.parseInt(row2));
                            measure.setResistance(Double.parseDouble(row3));
                            measure.setVoltage(Integer.parseInt(row4));
                            measure.setCurrent(Double.parseDouble(row5));
                            measure.setStats(Integer.parseInt(row6));
                            testData.addMeasument(measure);
                            break;
                        // Unknown descriptions are ignored. For repeated scalar rows such as the
                        // GPS rows from updateGpsData, the last one read wins.
                        case -1: default: break;
                    }
                    result.moveToNext();
                }
            }
            // An empty table still yields a TestDataAndroid, carrying only defaults and an empty
            // Device.
            testData.setDevice(device);
            result.close();
            return testData;
        }catch (Exception e){
            Log.e(TAG, e.toString());
            // On failure the cursor is closed here, because the close above was skipped.
            if (result != null) result.close();
            return null;
        }
    }

    /* Delete the given table */
    public boolean deleteTable(String tableName){
        SQLiteDatabase dataBase = this.getWritableDatabase();
        String deleteTable = "DROP TABLE IF EXISTS " + quoteIdentifier(tableName);
        // IF EXISTS means a missing table is not an error, and the file cleanup below still runs.
        dataBase.execSQL(deleteTable);

        /* Delete image, map snapshot and audio files as well */
        String[] dirName = tableName.split("_");
        // The name must follow generateTableName's layout: part 1 is the serial and part 3 the
        // timestamp. With fewer parts this throws after the table is already dropped.
        String serialNumb = dirName[1];
        String timeString = dirName[3];
        deleteFiles(serialNumb, timeString);
        // Returns true whenever no exception was thrown, whether or not any table or file existed.
        return true;
    }

    private static String quoteIdentifier (String name){
        // Wraps the name in double quotes and doubles any quote inside it, e.g. a"b becomes
        // "a""b", so the name is read as one identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private String generateTableName (TestDataAndroid testData){
        // Hyphens are removed and an "m" is added in front, e.g. "AB-1" becomes "mAB1".
        String m    = "m" + testData.getModel().replaceAll("-", "");
        String s    = testData.getSerial();
        String t    = testData.getTestNumber()+"";
        String d    = testData.getDate().getTime()+"";

        // The parts are joined with "_", and getSavedFilesList and deleteTable split on that
        // character to read them back.
        return m + "_" + s + "_" + t + "_" + d;
    }

    /**
     * Get the directory used to store temporary data
     */
    public File getTemporaryFolder(){
        return storage.getTempDir();
    }

    /**
     * Generate a picture File instance
     */
    public File getPictureFile (String serialNumb, String testTime){
        // Every file name built here starts with serial_time, which is the substring deleteFiles
        // looks for.
        String name = serialNumb + "_" + testTime + ".jpg";
        return new File(storage.getFileDir(), name);
    }

    /**
     * Generate a picture File instance with an extra name suffix
     */
    public File getPictureFile (String serialNumb, String testTime, String datetime){
        // The extra datetime follows the serial_time prefix, so these pictures are also removed by
        // deleteFiles.
        String name = serialNumb + "_" + testTime + "_" + datetime +".jpg";
        return new File(storage.getFileDir(), name);
    }

    /**
     * Generate an audio file instance
     */
    public File getAudioFile (String serialNumb, String testTime){
        // The audio file shares the serial_time prefix so that deleting the test removes it too.
        String name = serialNumb + "_" + testTime + "_annotation.3gp";
        return new File(storage.getFileDir(), name);
    }

    /**
     * Generate a map snapshot file instance
     */
    public File getMapSnapshotFile (String serialNumb, String testTime){
        // The map snapshot name also starts with serial_time and ends in its own suffix, so it is
        // covered by the same cleanup.
        String name = serialNumb + "_" + testTime + "_map_snapshot.jpg";
        return new File(storage.getFileDir(), name);
    }

    /**
     * Delete all files belonging to the given test
     */
    private void deleteFiles(String serial, String timeTest){
        // listFiles returns null when the directory is missing or cannot be read; in that case
        // there is nothing to delete.
        if(storage.getFileDir().listFiles() == null) return;

        for(File file : Objects.requireNonNull(storage.getFileDir().listFiles())){
            // The serial_time text may appear anywhere in the file name, not only at its start.
            if (file.getName().contains(serial + "_" + timeTest)){
                // The result of delete is ignored, so deleteTable still returns true if a file
                // remains.
                file.delete();
            }
        }
    }
}
