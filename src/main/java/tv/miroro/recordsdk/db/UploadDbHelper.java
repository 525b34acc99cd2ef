/*
 * Creates and migrates the SQLite table that records video uploads: file path, size, status,
 * progress, duration, title, category, description, key and name. The database file is schema
 * version 3. Upgrades from versions 1 and 2 add columns step by step and keep existing rows. Any
 * other upgrade, and every downgrade, drops the table and recreates it empty.
 */
package tv.miroro.recordsdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 新建、更改和修改数据库
 */
public class UploadDbHelper extends SQLiteOpenHelper {
    private final String createTableSql;

    public UploadDbHelper(Context context) {
        // Version 3 has to agree with the steps in onUpgrade: each step moves up one version, and
        // the chain stops once oldVersion reaches this number.
        super(context, "upload_databases.db", null, 3);

        createTableSql = "CREATE TABLE IF NOT EXISTS Upload_Table (_id INTEGER PRIMARY KEY AUTOINCREMENT, VideoFilePath TEXT, VideoSize INTEGER, UploadStatus INTEGER, UploadProcess INTEGER, VideoDuration INTEGER, VideoTitle TEXT, VideoCategory TEXT, VideoDesc TEXT, VideoKey TEXT, VideoName TEXT);";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Upload_Table (_id INTEGER PRIMARY KEY AUTOINCREMENT, VideoFilePath TEXT, VideoSize INTEGER, UploadStatus INTEGER, UploadProcess INTEGER, VideoDuration INTEGER, VideoTitle TEXT, VideoCategory TEXT, VideoDesc TEXT, VideoKey TEXT, VideoName TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == newVersion) {
            return;
        }
        // Steps chain through recursion. From 1 to 3, VideoDesc is added, then the call with 2
        // adds VideoKey, then the call with 3 returns at the equality check.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE Upload_Table ADD VideoDesc TEXT");
            onUpgrade(db, 2, newVersion);
        } else if (oldVersion == 2) {
            db.execSQL("ALTER TABLE Upload_Table ADD VideoKey TEXT");
            onUpgrade(db, 3, newVersion);
        } else if (oldVersion != newVersion) {
            db.execSQL("DROP TABLE IF EXISTS Upload_Table");
            onCreate(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrading always discards all upload rows and recreates the current schema.
        db.execSQL("DROP TABLE IF EXISTS Upload_Table");
        onCreate(db);
    }
}
