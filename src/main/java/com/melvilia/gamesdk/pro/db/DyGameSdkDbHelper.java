/*
 * Opens the SDK's own SQLite database by name through one lazily created shared helper. It creates
 * the user_info table from UserInfoDao's schema and rebuilds it on any version change.
 */
package com.melvilia.gamesdk.pro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DyGameSdkDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dy_game_sdk.db";
    private static final int DB_VERSION = 5;
    public static DyGameSdkDbHelper instance;

    private DyGameSdkDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Ignores the name and version arguments and always opens DB_NAME at DB_VERSION; only the
     * cursor factory is passed through.
     */
    private DyGameSdkDbHelper(Context context,
                              String name,
                              SQLiteDatabase.CursorFactory factory,
                              int version) {
        super(context, DB_NAME, factory, DB_VERSION);
    }


    /**
     * The first caller's context builds the single helper, and contexts passed in later are
     * ignored.
     */
    public static DyGameSdkDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DyGameSdkDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(UserInfoDao.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading drops user_info and recreates it empty, so raising DB_VERSION discards every
        // locally saved account.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + UserInfoDao.TABLE_NAME);
        onCreate(sqLiteDatabase);
    }
}
