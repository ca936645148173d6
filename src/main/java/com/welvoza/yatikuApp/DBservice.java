/*
 * Gives access to a SQLite database reached through DBOpenHelper. It offers fixed queries on
 * downloadlist and progressTable, plus generic helpers that run caller-supplied SQL with
 * JSON-array arguments or insert JSON objects as rows. Each method gets the database from the
 * helper on every call and shares no other state. JSON values always reach SQLite as strings, and
 * JSON failures come back as return codes (0, -1, or an array holding -1) rather than being
 * thrown.
 */
package com.welvoza.yatikuApp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvoza.yatikuApp.util.DBOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBservice{
    private DBOpenHelper dbOpenHelper;

    public DBservice(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    /**
     * Maps each vid of list lid to its complete flag; if several rows share a vid, the last one
     * read wins.
     */
    public HashMap<String,Integer> GetVidList(int lid)
    {
        HashMap<String,Integer> keyMap = new HashMap<String,Integer>();
        String sql = "select vid,complete from downloadlist where lid=?";
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{lid+""});
        while (cursor.moveToNext()) {
            keyMap.put(cursor.getString(cursor.getColumnIndex("vid")),cursor.getInt(cursor.getColumnIndex("complete")));
        }
        cursor.close();
        return keyMap;
    }

    /**
     * Resets progress for list lid: every row with that lid is removed, then one row for vid with
     * progress 0 is inserted, leaving the list with only this vid.
     */
    public void DeleteProgress(String vid,int lid)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        String sql="delete from progressTable where lid=?";

        db.execSQL(sql,new String[]{lid+""});

        sql = "insert into progressTable(lid,vid,progress) values(?,?,0)";

        db.execSQL(sql,new Object[]{lid,vid});
    }

    /**
     * The progress stored for this vid in progressTable, 0 when there is none.
     */
    public int GetVoideChedule(int vid)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        try (Cursor cursor = db.rawQuery("select progress from progressTable where vid=?", new String[]{vid+""})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Writes the same progress to every row of list lid, which right after DeleteProgress is just
     * the single vid row.
     */
    public void UpdateProgress(int progress,int lid)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        String sql = "update progressTable set progress=? where lid=?";
        db.execSQL(sql,new Object[]{progress,lid});
    }

    /**
     * Returns a flat list alternating vid and progress, both as strings, so entries 2k and 2k+1
     * come from one row; two rows give [v1, p1, v2, p2].
     */
    public List<String> GetProgress(int lid)
    {
        List<String> result = new ArrayList<String>();
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        String sql = "select vid,progress from progressTable where lid=?";
        Cursor cursor = db.rawQuery(sql, new String[]{lid+""});
        while (cursor.moveToNext()) {
            result.add(cursor.getString(cursor.getColumnIndex("vid")));
            result.add(cursor.getString(cursor.getColumnIndex("progress")));
        }
        cursor.close();
        return result;
    }

    /**
     * Binds the array's entries as the positional ? arguments and returns one JSONObject per row,
     * keyed by column name, with every value read as a string.
     */
    public JSONArray GetJsonArray(String sql,JSONArray json)
    {
        JSONArray jsonArray = new JSONArray();
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        try {
            String [] parameter = new String[json.length()];
            for (int i=0;i<json.length();i++)
            {
                parameter[i]=json.getString(i);
            }
            try (Cursor cursor = db.rawQuery(sql, parameter)) {
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject();
                    for(String col:cursor.getColumnNames())
                    {
                        jsonObject.put(col,cursor.getString(cursor.getColumnIndex(col)));
                    }
                    jsonArray.put(jsonObject);
                }
            }
        }catch (JSONException e)
        {
            // Arguments are read before the query runs, so a JSONException there leaves -1 as the
            // array's only entry.
            jsonArray.put(-1);
        }
        return jsonArray;
    }

    /**
     * Returns 1 when the statement runs and 0 on any exception, SQLite errors included, which is
     * swallowed.
     */
    public int ExecSQL(String sql,JSONArray json)
    {
        int result = 0;
        try{
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            Object [] parameter = new Object[json.length()];
            for (int i=0;i<json.length();i++)
                parameter[i]=json.getString(i);
            db.execSQL(sql, parameter);
            result=1;
        }catch (Exception e)
        {
        }
        return result;
    }

    /**
     * Inserts one row whose columns are the object's keys, each with its string value, and returns
     * the new row id cast to int, -1 if SQLite's insert fails, or 0 on a JSONException.
     */
    public int ExecInsert(String tableName,JSONObject jsonObject){

        int result =0;
        try{

            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            Iterator<String> it = jsonObject.keys();

            while (it.hasNext()){
                String key = it.next();
                String value = jsonObject.getString(key);
                cv.put(key, value);
            }
            result = (int) db.insert(tableName, null, cv);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Either every row is inserted or none is. A JSONException skips setTransactionSuccessful, so
     * endTransaction rolls back all inserts made before it, and the result is -1 instead of 0.
     */
    public int ExecInsertTransaction(String tableName,JSONArray jsonArray){
        int result =0;
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        db.beginTransaction();  //手动设置开始事务
        try{
            for (int i=0;i<jsonArray.length();i++) {
                ContentValues cv = new ContentValues();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> it = jsonObject.keys();

                while (it.hasNext()) {
                    String key = it.next();
                    String value = jsonObject.getString(key);
                    cv.put(key, value);
                }
                // insert reports a failed row by returning -1 rather than throwing, so that row
                // alone is left out while the loop goes on.
                db.insert(tableName, null, cv);
            }
            db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交

        }catch (JSONException e){
            e.printStackTrace();
            result = -1;
        }finally {
            db.endTransaction();        //处理完成
        }
        return result;
    }

}
