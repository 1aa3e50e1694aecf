/*
 * Keeps each test record in its own SQLite table inside a database file named after the device,
 * and rebuilds records from those tables. A table name joins the model without dashes, the serial,
 * the test number and the timestamp with '_'. save creates a table with five text columns and
 * writes one row per field, tagged in DESCRIPTION, plus one row per measure and per discharge
 * sample. getTestData reads the rows back in cursor order, and the list methods split table names
 * on '_' to build FileDetails. Attachment files share the serial_timestamp prefix, which
 * deleteTable uses to remove them with the table.
 */
package com.soldarix.bluelogg.devices.MDXXKVR;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldarix.DeviceInfo;
import com.soldarix.bluelogg.extended.FileDetails;
import com.soldarix.bluelogg.extended.StorageManager;
import com.soldarix.modbus.MDXXKVR.Device;
import com.soldarix.modbus.MDXXKVR.Measure;
import com.soldarix.modbus.MDXXKVR.TestData;
import com.soldarix.modbus.common.DielectricDischarge;
import com.soldarix.modbus.common.ResultDAI;
import com.soldarix.modbus.common.ResultPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Database extends SQLiteOpenHelper {
    private final Logger log = LoggerFactory.getLogger(Database.class);
    private final StorageManager storage;
    /**
     * Starts with a space so that concatenating a column name gives "COL_A TEXT" in the CREATE
     * statement.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /**
     * One database file per device name, e.g. "MD" opens "MD_REGISTERS.db". The context is cast to
     * Activity for StorageManager, so passing any other kind of Context throws ClassCastException.
     */
    public Database(Context context, String device_name) {
        super(context, Entry.getDbName(device_name), null, Entry.DB_VERSION);
        storage = new StorageManager((Activity) context, device_name);
    }

    // Table name: model (without dashes), serial, test number and timestamp joined by '_'
    private String getTableName(TestData test) {
        // Example: model "AB-1", serial "123", test 4, date 1000 ms gives "AB1_123_4_1000". Dashes
        // are removed but underscores are not, and the list and delete methods read the serial
        // from token 1 and the timestamp from token 3, so an '_' inside the model or serial shifts
        // those tokens.
        String sql = test.getDeviceInfo().getModel().replaceAll("-", "") + "_" +
                test.getDeviceInfo().getSerial() + "_" +
                test.getTestNumber() + "_" +
                test.getDate().getTime();
        return sql;
    }

    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b",
        // so SQL treats the whole table name as one identifier even though it starts with model
        // text and contains digits.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public void save(TestData test) {

        // The quoted form goes into CREATE and the inserts; the sqlite_master lookup below needs
        // the bare name, because that is how SQLite records table names there.
        String table_name = quoteIdentifier(getTableName(test));
        ContentValues values;

        SQLiteDatabase db = this.getWritableDatabase();


        // If a table for this test already exists, save writes nothing and returns, so saving the
        // same test twice keeps the first copy; saveOrUpdate is the path that adds GPS rows to an
        // existing table.
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name=?;",
                new String[]{getTableName(test)});
        int count = c.getCount();
        c.close();
        if (count > 0) {
            return;
        }

        // The table has no key or unique column, so CONFLICT_REPLACE has nothing to match on and
        // every insert below appends a new row.
        db.execSQL("CREATE TABLE " + table_name + " (" +
                Entry.DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                Entry.COL_A + TEXT_TYPE + COMMA_SEP +
                Entry.COL_B + TEXT_TYPE + COMMA_SEP +
                Entry.COL_C + TEXT_TYPE + COMMA_SEP +
                Entry.COL_D + TEXT_TYPE +
                " )");

        // Only the inserts run inside the transaction; the CREATE TABLE above has already run
        // outside it.
        db.beginTransaction();


        // Row order matters to getTestData: MODEL must come before SERIAL, which is where the
        // reader creates the TestData, and every row that needs the record must follow SERIAL or
        // it is dropped on load.
        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.MODEL);
        values.put(Entry.COL_A, test.getDeviceInfo().getModel());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.SERIAL);
        values.put(Entry.COL_A, test.getDeviceInfo().getSerial());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.FIRMWARE);
        values.put(Entry.COL_A, test.getDeviceInfo().getFirmware());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.HARDWARE);
        values.put(Entry.COL_A, test.getDeviceInfo().getHardware());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.TEST_NUMBER);
        values.put(Entry.COL_A, test.getTestNumber());
        // Numbers go into TEXT columns and are read back with getString, then parsed by
        // getTestData with Integer or Double parsing.
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.DATE);
        // Stored as epoch milliseconds in string form, the same number that ends the table name.
        values.put(Entry.COL_A, test.getDate().getTime() + "");
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.OP_MODE);
        values.put(Entry.COL_A, test.getMode());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // Only the A and B times are copied into new DAI and PI objects for the config rows; the
        // results are written separately in the DAI and PI rows further down.
        final ResultDAI dai = new ResultDAI();
        final ResultPI pi = new ResultPI();

        dai.setTimeA(test.getDAI().getTimeA());
        dai.setTimeB(test.getDAI().getTimeB());

        pi.setTimeA(test.getPI().getTimeA());
        pi.setTimeB(test.getPI().getTimeB());

        values = new ContentValues();
        // DAI_CONFIG and PI_CONFIG are written before DAI and PI; on load the config rows set the
        // times on the same objects that the result rows later attach to the record.
        values.put(Entry.DESCRIPTION, Entry.DAI_CONFIG);
        values.put(Entry.COL_A, dai.getTimeA());
        values.put(Entry.COL_B, dai.getTimeB());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);


        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.PI_CONFIG);
        values.put(Entry.COL_A, pi.getTimeA());
        values.put(Entry.COL_B, pi.getTimeB());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.DAI);
        values.put(Entry.COL_A, test.getDAI().getResult());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);


        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.PI);
        values.put(Entry.COL_A, test.getPI().getResult());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);


        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.CAPACITANCE);
        values.put(Entry.COL_A, test.getCapacitance());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);


        // A negative DD means no DD row is written, so on load setDD is never called and the
        // record keeps its default.
        if (test.getDD() >= 0) {
            values = new ContentValues();
            values.put(Entry.DESCRIPTION, Entry.DD);
            values.put(Entry.COL_A, test.getDD());
            db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }


        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.SVT);
        values.put(Entry.COL_A, test.getSVT());
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);


        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.GPS_ACCURACY);
        // Appending "" stores the text form of the number, e.g. 12.5 becomes "12.5", which
        // Double.parseDouble reads back on load.
        values.put(Entry.COL_A, test.getGpsAcuraccy() + "");
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.GPS_ALTITUDE);
        values.put(Entry.COL_A, test.getGpsAltitude() + "");
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.GPS_LATITUDE);
        values.put(Entry.COL_A, test.getGpsLatitude() + "");
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values = new ContentValues();
        values.put(Entry.DESCRIPTION, Entry.GPS_LONGITUDE);
        values.put(Entry.COL_A, test.getGpsLongitude() + "");
        db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // One RESULT row per measure, in list order: elapsed in COL_A, ohms in COL_B, volts in
        // COL_C, amps in COL_D. On load, elapsed and volts are parsed as integers.
        for (Measure measure : test.getMeasure()) {
            values = new ContentValues();
            values.put(Entry.DESCRIPTION, Entry.RESULT);
            values.put(Entry.COL_A, measure.getElapsed());
            values.put(Entry.COL_B, measure.getOhms());
            values.put(Entry.COL_C, measure.getVolts());
            values.put(Entry.COL_D, measure.getAmps());
            db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        // A null discharge list writes no IDD rows; otherwise each sample gives a row with elapsed
        // in COL_A and amps in COL_B.
        if (test.getDielectricDischarge() != null) {
            for (DielectricDischarge dd : test.getDielectricDischarge()) {
                values = new ContentValues();
                values.put(Entry.DESCRIPTION, Entry.IDD);
                values.put(Entry.COL_A, dd.getElapsed());
                values.put(Entry.COL_B, dd.getAmps());
                db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            }
        }

        // Marks the inserts successful so that endTransaction commits them instead of rolling them
        // back.
        db.setTransactionSuccessful();
        db.endTransaction();

    }


    /**
     * Adds the four GPS rows to the table of an already saved test, in one transaction. Since rows
     * are appended, the table then holds two of each GPS row, and getTestData keeps whichever it
     * reads last. Any exception, such as a missing table, is logged and swallowed.
     */
    public void saveOrUpdate(TestData test) {
        try {

            // Builds the same name that getTableName produces for this test.
            String table_name = quoteIdentifier(test.getDeviceInfo().getModel().replaceAll("-", "") + "_" + test.getDeviceInfo().getSerial() + "_" + test.getTestNumber() + "_" + test.getDate().getTime());
            ContentValues values;

            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            values = new ContentValues();
            values.put(Entry.DESCRIPTION, Entry.GPS_LATITUDE);
            values.put(Entry.COL_A, test.getGpsLatitude());
            db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DESCRIPTION, Entry.GPS_LONGITUDE);
            values.put(Entry.COL_A, test.getGpsLongitude());
            db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DESCRIPTION, Entry.GPS_ALTITUDE);
            values.put(Entry.COL_A, test.getGpsAltitude());
            db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values = new ContentValues();
            values.put(Entry.DESCRIPTION, Entry.GPS_ACCURACY);
            values.put(Entry.COL_A, test.getGpsAcuraccy());
            db.insertWithOnConflict(table_name, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
            db.endTransaction();


        } catch (Exception e) {
            log.error("saveOrUpdate", e);
        }
    }


    /**
     * Returns one FileDetails per table except those whose name contains "metadata", which
     * excludes android_metadata, the table Android adds to every database. A name with fewer than
     * four '_' tokens or a non-numeric fourth token throws, and the whole call returns null
     * instead of a partial list.
     */
    public List<FileDetails> getFullTableList(Device device) {
        try {
            final List<FileDetails> result = new ArrayList<>();
            final SQLiteDatabase db = getReadableDatabase();
            final Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    String name = cursor.getString(0);
                    int pos = name.indexOf("metadata");
                    if (pos == -1) {
                        FileDetails file = new FileDetails();

                        String[] tokens = name.split("_");

                        file.FILENAME = name;
                        file.MODEL = tokens[0];
                        file.SERIAL = tokens[1];
                        file.INDEX = tokens[2];
                        // The fourth token is the epoch-millisecond timestamp from the table name,
                        // formatted with the device's pattern in the default locale.
                        long milliseconds = Long.parseLong(tokens[3]);
                        Date date = new Date(milliseconds);
                        SimpleDateFormat sdf = new SimpleDateFormat(device.getDateTimeFormatPattern(), Locale.getDefault());
                        file.DATE = sdf.format(date);

                        result.add(file);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            log.error("getSavedFilesList", e);
            return null;
        }
    }

    /**
     * Same parsing as getFullTableList, but limited to tables whose serial token equals the
     * connected device's serial.
     */
    public List<FileDetails> getSavedFilesList(Device device) {
        try {
            final List<FileDetails> result = new ArrayList<>();
            final SQLiteDatabase db = getReadableDatabase();
            final String SERIAL = device.info().getSerial();
            // A substring match: serial "12" also matches AB_123_4_1000, so the serial part of each
            // name is compared exactly below. Any '%' or '_' inside the serial acts as a LIKE
            // wildcard.
            final Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?", new String[]{"%" + SERIAL + "%"});
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    String name = cursor.getString(0);
                    int pos = name.indexOf("metadata");
                    // The exact token check drops LIKE matches where the serial is only a
                    // substring, e.g. serial "12" against table "AB_123_4_1000", whose token 1 is
                    // "123".
                    if (pos == -1 && SERIAL.equals(name.split("_")[1])) {
                        FileDetails file = new FileDetails();

                        String[] tokens = name.split("_");

                        file.FILENAME = name;
                        file.MODEL = tokens[0];
                        file.SERIAL = tokens[1];
                        file.INDEX = tokens[2];
                        long milliseconds = Long.parseLong(tokens[3]);
                        Date date = new Date(milliseconds);
                        SimpleDateFormat sdf = new SimpleDateFormat(device.getDateTimeFormatPattern(), Locale.getDefault());
                        file.DATE = sdf.format(date);

                        result.add(file);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            log.error("getSavedFilesList", e);
            return null;
        }
    }

    /**
     * Rebuilds the table name from the model, serial, test number and date of the given record, so
     * all four must match a saved table.
     */
    public TestData getTestData(TestData test_data) {
        return getTestData(getTableName(test_data));
    }

    /**
     * Replays the rows through the switch in cursor order, building the record as the tags appear.
     * It returns null if the table is empty, has no MODEL row followed by a SERIAL row, or if any
     * step throws, for example on a missing table or an unparsable number.
     */
    public TestData getTestData(String table_name) {


        try {
            final SQLiteDatabase db = getReadableDatabase();
            final Cursor cursor = db.rawQuery("SELECT * FROM " + quoteIdentifier(table_name), null);

            TestData test = null;

            if (cursor.moveToFirst()) {
                DeviceInfo dev_info = null;
                Date date;
                int operation_mode;
                final ResultDAI dai = new ResultDAI();
                final ResultPI pi = new ResultPI();


                while (cursor.isAfterLast() == false) {

                    // Column indexes 0 to 4 follow the CREATE order: DESCRIPTION, then COL_A to
                    // COL_D. A null DESCRIPTION would make the switch throw, which also ends in
                    // null.
                    String description = cursor.getString(0);
                    String col_1 = cursor.getString(1);
                    String col_2 = cursor.getString(2);
                    String col_3 = cursor.getString(3);
                    String col_4 = cursor.getString(4);


                    switch (description) {
                        case Entry.MODEL:
                            dev_info = new DeviceInfo(col_1);
                            break;

                        case Entry.SERIAL:
                            // The record exists only once SERIAL follows MODEL; until then every
                            // case guarded by test != null silently skips its row.
                            if (dev_info != null) {
                                dev_info.setSerial(col_1);
                                test = new TestData(dev_info);
                            }
                            break;

                        case Entry.FIRMWARE:
                            if (test != null) {
                                test.getDeviceInfo().setFirmware(Integer.parseInt(col_1));
                            }
                            break;

                        case Entry.HARDWARE:
                            if (test != null) {
                                test.getDeviceInfo().setHardware(Integer.parseInt(col_1));
                            }
                            break;

                        case Entry.TEST_NUMBER:
                            if (test != null) {
                                test.setTestNumber((Integer.parseInt(col_1)));
                            }
                            break;


                        case Entry.DATE:
                            if (test != null) {
                                date = new Date();
                                date.setTime(Long.parseLong(col_1));
                                test.setDate(date);
                            }
                            break;


                        case Entry.OP_MODE:
                            if (test != null) {
                                operation_mode = Integer.parseInt(col_1);
                                test.setMode(operation_mode);
                            }
                            break;

                        // Sets the times on the shared dai object even before a record exists;
                        // because DAI attaches that same object, a config row read after DAI still
                        // changes the attached result.
                        case Entry.DAI_CONFIG:
                            dai.setTimeA(Integer.parseInt(col_1));
                            dai.setTimeB(Integer.parseInt(col_2));
                            break;

                        case Entry.DAI:
                            dai.setResult(Double.parseDouble(col_1));
                            if (test != null) {
                                test.setDAI(dai);
                            }
                            break;


                        case Entry.PI_CONFIG:
                            pi.setTimeA(Integer.parseInt(col_1));
                            pi.setTimeB(Integer.parseInt(col_2));
                            break;

                        case Entry.PI:
                            pi.setResult(Double.parseDouble(col_1));
                            if (test != null) {
                                test.setPI(pi);
                            }
                            break;

                        case Entry.SVT:
                            if (test != null) {
                                test.setSVT(Double.parseDouble(col_1));
                            }
                            break;

                        case Entry.CAPACITANCE:
                            if (test != null) {
                                test.setCapacitance(Integer.parseInt(col_1));
                            }
                            break;

                        case Entry.DD:
                            if (test != null) {
                                test.setDD(Double.parseDouble(col_1));
                            }
                            break;

                        case Entry.GPS_LATITUDE:
                            if (test != null) {
                                test.setGpsLatitude(Double.parseDouble(col_1));
                            }
                            break;

                        case Entry.GPS_LONGITUDE:
                            if (test != null) {
                                test.setGpsLongitude(Double.parseDouble(col_1));
                            }
                            break;

                        case Entry.GPS_ALTITUDE:
                            if (test != null) {
                                test.setGpsAltitude(Double.parseDouble(col_1));
                            }
                            break;

                        case Entry.GPS_ACCURACY:
                            if (test != null) {
                                test.setGpsAcuraccy(Double.parseDouble(col_1));
                            }
                            break;

                        case Entry.RESULT:
                            final Measure measure = new Measure();
                            measure.setElapsed(Integer.parseInt(col_1));
                            measure.setOhms(Double.parseDouble(col_2));
                            // Volts and elapsed go through Integer.parseInt, so a stored value
                            // with a decimal part throws and the whole load returns null.
                            measure.setVolts(Integer.parseInt(col_3));
                            measure.setAmps(Double.parseDouble(col_4));

                            if (test != null) {
                                test.addMeasure(measure);
                            }
                            break;

                        case Entry.IDD:
                            final DielectricDischarge dd = new DielectricDischarge();
                            dd.setElapsed(Integer.parseInt(col_1));
                            dd.setAmps(Double.parseDouble(col_2));

                            if (test != null) {
                                test.addDielectricDischarge(dd);
                            }
                            break;
                    }
                    cursor.moveToNext();
                }
            }

            cursor.close();

            return test;
        } catch (Exception e) {
            log.error("getTestData", e);
            return null;
        }
    }


    /**
     * Nothing is created here: tables are created by save, one per test, so a new database starts
     * empty apart from Android's metadata table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Empty, so raising DB_VERSION would leave existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Holds the column names and the DESCRIPTION tags that save writes and getTestData switches
     * on; renaming a tag makes tables already saved under the old tag unreadable for that field.
     */
    public abstract static class Entry {
        public static final int DB_VERSION = 1;
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String COL_A = "COL_A";
        public static final String COL_B = "COL_B";
        public static final String COL_C = "COL_C";
        public static final String COL_D = "COL_D";

        public static final String MODEL = "MODEL";
        public static final String SERIAL = "SERIAL";
        public static final String FIRMWARE = "FIRMWARE";
        public static final String HARDWARE = "HARDWARE";
        public static final String TEST_NUMBER = "TEST_NUMBER";
        public static final String DATE = "DATE";
        public static final String OP_MODE = "OP_MODE";
        public static final String DAI_CONFIG = "DAI_CONFIG";
        public static final String PI_CONFIG = "PI_CONFIG";
        public static final String DAI = "DAI";
        public static final String PI = "PI";
        public static final String SVT = "SVT";
        public static final String RESULT = "RESULT";
        public static final String CAPACITANCE = "CAPACITANCE";
        public static final String DD = "DD";
        public static final String IDD = "IDD";

        public static final String GPS_LATITUDE = "GPS_LATITUDE";
        public static final String GPS_LONGITUDE = "GPS_LONGITUDE";
        public static final String GPS_ALTITUDE = "GPS_ALTITUDE";
        public static final String GPS_ACCURACY = "GPS_ACCURACY";


        public static String getDbName(String device_name) {
            return device_name + "_REGISTERS.db";
        }
    }


    /**
     * The picture, audio and map snapshot files below are named serial_date plus a suffix in the
     * storage file directory, which lets deleteFiles find them by that prefix.
     */
    public File getTemporaryFolder() {
        return storage.getTempDir();
    }

    public File getPictureFile(String serial, long date) {
        return new File(storage.getFileDir(), serial + "_" + date + ".jpg");
    }

    public File getAudioFile(String serial, long date) {
        return new File(storage.getFileDir(), serial + "_" + date + "_annotation.3gp");
    }

    public File getMapSnapshotFile(String serial, long date) {
        return new File(storage.getFileDir(), serial + "_" + date + "_map_snapshot.jpg");
    }

    /**
     * Drops the table and then deletes files matching its serial (token 1) and timestamp (token
     * 3). It returns true whenever it does not throw; a name with fewer than four '_' tokens
     * throws after the table has already been dropped.
     */
    public boolean deleteTable(final String table) {

        final SQLiteDatabase db = this.getWritableDatabase();
        final String sql = "DROP TABLE IF EXISTS " + quoteIdentifier(table);
        db.execSQL(sql);

        String tokens[] = table.split("_");

        deleteFiles(tokens[1], tokens[3]);

        return true;
    }

    /**
     * Matches by substring, so serial "3" with timestamp "1000" also deletes a file named
     * "123_1000.jpg". If the directory is null or cannot be listed, nothing happens.
     */
    public void deleteFiles(String serial, String timestamp) {
        if (storage.getFileDir() != null && storage.getFileDir().listFiles() != null) {
            for (File file : Objects.requireNonNull(storage.getFileDir().listFiles())) {
                if (file.getName().contains(serial + "_" + timestamp)) {
                    file.delete();
                }
            }
        }
    }

}
