package com.soldarix.bluelogg.filesmanager.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {

  public static final String COMMA_SEP = ",";
  public static final String TEXT_TYPE = " TEXT";
  public static final String FLOAT_TYPE = " FLOAT";
  public static final String DOUBLE_TYPE = " DOUBLE";
  public static final String INT_TYPE = " INTEGER";
  public static final String DATE_TYPE = " DATETIME";

  public SQLiteHelper(Context context, String databaseName, int version) {
    super(context, databaseName, null, version);
    execute("PRAGMA user_version = " + version + ";");
    execute("PRAGMA foreign_keys = ON;");
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Nothing here
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    db.execSQL("PRAGMA foreign_keys = ON;");
  }

  public void execute(String query) {
    SQLiteDatabase db = getWritableDatabase();
    db.execSQL(query);
    db.close();
  }

  /**
   * Opens the database, reads only column 0 of the first row, then closes it, and returns -1 when
   * the query yields no rows.
   */
  public int queryInt(String query) {
    int i = -1;
    SQLiteDatabase db = getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);
    if (cursor.moveToFirst()) {
      i = cursor.getInt(0);
    }
    cursor.close();
    db.close();
    return i;
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Nothing here
  }
}
