/*
 * Stores and looks up the key of each downloaded video in the lessonDownInfo table, keyed by file
 * name, through the SQLite database opened by DBOpenHelper.
 */
package com.welvoza.yatikuApp.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welvoza.yatikuApp.util.DBOpenHelper;

/**
 * 功能描述： lessonDownInfo表存放的是视频key
 */
public class LessonDownInfoDao {
    private DBOpenHelper dbOpenHelper;

    public LessonDownInfoDao(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
    }

    /** 获取视频key */
    public String getVideoKey(String fileName){
        // Returned unchanged when no row matches or the query throws, so callers get an empty
        // string rather than null.
        String key = "";
        try {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            String sql = "SELECT key FROM lessonDownInfo WHERE FileName = ?";
            Cursor cursor = db.rawQuery(sql, new String[]{fileName});
            // If several rows share the file name, the last one read wins.
            while (cursor.moveToNext()){
                key = cursor.getString(0);
            }
            //关闭
            cursor.close();
        } catch (Exception e) {
        }
        return key;
    }
    /** 删除视频key */
    public void delete(String fileName){
        // Unlike deleteVideoKey, an SQLException here is not caught and reaches the caller.
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        String sql = "delete from lessonDownInfo WHERE FileName = ?";
        Object bindArgs[] = new Object[]{fileName};
        db.execSQL(sql, bindArgs);
    }


    // 设置视频密钥
    public void setVideoKey(String Name, String FileName, String key) {
        try {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            // REPLACE deletes any row clashing on a unique or primary key of the table before
            // inserting, so with such a key on the file name, saving again overwrites the old key.
            db.execSQL("replace into lessonDownInfo(Name,FileName,key)values(?,?,?)",
                    new Object[] { Name, FileName, key });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 删除视频密钥
    public void deleteVideoKey(String FileName) {
        try {
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            db.execSQL("delete from lessonDownInfo where FileName = ?",new Object[] { FileName });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
