/*
 * Opens the local SQLite file behind the events queue: on first open it creates the one
 * newton_events_queue table, and when DATABASE_VERSION rises it drops that table and creates it
 * again, losing any queued rows. It also holds a statement that deletes rows retried more than the
 * build's retry limit.
 */
package com.mileren.newton.queue;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.logger.Log;

/**
 *  SQLite database holding the newton events queue
 */

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "newton_db.db";
    /**
     * Raising this value makes onUpgrade run on existing installs, which discards every stored
     * event.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NEWTON_EQ_CREATE =
            "CREATE TABLE IF NOT EXISTS newton_events_queue (         id INTEGER PRIMARY KEY AUTOINCREMENT,           data_key VARCHAR(24),         http_data TEXT NOT NULL,         http_data_size INT(4),         date_insert DATETIME NOT NULL,          retry_counter INT(1) NOT NULL,          date_last_retry DATETIME NOT NULL );      ";

    public static final String TABLE_NEWTON_REMOVE_RETRIED_EVENTS =
            "DELETE FROM newton_events_queue" +
            " WHERE " +
                "retry_counter > " + BuildConfig.MAX_RETRY_TRACK_BULK +
            ";";


    public static final String TAG = DBHelper.class.getSimpleName();


    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        Log.v(TAG, "INIT");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // A failed create is only printed, so later queries on the table fail instead.
            db.execSQL(TABLE_NEWTON_EQ_CREATE);
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS newton_events_queue");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recreates the table after the drop; IF NOT EXISTS keeps this harmless if the drop
        // failed.
        onCreate(db);
    }
}
