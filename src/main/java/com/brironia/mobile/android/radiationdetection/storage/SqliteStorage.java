/*
 * Opens the app's SQLite file at schema version 2 through Android's SQLiteOpenHelper and builds
 * both tables when the file is first created. On upgrade, it adds the hdrd_active column to Events
 * only if a one-row probe query does not already show it.
 */
package com.brironia.mobile.android.radiationdetection.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This will perform database operation
 */

public class SqliteStorage extends SQLiteOpenHelper {

    static final String DB_NAME = "raddatabase.db";
    static final int DB_VERSION = 2;
    private SQLiteDatabase sqLiteDatabase;

    public SqliteStorage(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Kept so that isOpen and close can act on this handle. The helper calls onCreate only for
        // a new file, so for an existing file the field stays null and isOpen returns false.
        sqLiteDatabase=db;
        sqLiteDatabase.execSQL(SqliteConstants.CREATE_TABLE_EVENTS);
        sqLiteDatabase.execSQL(SqliteConstants.CREATE_TABLE_DEVICE);
    }

    public boolean isOpen(){
        if(sqLiteDatabase!=null)
            return sqLiteDatabase.isOpen();
        return false;
    }

    @Override
    public void close() {
        if(sqLiteDatabase!=null && sqLiteDatabase.isOpen())
            sqLiteDatabase.close();
        super.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores the version numbers and decides from the schema itself: a database created at
        // version 2 already has the column.
        if (!doesHDRDFlagColumnExist(db))
            addHDRDMigration(db);
    }

    private void addHDRDMigration(SQLiteDatabase db) {
        db.execSQL(SqliteConstants.ALTER_EVENTS_TABLE_ADD_HDRD_FLAG);
    }

    private boolean doesHDRDFlagColumnExist(SQLiteDatabase db) {
        Cursor cursor = null;
        boolean hdrdFlagExists = false;
        try {
            // limit 1 still reports column names when Events is empty. Any exception, such as a
            // missing table, leaves the result false.
            cursor = db.rawQuery("Select * from " + SqliteConstants.TABLE_EVENTS + " limit 1", null);
            if (cursor.getColumnIndex(SqliteConstants.HDRD_ACTIVE_FIELD) != -1)
                hdrdFlagExists = true;
        } catch (Exception e) {
            // Do nothing.
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                // Do nothing.
            }
        }
        return hdrdFlagExists;
    }
}
