/*
 * Keeps a local SQLite list of known devices in one table, device, with columns for an
 * autoincrement ID, model, serial, MAC address and Bluetooth type. The constructor creates the
 * table only when the database file is not yet on disk. Each read or write method first checks
 * that file and returns quietly, or returns null for the selects, if it is absent. insert and
 * updateMacAddress take an MBluetoothDevice. The selects rebuild rows as SavedDevice objects by
 * column position, so create must keep the column order ID, MODEL, SERIAL, MAC, BT_TYPE.
 */
package com.soldarix.bluelogg.bluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

// SQLite
public final class Database extends SQLiteOpenHelper {

    private final Context context;

    public Database(Context context) {
        super(context, Entry.getDbName(), null, Entry.DB_VERSION);

        this.context = context;

        // The check has to come before create, because getWritableDatabase inside create makes the
        // file; once the file exists, later constructions skip create.
        if (!alreadyExists()) {
            create();
        }
    }

    /**
     * Holds the database name, version and column names in one place, so the helper constructor
     * and every SQL string agree.
     */
    public abstract static class Entry {

        static final String DB_NAME = "devices_list.db";
        static final int DB_VERSION = 1;
        static final String TABLE_DEVICES = "device";
        static final String ID = "ID";
        static final String MODEL = "MODEL";
        static final String SERIAL = "SERIAL";
        static final String MAC_ADDRESS = "MAC";
        static final String BT_TYPE = "BT_TYPE";

        public static String getDbName() {
            return DB_NAME;
        }
    }

    void create() {

        String sql;

        SQLiteDatabase db = getWritableDatabase();

        // IF NOT EXISTS makes a repeated call leave the existing table and its rows alone.
        sql = "CREATE TABLE IF NOT EXISTS " + Entry.TABLE_DEVICES + " (\n"
                + "	" + Entry.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, \n"
                + "	" + Entry.MODEL + " TEXT   , \n"
                + "	" + Entry.SERIAL + " TEXT   , \n"
                + "	" + Entry.MAC_ADDRESS + " TEXT   , \n"
                + "	" + Entry.BT_TYPE + " INTEGER  \n"
                + ");";

        db.execSQL(sql);

        db.execSQL("PRAGMA foreign_keys=ON");
    }

    boolean alreadyExists() {
        File dbFile = context.getApplicationContext()
                .getDatabasePath(Entry.getDbName());

        return dbFile.exists();
    }

    /**
     * Left empty because the table is built by create, called from the constructor.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Matches rows by serial only, so every saved row with that serial takes the device's current
     * address; if no row matches, nothing changes.
     */
    public void updateMacAddress(MBluetoothDevice device) {

        if (!alreadyExists()) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("UPDATE " + Entry.TABLE_DEVICES
                + " SET " + Entry.MAC_ADDRESS + " = ?"
                + " WHERE " + Entry.SERIAL + " = ?"
                + ";", new Object[]{device.getAddress(), device.getSerial()});
    }

    /**
     * Insert a device on local database
     */
    public void insert(MBluetoothDevice mBluetoothDevice) {

        if (!alreadyExists()) {
            return;
        }

        ContentValues values = new ContentValues();

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        values.put(Entry.MODEL, mBluetoothDevice.getName());
        values.put(Entry.SERIAL, mBluetoothDevice.getSerial());
        values.put(Entry.MAC_ADDRESS, mBluetoothDevice.getAddress());
        values.put(Entry.BT_TYPE, mBluetoothDevice.getType());

        // CONFLICT_IGNORE skips a row that breaks a constraint instead of throwing. ID is the only
        // key, so inserting the same device twice stores two rows.
        db.insertWithOnConflict(Entry.TABLE_DEVICES, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes rows where both model and serial match; any failure is caught and ignored.
     */
    public void delete(String model, String ser) {

        if (!alreadyExists()) {
            return;
        }

        try {
            String sql = "DELETE FROM " + Entry.TABLE_DEVICES
                    + " WHERE (" + Entry.MODEL + "=? AND "
                    + Entry.SERIAL + "=?);";
            getWritableDatabase().execSQL(sql, new Object[]{model, ser});
        } catch (Exception ignored) {
        }
    }

    /**
     * Return a device by Serial Number
     */
    public SavedDevice selectBySerial(String serial) {

        if (!alreadyExists()) {
            return null;
        }

        SavedDevice device = null;

        try {
            String sql = "SELECT * FROM " + Entry.TABLE_DEVICES + " WHERE "
                    + Entry.SERIAL + "=?;";

            Cursor c = getReadableDatabase().rawQuery(sql, new String[]{serial});

            // Reads only the first matching row, taking columns by index 0 to 4 in table order.
            // Returns null when no row matches, the file is missing or the query throws.
            if (c.moveToFirst()) {

                device = new SavedDevice();
                device.id = c.getInt(0);
                device.model = c.getString(1);
                device.serial = c.getString(2);
                device.mac = c.getString(3);
                device.type = c.getInt(4);
            }
            c.close();
        } catch (Exception ignored) {
            return null;
        }
        return device;
    }

    /**
     * Return a list of devices saved
     */
    public ArrayList<SavedDevice> selectList() {

        if (!alreadyExists()) {
            return null;
        }

        ArrayList<SavedDevice> lista = null;

        try {
            lista = new ArrayList<>();

            String query = "SELECT * FROM " + Entry.TABLE_DEVICES + " ORDER BY " + Entry.MODEL + ";";
            Cursor cursor = getReadableDatabase().rawQuery(query, null);

            if (cursor.moveToFirst()) {
                // Walks the cursor from the first row until it passes the last, mapping each row
                // by column index just as selectBySerial does.
                while (!cursor.isAfterLast()) {

                    SavedDevice device = new SavedDevice();
                    device.id = cursor.getInt(0);
                    device.model = cursor.getString(1);
                    device.serial = cursor.getString(2);
                    device.mac = cursor.getString(3);
                    device.type = cursor.getInt(4);

                    lista.add(device);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception ignored) {
            return null;
        }
        return lista;
    }

    public String getDbName() {
        return Entry.getDbName();
    }
}
