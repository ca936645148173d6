/*
 * Keeps received pushes in the push table of the DBOpenHelper database. insert adds a row with
 * isexec "0" and reads it back by its new id. getNotDonePush selects rows by isexec, and
 * updateById changes the columns of one row. Reads go through rows, which turns each cursor row
 * into a JSON object mapping column name to string value, ordered by id.
 */
package com.welvoza.yatikuApp.alipush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvoza.yatikuApp.util.DBOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local push list: one row per push received (id, title, content, isexec).
 */
public class PushDB {
    /**
     * DBOpenHelper also uses this name to create the table.
     */
    public static final String TABLE = "pushTable";

    private final DBOpenHelper openHelper;

    public PushDB(Context context) {
        openHelper = new DBOpenHelper(context);
    }

    /** Stores a push as not yet done (isexec 0) and returns its row as JSON. */
    public JSONObject insert(String title, String content) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("content", content);
        cv.put("isexec", "0");
        // SQLite's insert returns -1 on failure; getPush then finds no row, and insert returns
        // null.
        long id = openHelper.getWritableDatabase().insert(TABLE, null, cv);
        return getPush(id);
    }

    /** The pushes whose isexec equals isDone, each an object of its columns. */
    public JSONArray getNotDonePush(String isDone) throws JSONException {
        // The isexec value to match is passed in; "0" matches the rows that insert stores.
        return rows("isexec = ?", isDone);
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has that id.
     */
    public int updateById(ContentValues cv, String id) {
        return openHelper.getWritableDatabase().update(TABLE, cv, "id = ?", new String[]{id});
    }

    private JSONObject getPush(long id) throws JSONException {
        return rows("id = ?", String.valueOf(id)).optJSONObject(0);
    }

    private JSONArray rows(String where, String arg) throws JSONException {
        JSONArray array = new JSONArray();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // Each value, the integer id included, is read with getString, so the JSON holds the id as
        // text, for example "3". The cursor is closed by the try block.
        try (Cursor cursor = db.query(TABLE, null, where, new String[]{arg}, null, null, "id")) {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                array.put(row);
            }
        }
        return array;
    }
}
