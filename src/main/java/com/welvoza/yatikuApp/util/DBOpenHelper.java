/*
 * Opens yatiku.db at version 1 and creates all five tables when the database is first created:
 * filedownlog, downloadlist, progressTable, lessonDownInfo and the push table named by
 * PushDB.TABLE. IF NOT EXISTS makes each statement harmless on a table that already exists.
 * onUpgrade is empty, so an existing database keeps the schema it was created with.
 */
package com.welvoza.yatikuApp.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvoza.yatikuApp.alipush.PushDB;

/**
 * The app's one database, with every table: downloads (filedownlog), lesson progress
 * (downloadlist, progressTable), video keys (lessonDownInfo) and the push list.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String NAME = "yatiku.db";
    private static final int VERSION = 1;

    public DBOpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog (id integer primary key autoincrement, downpath varchar(500), "
                + "pid varchar(100), filesize integer, title varchar(200), savepath varchar(500), filename varchar(200), "
                + "downtype integer, downlength integer, lessonid varchar(100))");
        db.execSQL("CREATE TABLE IF NOT EXISTS downloadlist (lid integer, vid varchar(100), complete integer)");
        db.execSQL("CREATE TABLE IF NOT EXISTS progressTable (lid integer, vid varchar(100), progress integer)");
        // FileName is unique, so a plain insert of a second row with the same FileName fails under
        // SQLite's default conflict handling.
        db.execSQL("CREATE TABLE IF NOT EXISTS lessonDownInfo (Name varchar(200), FileName varchar(200) unique, key varchar(100))");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PushDB.TABLE
                + " (id integer primary key autoincrement, title varchar(200), content text, isexec varchar(10))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
