/*
 * Checks under Robolectric that SqliteStorage, opening a version-1 database whose events table
 * lacks the SqliteConstants.HDRD_ACTIVE_FIELD column, leaves that table with the column
 * afterwards.
 */
package com.brironia.mobile.android.radiationdetection.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteStorageTest {

    @Test
    public void versionOneDatabaseGainsTheHdrdColumn() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = context.openOrCreateDatabase(SqliteStorage.DB_NAME, Context.MODE_PRIVATE, null);
        // Builds the old table by cutting the last column definition out of the current CREATE
        // statement. If that statement's text changes shape, replace finds nothing, the column
        // stays, and the first assertion fails.
        old.execSQL(SqliteConstants.CREATE_TABLE_EVENTS.replace("," + SqliteConstants.HDRD_ACTIVE_FIELD + " varchar)", ")"));
        old.execSQL(SqliteConstants.CREATE_TABLE_DEVICE);
        old.setVersion(1);
        assertFalse(hasHdrdColumn(old));
        old.close();

        SQLiteDatabase upgraded = new SqliteStorage(context).getWritableDatabase();

        assertTrue(hasHdrdColumn(upgraded));
    }

    private boolean hasHdrdColumn(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + SqliteConstants.TABLE_EVENTS + " LIMIT 1", null)) {
            return cursor.getColumnIndex(SqliteConstants.HDRD_ACTIVE_FIELD) != -1;
        }
    }
}
