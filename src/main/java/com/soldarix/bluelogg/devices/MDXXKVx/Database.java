/*
 * Keeps the details and readings of one test in memory and moves them to and from an SQLite table
 * of their own, along with the picture and audio files named after that test. Setters fill the
 * string fields and addResults appends readings. Save builds the table name from model, serial,
 * test number and date, creates the table and writes one row per field plus one row per reading.
 * getResultsFromFile reads such a table back into the same fields, updateGpsData appends GPS rows
 * to the table last saved or loaded, and getSavedFilesList, deleteFile and clear manage the set of
 * saved tests.
 */
package com.soldarix.bluelogg.devices.MDXXKVx;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.soldarix.bluelogg.extended.FileDetails;
import com.soldarix.modbus.MDXXKVx.Measure;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Database {

    private final String TAG = "Database";
    private File resultsFolder;
    private final Context context;

    /**
     * Test fields, each starting as an empty string and stored as text in COL_A of a row labelled
     * with its Entry.DatabaseDescriptions key.
     */
    private String MODEL = "";
    private String SERIAL = "";
    private String TEST_DATE = "";
    private String TEST_NUM = "";
    private String DAI = "";
    private String PI = "";
    private String SVT = "";
    private String CAP = "";
    private String GPS_LATITUDE = "";
    private String GPS_LONGITUDE = "";
    private String GPS_ALTITUDE = "";
    private String GPS_ACCURACY = "";

    /**
     * Name of the table last written by Save or read by getResultsFromFile; updateGpsData writes
     * only while it is non-empty.
     */
    private String TABLE_NAME = "";

    /**
     * Readings held as the strings that Save writes into COL_A to COL_D; getResultsFromFile
     * replaces the whole list with the readings it loads.
     */
    private final ArrayList<Result> resultsArray = new ArrayList<>();

    private final Entry.DbHelper mDbHelper;

    /**
     * Keeps only the application context, not the activity; the results folder is set up before
     * anything else because the picture, audio and delete paths build on it.
     */
    public Database(Activity dba) {
        context = dba.getApplicationContext();
        createFolders();

        mDbHelper = new Entry.DbHelper(context);
    }

    /**
     * Creates the results directory under the app's private files directory on first use; later
     * calls find it and leave it as it is.
     */
    private void createFolders() {
        resultsFolder = new File(context.getFilesDir() + "/results");
        if (!resultsFolder.exists()) {
            resultsFolder.mkdir();
        }
    }

    public void setModel(String modelName) {
        this.MODEL = modelName;
    }

    public String getModel() {
        return MODEL;
    }

    /**
     * Each value is turned into text by string concatenation, so getResultsAsMeasures must be able
     * to parse that text back.
     */
    public void addResults(Measure m) {
        Result r = new Result(""+m.getElapsed(), ""+m.getOhms(), ""+m.getVolts(), ""+m.getAmps());
        resultsArray.add(r);
    }

    /**
     * Builds fresh Measure objects from the stored strings on every call, in list order. Seconds
     * must parse as an int and the other three values as doubles; otherwise the parse exception
     * propagates out of this method and out of the map getters that call it.
     */
    public ArrayList<Measure> getResultsAsMeasures(){
        ArrayList<Measure> ms = new ArrayList<>();
        for(Result r : resultsArray){
            Measure m = new Measure();
            m.setElapsed(Integer.parseInt(r.getSeconds()));
            m.setOhms(Double.parseDouble(r.getResistance()));
            m.setVolts(Double.parseDouble(r.getVoltage()));
            m.setAmps(Double.parseDouble(r.getCurrent()));
            ms.add(m);
        }
        return ms;
    }

    /**
     * Keys are elapsed seconds in reading order. When two readings share a second, the later value
     * replaces the earlier one but the key keeps its first position: readings (1, 5.0), (2, 6.0),
     * (1, 7.0) give {1=7.0, 2=6.0}. The volt and amp maps follow the same rule.
     */
    public Map<Integer, Double> getOhmMap(){
        Map<Integer, Double> map = new LinkedHashMap<>();
        for(Measure m : getResultsAsMeasures()){
            map.put(m.getElapsed(), m.getOhms());
        }
        return map;
    }

    public Map<Integer, Double> getVoltMap(){
        Map<Integer, Double> map = new LinkedHashMap<>();
        for(Measure m : getResultsAsMeasures()){
            map.put(m.getElapsed(), m.getVolts());
        }
        return map;
    }

    public Map<Integer, Double> getAmpMap(){
        Map<Integer, Double> map = new LinkedHashMap<>();
        for(Measure m : getResultsAsMeasures()){
            map.put(m.getElapsed(), m.getAmps());
        }
        return map;
    }

    public void setSerial(String serial) {
        this.SERIAL = serial;
    }

    public String getSerial() {
        return SERIAL;
    }

    public void setTestDate(String date) {
        TEST_DATE = date;
    }

    public String getTestDate() {
        return TEST_DATE;
    }

    /**
     * Splits TEST_DATE on '_' and prints the parts in third/second/first order, then the fourth
     * part as a time. '1405' becomes '14:05', and any other length uses a single hour digit, so
     * '905' becomes '9:05'. With fewer than four parts, TEST_DATE is returned unchanged; a fourth
     * part shorter than three characters makes substring throw.
     */
    public String getTestDateAsString() {
        String[] array = TEST_DATE.split("_");
        if (array.length < 4)
            return TEST_DATE;

        String date = array[2] + "/" + array[1] + "/" + array[0];
        String time;
        if (array[3].length() == 4)
            time = array[3].substring(0, 2) + ":" + array[3].substring(2, 4);
        else
            time = array[3].substring(0, 1) + ":" + array[3].substring(1, 3);

        return (date + " " + time);
    }

    /**
     * Joins TEST_NUM with TEST_DATE stripped of '_': test '7' and date 'a_b_c_d' give
     * results/7abcd.jpg, and the audio name differs only in the .3gp extension. deleteFile
     * rebuilds the same names from a table name, so the two must change together.
     */
    public File getPictureName() {
        return new File(resultsFolder + "/" + TEST_NUM + TEST_DATE.replace("_", "") + ".jpg");
    }
    public File getAudioName() {
        return new File(resultsFolder + "/" + TEST_NUM + TEST_DATE.replace("_", "") + ".3gp");
    }

    public void setTestNum(String testnum) {
        TEST_NUM = testnum;
    }

    public String getTestNum() {
        return TEST_NUM;
    }

    public void setDAI(String dai) {
        DAI = dai;
    }

    public String getDAI() {
        return DAI;
    }

    public void setPI(String pi) {
        PI = pi;
    }

    public String getPI() {
        return PI;
    }

    public void setSVT(String svt) {
        SVT = svt;
    }

    public String getSVT() {
        return SVT;
    }

    void setCapacitance(String cap) {
        CAP = cap;
    }

    public String getCapacitance() {
        return CAP;
    }

    public void setLatitude(String lat) {
        GPS_LATITUDE = lat;
    }

    public String getLatitude() {
        return GPS_LATITUDE;
    }

    public void setLongitude(String lon) {
        GPS_LONGITUDE = lon;
    }

    public String getLongitude() {
        return GPS_LONGITUDE;
    }

    public void setAltidude(String alt) {
        GPS_ALTITUDE = alt;
    }

    public String getAltitude() {
        return GPS_ALTITUDE;
    }

    /**
     * Adds the metre unit only to a non-empty value, so '120' gives '120 m' while an unset
     * altitude stays an empty string.
     */
    String getAltitudeAsString() {
        if (!GPS_ALTITUDE.equals(""))
            return GPS_ALTITUDE + " m";
        else
            return GPS_ALTITUDE;
    }

    public void setAccuracy(String acc) {
        GPS_ACCURACY = acc;
    }

    public String getAccuracy() {
        return GPS_ACCURACY;
    }

    /**
     * Same rule as the altitude text, with a ± prefix: '5' gives '±5 m' and '' stays ''.
     */
    String getAccuracyAsString() {
        if (!GPS_ACCURACY.equals(""))
            return "±" + GPS_ACCURACY + " m";
        else
            return GPS_ACCURACY;
    }

    /**
     * Lists every table except the platform's "metadata" table as a saved test. Each name must
     * have at least seven "_" parts, in the order model, serial, index, three date parts and time.
     * A model or serial containing "_" shifts every field. A name that does not fit this pattern
     * is skipped. Any other exception makes the whole call return null.
     */
    public List<FileDetails> getSavedFilesList() {
        try {
            List<FileDetails> return_list = new ArrayList<>();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // The catalogue returns raw, unquoted table names; these go out as FILENAME and are
            // quoted again by getResultsFromFile and deleteFile.
            Cursor cursor2 = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            if (cursor2.moveToFirst()) {
                while (!cursor2.isAfterLast()) {

                    String arg = cursor2.getString(0);

                    if (!arg.contains("metadata")) {
                        FileDetails fd = new FileDetails();

                        try {
                        String[] array = arg.split("_");
                        fd.MODEL = array[0];
                        fd.SERIAL = array[1];
                        fd.INDEX = array[2];

                        // Puts the three date parts in third/second/first order, so parts 'a',
                        // 'b', 'c' give 'c/b/a', matching getTestDateAsString.
                        String date = array[5] + "/" + array[4] + "/" + array[3];

                        String time;
                        // Same time rule as getTestDateAsString. A part under three characters
                        // throws StringIndexOutOfBoundsException, a subclass of
                        // IndexOutOfBoundsException, so that name is skipped like one with too few
                        // parts.
                        if (array[6].length() == 4)
                            time = array[6].substring(0, 2) + ":" + array[6].substring(2, 4);
                        else
                            time = array[6].substring(0, 1) + ":" + array[6].substring(1, 3);

                        fd.FILENAME = arg;
                        fd.DATE = date;
                        fd.TIME = time;

                        return_list.add(fd);
                        } catch (IndexOutOfBoundsException ignored) {
                        }
                    }
                    cursor2.moveToNext();
                }
            }
            cursor2.close();
            return return_list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes a table name as listed by getSavedFilesList. Part 2 is the test number, and the parts
     * from 3 onward, joined and stripped of '_', rebuild the stripped TEST_DATE used for the media
     * names. For 'M_S_7_a_b_c_d' it removes results/7abcd.3gp and results/7abcd.jpg, then drops
     * the table. It returns true even when none of these existed.
     */
    public boolean deleteFile(String filename) {
        String[] array = filename.split("_");

        if (array == null)
            return false; //should never happen, but just in case.

        String testNum = "";
        // With fewer than three parts the test number stays empty and the loop below adds nothing,
        // so the paths become results/.3gp and results/.jpg.
        if (array.length >= 3)
            testNum = array[2];

        String str = "";
        for (int i = 3; i < array.length; i++) {
            str += array[i];
            if (i < array.length - 1)
                str += "_";
        }

        /* Delete audio file */
        File f = new File(resultsFolder + "/" + testNum + str.replace("_", "") + ".3gp");
        if (f.exists()) {
            f.delete();
        }

        /* Delete picture file */
        f = new File(resultsFolder + "/" + testNum + str.replace("_", "") + ".jpg");
        if (f.exists()) {
            f.delete();
        }

        SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
        this.mDbHelper.deleteTable(db, filename);

        return true;
    }

    /**
     * Forgets the current table, so updateGpsData does nothing until Save or getResultsFromFile
     * sets one again. MODEL and SERIAL are not reset and carry over to the next test.
     */
    public void clear() {
        TABLE_NAME = "";
        TEST_DATE = "";
        TEST_NUM = "";
        DAI = "";
        PI = "";
        SVT = "";
        CAP = "";
        GPS_LATITUDE = "";
        GPS_LONGITUDE = "";
        GPS_ALTITUDE = "";
        GPS_ACCURACY = "";
        resultsArray.clear();
    }

    /**
     * Writes the four current GPS values inside one transaction that commits only if
     * setTransactionSuccessful is reached; the finally block ends it either way. The table has no
     * key or unique column, so CONFLICT_REPLACE finds nothing to replace and every call appends
     * four more rows. Failures are only logged.
     */
    public void updateGpsData() {
        try {
            if (TABLE_NAME.equals(""))
                return;

            String table = quoteIdentifier(TABLE_NAME);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            try {

            ContentValues values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.GPS_LATITUDE);
            values.put(Entry.DatabaseEntry.COL_A, GPS_LATITUDE);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.GPS_LONGITUDE);
            values.put(Entry.DatabaseEntry.COL_A, GPS_LONGITUDE);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.GPS_ALTITUDE);
            values.put(Entry.DatabaseEntry.COL_A, GPS_ALTITUDE);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.GPS_ACCURACY);
            values.put(Entry.DatabaseEntry.COL_A, GPS_ACCURACY);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            Log.e(TAG, "END SAVING");
            db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Model, serial, test number and date must be set first, because they form the table name:
     * 'M', 'S', '7' and 'a_b_c_d' give M_S_7_a_b_c_d, which getSavedFilesList splits back apart.
     * createTable issues a plain CREATE TABLE, so saving again under a name already in use throws
     * before any row is written, and the catch only logs it.
     */
    public void Save() {
        try {
            TABLE_NAME = MODEL + "_" + SERIAL + "_" + TEST_NUM + "_" + TEST_DATE;
            String table = quoteIdentifier(TABLE_NAME);

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            mDbHelper.createTable(db, TABLE_NAME);
            db.beginTransaction();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.MODEL);
            values.put(Entry.DatabaseEntry.COL_A, MODEL);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.SERIAL);
            values.put(Entry.DatabaseEntry.COL_A, SERIAL);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.DATE);
            values.put(Entry.DatabaseEntry.COL_A, TEST_DATE);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.TEST_NUMBER);
            values.put(Entry.DatabaseEntry.COL_A, TEST_NUM);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.DAI);
            values.put(Entry.DatabaseEntry.COL_A, DAI);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.PI);
            values.put(Entry.DatabaseEntry.COL_A, PI);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.SVT);
            values.put(Entry.DatabaseEntry.COL_A, SVT);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.CAPACITANCE);
            values.put(Entry.DatabaseEntry.COL_A, CAP);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.GPS_LATITUDE);
            values.put(Entry.DatabaseEntry.COL_A, GPS_LATITUDE);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.GPS_LONGITUDE);
            values.put(Entry.DatabaseEntry.COL_A, GPS_LONGITUDE);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.GPS_ALTITUDE);
            values.put(Entry.DatabaseEntry.COL_A, GPS_ALTITUDE);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.GPS_ACCURACY);
            values.put(Entry.DatabaseEntry.COL_A, GPS_ACCURACY);
            db.insertWithOnConflict(table, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);

            // One RESULT row per reading, with seconds, resistance, voltage and current in COL_A
            // to COL_D, the positions getResultsFromFile reads them back from.
            for (int i = 0, openingsSize = resultsArray.size(); i < openingsSize; i++) {
                values = new ContentValues();
                values.put(Entry.DatabaseEntry.DESCRIPTION, Entry.DatabaseDescriptions.RESULT);
                values.put(Entry.DatabaseEntry.COL_A, resultsArray.get(i).seconds);
                values.put(Entry.DatabaseEntry.COL_B, resultsArray.get(i).resistance);
                values.put(Entry.DatabaseEntry.COL_C, resultsArray.get(i).voltage);
                values.put(Entry.DatabaseEntry.COL_D, resultsArray.get(i).current);
                db.insertWithOnConflict(table, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }


            db.setTransactionSuccessful();
            db.endTransaction();

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Loads a table by its raw name and records that name so updateGpsData writes to the same
     * table. Only the readings list is cleared first, so a field with no row in the table keeps
     * whatever value it had before.
     */
    public void getResultsFromFile(String filename) {
        try {
            TABLE_NAME = filename;

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + quoteIdentifier(filename), null);

            resultsArray.clear();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Reads the columns by position, relying on createTable's order DESCRIPTION,
                    // COL_A, COL_B, COL_C, COL_D with no id column in front.
                    String description = cursor.getString(0);
                    String col_a = cursor.getString(1);
                    String col_b = cursor.getString(2);
                    String col_c = cursor.getString(3);
                    String col_d = cursor.getString(4);

                    // Descriptions not listed here are ignored. When a description appears in
                    // several rows, as the GPS rows do after updateGpsData, the row read last sets
                    // the field.
                    switch (description) {
                        case Entry.DatabaseDescriptions.MODEL:
                            this.MODEL = col_a;
                            break;
                        case Entry.DatabaseDescriptions.SERIAL:
                            this.SERIAL = col_a;
                            break;
                        case Entry.DatabaseDescriptions.TEST_NUMBER:
                            this.TEST_NUM = col_a;
                            break;
                        case Entry.DatabaseDescriptions.DATE:
                            this.TEST_DATE = col_a;
                            break;
                        case Entry.DatabaseDescriptions.DAI:
                            this.DAI = col_a;
                            break;
                        case Entry.DatabaseDescriptions.PI:
                            this.PI = col_a;
                            break;
                        case Entry.DatabaseDescriptions.SVT:
                            this.SVT = col_a;
                            break;
                        case Entry.DatabaseDescriptions.CAPACITANCE:
                            this.CAP = col_a;
                            break;
                        case Entry.DatabaseDescriptions.GPS_LATITUDE:
                            this.GPS_LATITUDE = col_a;
                            break;
                        case Entry.DatabaseDescriptions.GPS_LONGITUDE:
                            this.GPS_LONGITUDE = col_a;
                            break;
                        case Entry.DatabaseDescriptions.GPS_ALTITUDE:
                            this.GPS_ALTITUDE = col_a;
                            break;
                        case Entry.DatabaseDescriptions.GPS_ACCURACY:
                            this.GPS_ACCURACY = col_a;
                            break;
                        case Entry.DatabaseDescriptions.RESULT:
                            resultsArray.add(new Result(col_a, col_b, col_c, col_d));
                            break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("TEST", ex.toString());
        }
    }


    /**
     * Wraps the name in double quotes and doubles any quote inside it, so a name containing
     * spaces, '-' or a quote is still read by SQLite as one identifier. Entry.DbHelper quotes its
     * CREATE and DROP statements the same way.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Closes the helper together with any database it has opened; any exception raised here is
     * ignored.
     */
    public void close(){
        try{
            if (mDbHelper != null)
                mDbHelper.close();
        }catch (Exception ignored){
        }
    }

    /**
     * Immutable reading kept as the text stored in a RESULT row. Save reads the fields directly,
     * and getResultsAsMeasures parses them through the getters.
     */
    public static class Result {

        private final String seconds;
        private final String resistance;
        private final String voltage;
        private final String current;

        Result(String seconds, String resistance, String voltage, String current) {
            this.seconds = seconds;
            this.resistance = resistance;
            this.voltage = voltage;
            this.current = current;
        }

        public String getSeconds() {
            return seconds;
        }

        public String getResistance() {
            return resistance;
        }

        public String getVoltage() {
            return voltage;
        }

        public String getCurrent() {
            return current;
        }
    }
}
