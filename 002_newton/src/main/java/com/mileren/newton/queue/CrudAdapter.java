package com.mileren.newton.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mileren.newton.BuildConfig;
import com.mileren.newton.NewtonUtils;
import com.mileren.newton.logger.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Adapter for CRUD operations on local DB
 */
public class CrudAdapter {

    private static String TAG = CrudAdapter.class.getCanonicalName();

    private DBHelper dbHelper;
    private Formatter formatter;

    /**
     * The constructor opens the helper and purges at once, so rows left from an earlier run with a
     * negative insert date or too many retries are gone before the first block is read.
     */
    CrudAdapter(Context context) {

        Log.v(TAG,"INIT");

        this.dbHelper = new DBHelper(context);

        // remove any trashed elements (maybe some elements with a wrong date inserted)
        // ONLY AT STARTUP!
        removeZombieElements();
    }

    /**
     * build the ContentValues for the DB insert operation..
     * @param key (key for given event)
     * @param http_data (http_data: the JSON data)
     * @return ContentValues
     */
    private static ContentValues buildValues(String key, JSONObject http_data) {
        // Every new row starts with retry_counter 0 and date_last_retry 0. http_data_size counts
        // UTF-8 bytes, not characters: {"a":"é"} is 9 characters but 10 bytes. If the encoding
        // lookup throws, the size column is left out of the values.
        ContentValues cv = new ContentValues();

        cv.put("data_key", key);
        cv.put("http_data", http_data.toString());
        try {
            cv.put("http_data_size", http_data.toString().getBytes("UTF8").length);
        } catch (UnsupportedEncodingException e) {
           e.printStackTrace();
        }
        cv.put("date_insert", NewtonUtils.getNow());
        cv.put("retry_counter", 0);
        cv.put("date_last_retry", 0);

        return cv;
    }

    /**
     * Retrieve an event stored in the local storage
     * @param key The key of the event to be retrieved
     * @return The stored event
     * @throws SQLException if the read cannot be executed
     */
    private Cursor getEventByKey(String key, SQLiteDatabase database) throws SQLException {
        // Returns a cursor moved to the first match, or null when no row has the key. The caller
        // owns a non-null cursor and must close it. The key is bound as a parameter, never spliced
        // into the SQL.
        Cursor recset = database.rawQuery("SELECT * FROM newton_events_queue WHERE data_key = ?; ",
                new String[]{String.valueOf(key)});

        if(recset != null) {
            recset.moveToFirst();
            Log.v(TAG, "getEventByKey: recset found: " + recset.getCount() + ", key=" + key);

            if(recset.getCount() < 1) {
                String msg = String.format(Locale.UK,"getEventByKey: not found in db. key=%s", key);
                Log.v(TAG,msg);
                recset.close();
                recset = null;
            }

        } else {
            Log.v(TAG,"getEventByKey: returns null..");
        }

        return recset;
    }

    /**
     * close the db..
     */
    public void close() {

        // Asking for the writable database opens it if it is not open yet, so close() gets a
        // handle before closing it and then the helper.
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        if(database != null && database.isOpen()) {

            Log.v(TAG,"close()");
            database.close();
            dbHelper.close();
        }
    }

    /**
     * remove any elements with an invalid insert date
     * or with too many retries
     */
    public void removeZombieElements() throws SQLException {

        // Deletes rows whose date_insert is negative or whose retry_counter is above
        // BuildConfig.MAX_RETRY_TRACK_BULK. A row at exactly the maximum survives.
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        if(!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

        if(database != null) {
            //purge high attempts items and items with date not set (error)
            String sql = "" +
                    "DELETE FROM newton_events_queue WHERE date_insert < 0 OR "+
                    "retry_counter" + " > " + BuildConfig.MAX_RETRY_TRACK_BULK;
            database.execSQL(sql);
            Log.v(TAG, "removeZombieElements: " + sql);
        } else {
            Log.e(TAG,"removeZombieElements: FATAL ERROR! database is null!");
        }
    }

    /**
     * retrieve a block of elements from the db
     * @param block_size the maximum number of elements to retrieve
     * @return a list of "id,http_data" strings, or null if the database is not available
     */
    List<String> getBlock(int block_size) throws SQLException {

        Cursor recset = null;

        SQLiteDatabase database = dbHelper.getWritableDatabase();

        if(!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

        if(database != null) {
            // Takes the oldest rows first, at most block_size of them, with a positive date_insert
            // and retry_counter at most the maximum. A row with date_insert exactly 0 is neither
            // returned here nor removed by removeZombieElements.
            recset = database.rawQuery(
                "SELECT * FROM newton_events_queue " +
                    "WHERE date_insert > 0        AND "+
                    "retry_counter <= " + BuildConfig.MAX_RETRY_TRACK_BULK + " "+
                    "ORDER BY date_insert " +
                    "LIMIT " + block_size, null);
        } else {
            Log.e(TAG, "getBlock: FATAL ERROR! database is null!");
            return null;
        }

        long m_overall_bytes = 0;

        List<String> out_array = new ArrayList<String>(recset.getCount());

        if(recset != null) {
            recset.moveToFirst();

            // A new Formatter is made on every call, and its text is used only for the log dump.
            formatter = new Formatter();

            formatter.format("%4s %25s %4s %30s%n",
                    "DUMP", "DATAKEY","RETRY","DATA PREVIEW");

            while (recset.isAfterLast() == false) {

                // Numeric indexes follow the CREATE TABLE column order: 0 id, 1 data_key, 2
                // http_data, 3 http_data_size, 5 retry_counter.
                formatter.format("%4s %25s %4s %30s%n",
                        recset.getString(0),                                      // id
                        recset.getString(1),                                      // key
                        recset.getString(5),                                      // retry counter
                        recset.getString(2).substring(0,Math.min(30, recset.getString(2).length())) // http data
                    );

                // The block weight sums the stored UTF-8 sizes and only feeds the log.
                m_overall_bytes = m_overall_bytes + recset.getInt(3);

                // create the bulk array to send to the server
                out_array.add(recset.getString(0) +"," + recset.getString(2));

                recset.moveToNext();
            }

            formatter.format("%10s", "BLOCK WEIGHT");
            formatter.format("%10d Bytes", m_overall_bytes);

            Log.v(TAG,formatter.toString());

            // clear formatter
            formatter.flush();
            recset.close();

        } else {
            Log.w(TAG, "getBlock: no recset(s) found!");
        }

        return out_array;
    }

    /**
     * get the number of element in db
     * @return the number of elements, or -1 if the database is not available
     */
    public int getSize() throws SQLException {
        int res = -1;
        Cursor recset;
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        if(!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }

        if(database != null) {

            // Counts rows with a positive insert date and at most 100 retries. The result stays -1
            // when there is no database.
            recset = database.rawQuery(
                    "SELECT COUNT(*) AS tot " +
                            "FROM newton_events_queue " +
                            "WHERE date_insert > 0 " +
                            "   AND "+
                            "retry_counter <= 100 ", null);

            if(recset != null) {
                recset.moveToFirst();
                res = recset.getInt(0);
            }

            recset.close();

            return res;

        } else {
            Log.e(TAG, "getSize: FATAL ERROR! database is null!");
            return res;
        }

    }

    /**
     * Dumps the status of the newton events queue into the LogCat
     */
    public void DumpToLog() {

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Column 6 is date_last_retry. It is read as a string because it holds either 0 or the
        // time text written by incrementRetryCounter.
        Cursor recset = database.rawQuery("SELECT * FROM newton_events_queue; ", null);

        if(recset != null) {
            recset.moveToFirst();
            while (!recset.isAfterLast()) {
                Log.v(TAG, "DumpToLog: dump: key=" + recset.getString(1) +
                        ", retry counter=" + recset.getInt(5) +
                        ", data_size="+ recset.getInt(3) +
                        ", last retry="+ recset.getString(6));
                recset.moveToNext();
            }
            recset.close();
        }
    }

    /**
     * Increment the retry counter (load balancing for crashing items)
     * @param key The key of the element to be updated
     * @return true if incremented, false if error while incrementing
     */
    public boolean incrementRetryCounter(String key) {
        // First checks that the key exists and returns false when it does not. The timestamp goes
        // into the SQL text as a quoted literal, and only the key is bound.
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor recset = getEventByKey(key, database);

        if (recset != null) {

            if(recset.getCount() > 0) {
                String sql =
                    "UPDATE newton_events_queue " +
                            "SET retry_counter = retry_counter + 1, " +
                                    "date_last_retry = '"+ NewtonUtils.getNow() + "' "+
                            " WHERE data_key = ? ;"
                              ;

                database.execSQL(sql, new Object[]{String.valueOf(key)});

                recset.close();
            } else {
                Log.v(TAG, "incrementRetryCounter: WARN: no recset found");
                return false;
            }
        } else {
            Log.e(TAG, "incrementRetryCounter: unable to increment!");
            return false;
        }

        return true;
    }

    /**
     * Increment the retry counter (load balancing for crashing items)
     * @param keys The array of key of the element to be updated
     * @return true if incremented, false if error while incrementing
     */
    public boolean incrementRetryCounter(String[] keys) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // Builds one placeholder per key, for example "(?,?,?)" for three keys, then drops the
        // trailing comma. keys must hold at least one element for this to form a list.
        StringBuilder allkeys = new StringBuilder();
        String[] args = new String[keys.length];

        allkeys.append("(");

        for (int i = 0; i < keys.length; i++) {
            allkeys.append("?,");
            args[i] = String.valueOf(keys[i]);
        }

        allkeys.deleteCharAt(allkeys.length() - 1);
        allkeys.append(")");

        String testQuery = "SELECT COUNT(*) FROM newton_events_queue WHERE " +
                "data_key" +
                " IN " + allkeys + " ;";

        Cursor recset = database.rawQuery(testQuery, args);

        recset.moveToFirst();
        int found = recset.getInt(0);
        recset.close();

        // All or nothing: the update runs only when the count of matching rows equals the number
        // of keys. Keys [a,b] with only a stored give 1 against 2, so no row changes. Duplicate
        // keys also make the counts differ.
        if ( found == keys.length ) {

            String sql =
                "UPDATE newton_events_queue " +
                    "SET retry_counter = retry_counter + 1, " +
                    "date_last_retry = '" + NewtonUtils.getNow() + "'  " +
                "WHERE " +
                    "data_key IN " + allkeys + " ;";

            Log.v(TAG, "incrementRetryCounter: sql=" + sql);

            database.execSQL(sql, args);

            return true;
        }

        Log.v(TAG, "incrementRetryCounter: WARN: no recset found sql=" + testQuery);

        return false;
    }


    /**
     * Add an event to the local storage
     * @param key The newton data row key
     * @param http_data The newton tracking data
     * @return true if the event was inserted successfully, false otherwise.
     */
    public boolean addEvent(String key, JSONObject http_data) {
        // Inserts only when no row has the key yet. An existing key returns false and keeps the
        // stored data. insert() returns -1 on failure.
        Log.v(TAG, String.format(
                java.util.Locale.UK,
                "CHECKPOINT_ADD_EVENT_START: inserting key=%s \r http_data=%s",key, http_data));

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long result = -1;

        Cursor recset = getEventByKey(key, database);
        if (recset == null) {
            result = database.insert("newton_events_queue", null, buildValues(key, http_data));
        } else {
            recset.close();
        }

        if(result != -1) {

            Log.v(TAG, String.format(
                    java.util.Locale.UK,
                    "CHECKPOINT_ADD_EVENT_END: inserted key=%s"
                    ,key));
        }

        return result != -1;
    }

    /**
     * Delete every element of the queue
     */
    public void remove_all() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.execSQL("DELETE FROM newton_events_queue;");
    }

    /**
     * Delete an element by key
     * @param key The element key
     */
    public void deleteByKey(String key) {
        // data_key is not unique in the schema, so this removes every row with the key.
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        String sql_rm_query = "DELETE FROM newton_events_queue WHERE "+
                "data_key = ?;";

        Log.v(TAG, "deleteByKey: sql=" + sql_rm_query);
        database.execSQL(sql_rm_query, new Object[]{String.valueOf(key)});
    }

    /**
     * Delete an array of elements by key
     * @param keys The array element key
     */
    public void deleteByKeys(String[] keys) {
        // There is no existence check: keys with no row are ignored and the rest are deleted. The
        // placeholder list is built as in incrementRetryCounter.
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        StringBuilder allkeys = new StringBuilder();
        String[] args = new String[keys.length];

        allkeys.append("(");

        for (int i = 0; i < keys.length; i++) {
            allkeys.append("?,");
            args[i] = String.valueOf(keys[i]);
        }

        allkeys.deleteCharAt(allkeys.length() - 1);
        allkeys.append(")");


        String sql_rm_query = "DELETE FROM newton_events_queue WHERE "+
                "data_key IN " + allkeys + ";";

        Log.v(TAG, "deleteByKeys: sql=" + sql_rm_query);
        database.execSQL(sql_rm_query, args);
    }

    /**
     * delete an element by id
     * @param id the id of the event to be deleted
     */
    public void deleteById(String id) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        String sql_rm_query  = "DELETE FROM newton_events_queue WHERE "+
                "id = ?;";

        Log.v(TAG, "deleteById: sql=" + sql_rm_query);
        database.execSQL(sql_rm_query, new Object[]{String.valueOf(id)});
    }

    /**
     * Convenience overload used when the id comes from parsing a block entry.
     */
    public void deleteById(long id) {
        deleteById(String.valueOf(id));
    }
}
