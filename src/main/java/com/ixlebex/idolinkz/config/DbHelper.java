/*
 * Defines the schema of the chat database file and the table and column names that DataSources
 * builds its SQL from. SQLiteOpenHelper calls onCreate to build both tables when the file is first
 * opened, and onUpgrade when DATABASE_VERSION is higher than the stored version. The upgrade drops
 * both tables and recreates them, so all stored chat data is lost on every version raise.
 */
package com.ixlebex.idolinkz.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

    // Database creation sql statement
    private static final String DATABASE_PRIVATE_MESSAGE_CREATE = "create table PrivateMessage(id text primary key, avatar_image_url text , username text , user_id text , display_name text , user_guid text , time text , last_msg_id text , message text , gender integer , has_new_message integer , new_message_num integer );";
    /**
     * is_read defaults to 0, so a chat inserted without it counts as unread in the is_read = 0
     * queries.
     */
    private static final String DATABASE_PRIVATE_CHAT_CREATE = "create table PrivateChat(id text primary key, message_id text , username text , user_id text , display_name text , time text , message text , gender integer , is_read integer default 0);";


    /**
     * Raising this value makes the next open run onUpgrade, which empties both tables; a lower
     * value than the stored one makes SQLiteOpenHelper fail when opening.
     */
    private static final int DATABASE_VERSION = 151021;
    private static final String DATABASE_NAME = "idolinkzchat.db";

    public static final String TABLE_PRIVATE_MESSAGE = "PrivateMessage";
    public static final String TABLE_PRIVATE_CHAT = "PrivateChat";



    /**
     * Each name here must match the column text in the create statements above; a mismatch only
     * shows up when a query runs.
     */
    public static final String COL_ID = "id";
    public static final String COL_GUID = "user_guid";
    public static final String COL_USERNAME = "username";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_DISPLAY_NAME = "display_name";
    public static final String COL_AVATAR_URL = "avatar_image_url";
    public static final String COL_TIME = "time";
    public static final String COL_MSG = "message";
    public static final String COL_GENDER = "gender";
    public static final String COL_LAST_CHAT_ID = "last_msg_id";
    public static final String COL_MSG_ID = "message_id";
    public static final String COL_HAS_NEW_MSG = "has_new_message";
    public static final String COL_COUNT = "new_message_num";
    public static final String COL_IS_READ = "is_read";



    private Context mContext;

    public DbHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_PRIVATE_MESSAGE_CREATE);
        database.execSQL(DATABASE_PRIVATE_CHAT_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DbHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which destroying all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVATE_CHAT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVATE_MESSAGE);
        // Rebuilds both tables empty with the current schema after the drops.
        onCreate(db);
    }
}
