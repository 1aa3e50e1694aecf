/*
 * Stores test records for one device model in a per-model SQLite file, with three tables linked by
 * id: objects, test sessions per object (joined on OBJID) and measurements per session (joined on
 * INFOID). It also builds paths for each object's picture, audio note and map snapshot in the
 * storage file folder, all named from the object id. A caller adds an object, then passes its id
 * to addTestData, which returns the new session id used by addMeasurement; the getters read the
 * same chain back. Most writes log and swallow exceptions, while reads fall back to null, an empty
 * list or a default object.
 */
package com.soldarix.bluelogg.devices.MPK257;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.modbus.MPK257.Device;
import com.soldarix.modbus.MPK257.Measurement;
import com.soldarix.modbus.MPK257.TestData;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Database extends SQLiteOpenHelper {

    private final Logger   mLog             = LoggerFactory.getLogger(getClass());
    /**
     * Common stem of every per-object file name; deleteFiles finds an object's files by this stem
     * plus the padded id.
     */
    private final String   picPreffix       = "OBJID_";
    /**
     * Pads ids with zeros to at least six digits, so id 42 becomes "000042".
     */
    private final DecimalFormat fileFormat  = new DecimalFormat("000000");
    /**
     * Assigned last in the constructor, after createTables, so the file-path methods work only on
     * a fully built instance.
     */
    private final StorageManager        storage;

    /**
     * Passed to SQLiteOpenHelper; raising it makes Android call onUpgrade with the old number the
     * next time an existing file is opened.
     */
    public static final int DB_VERSION = 3;

    /**
     * @return Private folder that can be used to store file temporarily
     */
    public File getTemporaryFolder() {
        return storage.getTempDir();
    }

    /**
     * @param objID ID from the database to identify the object
     * @return File at the place that the picture should be located
     */
    public File getPictureFile(final int objID) {
        // For objID 42 this gives "OBJID_000042.jpg" in the storage file folder.
        final String fileName = picPreffix + fileFormat.format(objID) + ".jpg";
        return new File(storage.getFileDir(), fileName);
    }

    /**
     * @param objID ID from the database to identify the object
     * @return File at the place that the audio file should be located
     */
    public File getAudioFile(final int objID) {
        // Shares the "OBJID_000042" stem with the picture, so deleteFiles removes it too.
        final String fileName = picPreffix + fileFormat.format(objID) + "_annotation.3gp";
        return new File(storage.getFileDir(), fileName);
    }

    /**
     * @param objID ID from the database to identify the object
     * @return File at the place that the map screenshot should be located
     */
    public File getMapSnapshotFile(final int objID) {
        // Uses the same stem, so deleteObject also removes this snapshot.
        final String fileName = picPreffix + fileFormat.format(objID) + "_map_snapshot.jpg";
        return new File(storage.getFileDir(), fileName);
    }

    /**
     * Deletes every file in the storage folder whose name contains the object's stem, so the
     * picture, audio and snapshot for the id all go at once; the results of delete() are not
     * checked. If listFiles returns null, requireNonNull throws, and deleteObject catches that.
     */
    private void deleteFiles(final int objID) {
        for (File f: Objects.requireNonNull(storage.getFileDir().listFiles())) {
            if (f.getName().contains(picPreffix+fileFormat.format(objID))) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    /**
     * Holds one row of the objects table; the text fields start as empty strings and id starts at
     * 0, so a lookup that finds no row still returns non-null text.
     */
    public static class ObjectData {
        private int id;
        private String  name        ="";
        private String  model       ="";
        private String  serial      ="";
        private String  latitude    ="";
        private String  longitude   ="";
        private String  altitude    ="";
        private String  gpsAccuracy ="";

        public void setId(final int id) {
            this.id = id;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public void setModel(final String model) {
            this.model = model;
        }

        public void setSerial(final String serial) {
            this.serial = serial;
        }

        public void setLatitude(final String latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(final String longitude) {
            this.longitude = longitude;
        }

        public void setAltitude(final String altitude) {
            this.altitude = altitude;
        }

        public void setGpsAccuracy(final String gpsAccuracy) {
            this.gpsAccuracy = gpsAccuracy;
        }

        public String getSerial()     { return serial;}
        public String getModel()      { return model;}
        public String getName()       { return name;}
        public int getId()            { return id;}
        public String getLatitude()   { return latitude;}
        public String getLongitude()  { return longitude;}
        public String getAltitude()   { return altitude;}
        public String getGpsAccuracy(){ return gpsAccuracy;}
    }

    /**
     * Each type begins with a space so it can be appended straight after a column name when the
     * CREATE statements are built.
     */
    private static final String  TEXT_TYPE          = " TEXT";
    private static final String  DOUBLE_TYPE        = " DOUBLE";
    private static final String  INT_TYPE           = " INTEGER";
    private static final String  DATE_TYPE          = " DATETIME";
    private static final String  COMMA_SEP          = ",";

    // If you change the database schema, you must increment DB_VERSION by 1 and handle it in onUpgrade.
    public static final int DB_VERSION_TEST_MODE = 3;


    /**
     * Table and column names used by the database
     */
    public abstract static class Entry implements BaseColumns {
        static final int       DB_VERSION               =  2;
        /**
         * Appended to the model and app names to form the database file name in the constructor.
         */
        static final String    DB_SUFFIX                = "_REGISTERS.db";
        static final String    TABLE_OBJS               = "TABLE_OBJECTS";
        /**
         * Primary key of the objects table, and also the column in the tests table that links a
         * session to its object.
         */
        static final String    OBJ_ID                   = "OBJID";
        static final String    OBJ_NAME                 = "NAME";
        static final String    OBJ_MODEL                = "MODEL";
        static final String    OBJ_SERIAL               = "SERIAL";
        static final String    OBJ_LATITUDE             = "LATITUDE";
        static final String    OBJ_LONGITUDE            = "LONGITUDE";
        static final String    OBJ_ALTITUDE             = "ALTITUDE";
        static final String    OBJ_ACCURACY             = "ACCURACY";

        static final String    TABLE_TESTS_INFO         = "TABLE_TESTS_INFO";
        /**
         * Primary key of the tests table, and also the column in the measurements table that links
         * a measurement to its session.
         */
        static final String    INFO_ID                  = "INFOID";
        static final String    INFO_DATE                = "DATE";
        static final String    INFO_NUMBER              = "NUMBER";
        static final String    INFO_TEMP_UNITY          = "TEMPERATURE_UNITY";
        static final String    INFO_REF_TEMP_CELCIUS    = "TEMPERATURE_CELCIUS";
        static final String    INFO_METAL               = "METAL";
        static final String    INFO_MODE                = "MODE";

        static final String    TABLE_MEASUREMENTS       = "TABLE_MEASUREMENTS";
        static final String    MEAS_ID                  = "MEASID";
        static final String    MEAS_ELAPSED             = "ELAPSED";
        static final String    MEAS_RESISTANCE          = "R";
        static final String    MEAS_RESIST_COMP         = "RC";
        static final String    MEAS_CURRENT             = "I";
        static final String    MEAS_CURRENT_RANGE       = "I_RANGE";
        static final String    MEAS_TEMP_CELCIUS        = "TEMPERATURE_CELCIUS";
        static final String    MEAS_STATS               = "STATS";
    }

    /**
     * The file name is model + "_" + app + "_REGISTERS.db", so model "M" and app "A" open
     * "M_A_REGISTERS.db". The context must be an Activity, or the cast for StorageManager throws
     * ClassCastException.
     */
    public Database(Context context, String model, String app) {
        super(context, model + "_" + app + Entry.DB_SUFFIX, null, DB_VERSION);
        // Runs before storage is set, which works because createTables touches only the database.
        this.createTables();
        this.storage = new StorageManager((Activity) context, model);
    }

    /**
     * Left empty because createTables, run from the constructor, creates any table that is
     * missing, both on a new file and on an existing one.
     */
    @Override
    public void onCreate(SQLiteDatabase dbdev) {
        // Tables are created in createTables()
    }

    /**
     * Adds columns that older files lack. From version 1 it adds STATS and MODE; from version 2
     * only MODE. Going from 2 to 3 takes the else branch and adds MODE alone. A newer schema
     * change needs another branch here, and DB_VERSION must be raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase dbdev, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            dbdev.execSQL("ALTER TABLE " + Entry.TABLE_MEASUREMENTS + " ADD COLUMN " + Entry.MEAS_STATS + " " + INT_TYPE + ";");
            dbdev.execSQL("ALTER TABLE " + Entry.TABLE_TESTS_INFO   + " ADD COLUMN " + Entry.INFO_MODE  + " " + INT_TYPE + ";");
        } else {
            if (oldVersion < 3)
                dbdev.execSQL("ALTER TABLE " + Entry.TABLE_TESTS_INFO   + " ADD COLUMN " + Entry.INFO_MODE  + " " + INT_TYPE + ";");
        }
    }

    /**
     * Checks sqlite_master for each of the three tables and issues CREATE TABLE only for the ones
     * not found, so calling it on a populated file changes nothing.
     */
    private void createTables() {
        // Opening the database here runs onCreate or onUpgrade first, so an older file gets its
        // new columns before the table checks below.
        final SQLiteDatabase database = getWritableDatabase();

        Cursor tOBJs = database.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='"+Entry.TABLE_OBJS+"';", null);
        if (tOBJs.getCount() == 0) {
            // The column order here sets the cursor indexes that getObjectData and getObjectsList
            // read by position (0 OBJID, 4 LONGITUDE, 5 LATITUDE); reordering columns breaks those
            // reads.
            final String SQL_CREATE_TABLE_OBJS = "CREATE TABLE " + Entry.TABLE_OBJS + " ("
                    + Entry.OBJ_ID        + INT_TYPE + " PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP
                    + Entry.OBJ_NAME      + TEXT_TYPE     + COMMA_SEP
                    + Entry.OBJ_MODEL     + TEXT_TYPE     + COMMA_SEP
                    + Entry.OBJ_SERIAL    + TEXT_TYPE     + COMMA_SEP
                    + Entry.OBJ_LONGITUDE + TEXT_TYPE     + COMMA_SEP
                    + Entry.OBJ_LATITUDE  + TEXT_TYPE     + COMMA_SEP
                    + Entry.OBJ_ALTITUDE  + TEXT_TYPE     + COMMA_SEP
                    + Entry.OBJ_ACCURACY  + TEXT_TYPE
                    + " )";
            database.execSQL(SQL_CREATE_TABLE_OBJS);
        }
        tOBJs.close();

        Cursor tINFO = database.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='"+Entry.TABLE_TESTS_INFO+"';", null);
        if (tINFO.getCount() == 0) {
            // Column order sets the positions getTestData reads: 0 INFOID, 1 OBJID, 2 DATE, then
            // NUMBER, unity, reference temperature, METAL and MODE at 3 to 7.
            final String SQL_CREATE_TABLE_SERIES = "CREATE TABLE " + Entry.TABLE_TESTS_INFO + " ("
                    + Entry.INFO_ID         + INT_TYPE  + " PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP
                    + Entry.OBJ_ID          + INT_TYPE  + COMMA_SEP
                    + Entry.INFO_DATE       + DATE_TYPE + COMMA_SEP
                    + Entry.INFO_NUMBER     + INT_TYPE  + COMMA_SEP
                    + Entry.INFO_TEMP_UNITY + INT_TYPE  + COMMA_SEP
                    + Entry.INFO_REF_TEMP_CELCIUS + INT_TYPE  + COMMA_SEP
                    + Entry.INFO_METAL      + INT_TYPE  + COMMA_SEP
                    + Entry.INFO_MODE       + INT_TYPE
                    + " )";
            database.execSQL(SQL_CREATE_TABLE_SERIES);
        }
        tINFO.close();

        Cursor tMEAS = database.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='"+Entry.TABLE_MEASUREMENTS+"';", null);
        if (tMEAS.getCount() == 0) {
            // Column order sets the positions getMeasurements reads: INFOID at 1, then ELAPSED
            // through STATS at 2 to 8.
            final String SQL_CREATE_TABLE_MEAS = "CREATE TABLE " + Entry.TABLE_MEASUREMENTS + " ("
                    + Entry.MEAS_ID            + INT_TYPE  + " PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP
                    + Entry.INFO_ID            + INT_TYPE  + COMMA_SEP
                    + Entry.MEAS_ELAPSED       + INT_TYPE  + COMMA_SEP
                    + Entry.MEAS_RESISTANCE    + DOUBLE_TYPE   + COMMA_SEP
                    + Entry.MEAS_RESIST_COMP   + DOUBLE_TYPE   + COMMA_SEP
                    + Entry.MEAS_CURRENT       + DOUBLE_TYPE   + COMMA_SEP
                    + Entry.MEAS_CURRENT_RANGE + INT_TYPE  + COMMA_SEP
                    + Entry.MEAS_TEMP_CELCIUS  + DOUBLE_TYPE   + COMMA_SEP
                    + Entry.MEAS_STATS         + INT_TYPE
                    + " )";
            database.execSQL(SQL_CREATE_TABLE_MEAS);
        }
        tMEAS.close();
    }


    /**
     * Inserts a new object with empty location fields, so later reads get empty strings instead of
     * nulls until updateObjectGPS fills them. Errors are logged and not reported to the caller,
     * who gets no id back; getNewObjectData gives the id to expect.
     */
    public void addObject(final String name, final String model, final String serial) {
       try {
           final SQLiteDatabase database = getWritableDatabase();
           database.beginTransaction();
           final ContentValues controlData = new ContentValues();

           controlData.put(Entry.OBJ_NAME  , name);
           controlData.put(Entry.OBJ_MODEL , model);
           controlData.put(Entry.OBJ_SERIAL, serial);
           controlData.put(Entry.OBJ_LONGITUDE, "");
           controlData.put(Entry.OBJ_LATITUDE , "");
           controlData.put(Entry.OBJ_ALTITUDE , "");
           controlData.put(Entry.OBJ_ACCURACY , "");
           // No OBJID is supplied, so AUTOINCREMENT gives each insert a fresh id and the REPLACE
           // conflict mode never matches an existing row by key.
           database.insertWithOnConflict(Entry.TABLE_OBJS, null, controlData, SQLiteDatabase.CONFLICT_REPLACE);
           database.setTransactionSuccessful();
           database.endTransaction();
        } catch (Exception e) {
            mLog.error("addObject", e);
        }
    }

     /**
      * Renames one object by id; if no row has that id, the update changes zero rows and nothing
      * is reported.
      */
     void  updateObjectName(final int objID, final String name) {
        try {
            final SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            final ContentValues values = new ContentValues();

            values.put(Entry.OBJ_NAME  , name);
            database.update(Entry.TABLE_OBJS, values, Entry.OBJ_ID + "="+objID, null);

            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            mLog.error("updateObjectName", e);
        }
    }

    /**
     * Overwrites all four location fields of one object as text in a single transaction; an
     * unknown id updates zero rows without error.
     */
    public void updateObjectGPS(final int objID, String lon, String lat, String alt, String accuracy) {
        try {
            final SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            final ContentValues values = new ContentValues();

            values.put(Entry.OBJ_LONGITUDE, lon);
            values.put(Entry.OBJ_LATITUDE, lat);
            values.put(Entry.OBJ_ALTITUDE, alt);
            values.put(Entry.OBJ_ACCURACY, accuracy);
            database.update(Entry.TABLE_OBJS, values, Entry.OBJ_ID + "="+objID, null);

            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            mLog.error("updateObjectGPS", e);
        }
    }


    /**
     * Reads the highest id AUTOINCREMENT has ever handed out for the objects table, which keeps
     * counting after deletes. Returns 0 when the table has never had an insert and so has no
     * SQLITE_SEQUENCE row.
     */
    private int   getLastObjectID() {
        final SQLiteDatabase database = getReadableDatabase();
        final String sSQL = "SELECT seq FROM SQLITE_SEQUENCE WHERE name='" + Entry.TABLE_OBJS + "'";
        final Cursor cursor = database.rawQuery(sSQL, null);
        int id = 0;

        if (cursor.moveToFirst())
            id = cursor.getInt(0);

        cursor.close();

        return id;
    }

    /**
     * Looks up one object by id. If no row matches, it returns a default ObjectData with id 0 and
     * empty strings; it returns null only if the query throws.
     */
    public ObjectData getObjectData(final int objID) {
        try {
            final SQLiteDatabase database = getReadableDatabase();
            final Cursor cursor = database.rawQuery("SELECT * FROM " + Entry.TABLE_OBJS +
                    " WHERE " + Entry.OBJ_ID + "=" + objID, null);

            final ObjectData objectData = new ObjectData();

            if (cursor.moveToFirst()) {
                // Indexes follow the CREATE TABLE order, where LONGITUDE (4) comes before LATITUDE
                // (5).
                objectData.setId(cursor.getInt(0));
                objectData.setName(cursor.getString(1));
                objectData.setModel(cursor.getString(2));
                objectData.setSerial(cursor.getString(3));
                objectData.setLongitude(cursor.getString(4));
                objectData.setLatitude(cursor.getString(5));
                objectData.setAltitude(cursor.getString(6));
                objectData.setGpsAccuracy(cursor.getString(7));
            }
            cursor.close();

            return objectData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns every object sorted by name, A to Z, with fields read by position as in
     * getObjectData; a failed query gives an empty list, never null.
     */
    public ArrayList<ObjectData> getObjectsList() {
        try {
            final ArrayList<ObjectData> objectsData = new ArrayList<>();
            final SQLiteDatabase database = getReadableDatabase();
            final Cursor cursor = database.rawQuery("SELECT * FROM " + Entry.TABLE_OBJS + " ORDER BY " + Entry.OBJ_NAME + " ASC", null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final ObjectData objectData = new ObjectData();
                    objectData.setId(cursor.getInt(0));
                    objectData.setName(cursor.getString(1));
                    objectData.setModel(cursor.getString(2));
                    objectData.setSerial(cursor.getString(3));
                    objectData.setLongitude(cursor.getString(4));
                    objectData.setLatitude(cursor.getString(5));
                    objectData.setAltitude(cursor.getString(6));
                    objectData.setGpsAccuracy(cursor.getString(7));

                    objectsData.add(objectData);
                    cursor.moveToNext();
                }
            }
            cursor.close();

            return objectsData;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }


    /**
     * Deletes the object row, then its media files; returns true only when a row was removed.
     * Session and measurement rows that use this OBJID are not touched here.
     */
    public boolean deleteObject(final int objID) {
        try {
            final SQLiteDatabase database = this.getWritableDatabase();
            final String where = Entry.OBJ_ID + "=" + objID;
            final int result = database.delete(Entry.TABLE_OBJS, where, null);

            // Runs even when no row matched, so files named for the id are removed regardless.
            deleteFiles(objID);
            return result > 0;
        } catch (Exception e) {
            mLog.error("deleteObject", e);
            return false;
        }
    }

    //----------------------------------------------------------------------------------------------------
    public int addTestData(final int objectID, final TestData testData) {
        // Inserts one session row for the object and returns its new INFOID, which addMeasurement
        // needs. Returns -1 on any exception, or if the sequence row cannot be found.
        try {
            final SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();

            final ContentValues values = new ContentValues();

            // Create the series
            values.put(Entry.OBJ_ID, objectID);
            // Stored as epoch milliseconds; getTestData turns them back into a Date with getLong.
            values.put(Entry.INFO_DATE, testData.getDate().getTime());
            values.put(Entry.INFO_NUMBER, testData.getTestNumber());
            values.put(Entry.INFO_TEMP_UNITY, testData.getSetup().getTempUnity());
            // The setup's temperature range goes into the TEMPERATURE_CELCIUS column, and
            // getTestData reads that column back into setTempRange.
            values.put(Entry.INFO_REF_TEMP_CELCIUS, testData.getSetup().getTempRange());
            values.put(Entry.INFO_METAL, testData.getSetup().getMetalType());
            values.put(Entry.INFO_MODE, testData.getSetup().getTestMode());

            database.insertWithOnConflict(Entry.TABLE_TESTS_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
            database.endTransaction();

            // After an AUTOINCREMENT insert, the table's seq value equals the id just assigned, so
            // reading it yields the new session id.
            final String  sSQL = "SELECT seq FROM SQLITE_SEQUENCE WHERE name='" + Entry.TABLE_TESTS_INFO + "'";
            final Cursor cursor = database.rawQuery(sSQL, null);
            int id = -1;
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();

            return id;
        } catch (Exception e) {
            mLog.error("addTestData", e);
            return -1;
        }
    }

    /**
     * Loads the object first so each TestData can be built with its model and serial, then maps
     * each session row to a TestData plus a Device setup. Returns null if a query throws.
     */
    public ArrayList<TestData> getTestData(int objectID) {
        try {
            final SQLiteDatabase database = getReadableDatabase();
            final Cursor cursor = database.rawQuery("SELECT * FROM " + Entry.TABLE_OBJS +
                    " WHERE " + Entry.OBJ_ID + "=?", new String[]{String.valueOf(objectID)});
            final ObjectData objectData = new ObjectData();

            if (cursor.moveToFirst()) {
                objectData.setId(cursor.getInt(0));
                objectData.setName(cursor.getString(1));
                objectData.setModel(cursor.getString(2));
                objectData.setSerial(cursor.getString(3));
            }
            cursor.close();

            final ArrayList<TestData> testDataArray = new ArrayList<>();
            // Every session whose OBJID matches, in the order SQLite returns them.
            final Cursor testCursor = database.rawQuery("SELECT * FROM " + Entry.TABLE_TESTS_INFO +
                    " WHERE " + Entry.OBJ_ID + "=" + objectID, null);

            if (testCursor.moveToFirst()) {
                while(!testCursor.isAfterLast()) {
                    // If the object row is missing, model and serial are the empty defaults of
                    // ObjectData.
                    final TestData testData = new TestData(objectData.getModel(), objectData.getSerial());
                    final Device   device   = new Device();

                    testData.setID(testCursor.getInt(0));
                    testData.setDate(new Date(testCursor.getLong(2)));
                    // Number, unity, range, metal and mode are narrowed to short on read, so
                    // stored values outside the short range would not come back intact.
                    testData.setTestNumber(testCursor.getShort(3));
                    device.setTempUnity(testCursor.getShort(4));
                    device.setTempRange(testCursor.getShort(5));
                    device.setMetalType(testCursor.getShort(6));
                    device.setTestMode(testCursor.getShort(7));

                    testData.setSetup(device);
                    testDataArray.add(testData);
                    testCursor.moveToNext();
                }
            }
            testCursor.close();

            return testDataArray;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * infoID should be the id returned by addTestData, since getMeasurements selects on it. Each
     * call inserts one row with a fresh MEASID; errors are only logged.
     */
    public void addMeasurement(int infoID, final Measurement measurement) {
        try {
            final SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            final ContentValues values = new ContentValues();

            // Create the measurement
            values.put(Entry.INFO_ID, infoID);
            values.put(Entry.MEAS_ELAPSED, measurement.getElapsedTime());
            values.put(Entry.MEAS_RESISTANCE, measurement.getResistance());
            values.put(Entry.MEAS_RESIST_COMP, measurement.getResistanceCompensated());
            values.put(Entry.MEAS_CURRENT, measurement.getCurrent());
            values.put(Entry.MEAS_CURRENT_RANGE, measurement.getCurrentRange());
            values.put(Entry.MEAS_TEMP_CELCIUS, measurement.getTemperature());
            values.put(Entry.MEAS_STATS, measurement.getStatus());

            database.insertWithOnConflict(Entry.TABLE_MEASUREMENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.setTransactionSuccessful();
            database.endTransaction();
        } catch (Exception e) {
            mLog.error("addMeasurement", e);
        }
    }

    /**
     * Returns the measurements for one session in the order SQLite returns them, an empty list if
     * there are none, or null if the query throws.
     */
    public ArrayList<Measurement> getMeasurements(int testID) {
        try {
            final SQLiteDatabase database = getReadableDatabase();
            final Cursor cursor = database.rawQuery("SELECT * FROM " + Entry.TABLE_MEASUREMENTS +
                    " WHERE " + Entry.INFO_ID + "=" + testID, null);

            ArrayList<Measurement> measurements = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final Measurement measurement = new Measurement();

                    // Read by position: index 0 (MEASID) is skipped, index 1 is the row's INFOID,
                    // and 2 to 8 follow the columns ELAPSED to STATS.
                    measurement.setID(cursor.getShort(1));
                    measurement.setElapsedTime(cursor.getShort(2));
                    measurement.setResistance(cursor.getDouble(3));
                    measurement.setResistanceCompensated(cursor.getDouble(4));
                    measurement.setCurrent(cursor.getDouble(5));
                    measurement.setCurrentRange(cursor.getShort(6));
                    measurement.setTemperature(cursor.getFloat(7));
                    // If reading the STATS column throws, the measurement gets status 0 and the
                    // loop goes on, so one bad column does not lose the whole list.
                    try {
                        measurement.setStatus(cursor.getInt(8));
                    } catch (Exception e) {
                        measurement.setStatus(0);
                    }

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

    /**
     * Predicts the id the next addObject insert will get, as one above the last AUTOINCREMENT
     * value; other fields stay empty.
     */
    public ObjectData getNewObjectData()  {
        final ObjectData objectData = new ObjectData();
        // With seq at 7, even if objects 6 and 7 have since been deleted, this gives 8, because
        // AUTOINCREMENT never reuses an id.
        objectData.setId(getLastObjectID() + 1);

        return objectData;
    }
}
