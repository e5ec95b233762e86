/*
 * Wraps the SQLite database from DbHelper with insert, query, update and delete calls for two
 * tables: PrivateMessage rows keyed by id, and PrivateChat rows that point to a PrivateMessage row
 * through message_id. Callers must call open() before the methods that use the database field
 * directly, since only isTableExists with openDb true and the three check methods
 * (privateMessageExist, privateMessageDeprecated, privateChatExist) open it on demand. Rows go in
 * from model objects through ContentValues and come back through the private cursor mappers at the
 * bottom. Each query method closes its cursor before returning, and deleting a message row also
 * deletes its chat rows.
 */
package com.ixlebex.idolinkz.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixlebex.idolinkz.model.PrivateChatModel;
import com.ixlebex.idolinkz.model.PrivateMessageModel;

import java.util.ArrayList;

public class DataSources {

    /**
     * Handle taken from dbHelper; null until open() runs, and replaced by each later call to
     * open().
     */
    private SQLiteDatabase database;
    private DbHelper dbHelper;

    /**
     * Only builds the helper; the database file is not opened or created until open() is called.
     */
    public DataSources(Context context) {
        dbHelper = new DbHelper(context);
    }

    public void open() {
        // getWritableDatabase creates the tables through DbHelper.onCreate on first use, or drops
        // and recreates them through onUpgrade when the stored version is lower.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // The field keeps the closed handle, so later calls need open() again; the isOpen check
        // lets close() be called twice.
        if(database.isOpen())database.close();
    }

    /**
     * Looks the name up in sqlite_master; with openDb true it first opens the handle when it is
     * null or closed, and closes and reopens it through open() when it is not read-only.
     */
    public boolean isTableExists(String tableName, boolean openDb) {
        if(openDb) {
            if(database == null || !database.isOpen()) {
                open();
            }

            if(!database.isReadOnly()) {
                close();
                open();
            }
        }

        // An index or trigger on the table shares its tbl_name, and DISTINCT collapses those rows
        // to one; any count above zero counts as existing.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public void deleteAllPrivateChat() {
        // isTableExists is called with false here, so the database must already be open; the null
        // where clause deletes every row.
        if(isTableExists(DbHelper.TABLE_PRIVATE_CHAT, false))database.delete(DbHelper.TABLE_PRIVATE_CHAT, null, null);
    }

    public void deleteAllPrivateMessage() {
        if(isTableExists(DbHelper.TABLE_PRIVATE_MESSAGE, false))database.delete(DbHelper.TABLE_PRIVATE_MESSAGE, null, null);
    }

    /**
     * Inserts every column of the model and returns -1 when insert fails, which includes a row
     * with the same id already existing; otherwise it returns the model id parsed as a long rather
     * than SQLite's rowid.
     */
    public long addNewPrivateMsg(PrivateMessageModel newPrivateMsg) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COL_ID, newPrivateMsg.getId());
        values.put(DbHelper.COL_AVATAR_URL, newPrivateMsg.getAvatarUrl());
        values.put(DbHelper.COL_USERNAME, newPrivateMsg.getUsername());
        values.put(DbHelper.COL_USER_ID, newPrivateMsg.getUserId());
        values.put(DbHelper.COL_GUID, newPrivateMsg.getUserGuid());
        values.put(DbHelper.COL_DISPLAY_NAME, newPrivateMsg.getDisplayName());
        values.put(DbHelper.COL_TIME, newPrivateMsg.getTime());
        values.put(DbHelper.COL_MSG, newPrivateMsg.getMessage());
        values.put(DbHelper.COL_LAST_CHAT_ID, newPrivateMsg.getNewMessageId());
        values.put(DbHelper.COL_GENDER, newPrivateMsg.getGender());
        // Stored as 1 or 0; cursorToPrivateMessageModel reads it back as true only for 1.
        values.put(DbHelper.COL_HAS_NEW_MSG, newPrivateMsg.isHasNewMessage()? 1: 0);
        values.put(DbHelper.COL_COUNT, newPrivateMsg.getNewMessageNum());

        long insertId = database.insert(DbHelper.TABLE_PRIVATE_MESSAGE, null, values);
        // For id "42" a successful insert returns 42; an id that is not a decimal long makes
        // Long.parseLong throw after the row is already written.
        if(insertId != -1)insertId = Long.parseLong(newPrivateMsg.getId());
        return insertId;
    }

    /**
     * Same pattern as addNewPrivateMsg for PrivateChat: -1 on failure or duplicate id, otherwise
     * the parsed chat id.
     */
    public long addNewPrivateChat(PrivateChatModel newPrivateChat) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COL_ID, newPrivateChat.getId());
        values.put(DbHelper.COL_MSG_ID, newPrivateChat.getMessageId());
        values.put(DbHelper.COL_USERNAME, newPrivateChat.getUsername());
        values.put(DbHelper.COL_USER_ID, newPrivateChat.getUserID());
        values.put(DbHelper.COL_DISPLAY_NAME, newPrivateChat.getDisplayName());
        values.put(DbHelper.COL_TIME, newPrivateChat.getTime());
        values.put(DbHelper.COL_MSG, newPrivateChat.getMessage());
        values.put(DbHelper.COL_GENDER, newPrivateChat.getGender());
        // The boolean is bound as 1 or 0, which matches the is_read = 0 filters and the == 1 read
        // in cursorToPrivateChatModel.
        values.put(DbHelper.COL_IS_READ, newPrivateChat.isRead());

        long insertId = database.insert(DbHelper.TABLE_PRIVATE_CHAT, null, values);
        if(insertId != -1)insertId = Long.parseLong(newPrivateChat.getId());
        return insertId;
    }

    public ArrayList<PrivateMessageModel> getAllPrivateMessage() {
        ArrayList<PrivateMessageModel> data = new ArrayList<>();
        // Orders by last_msg_id cast to integer, highest first: stored text "10" and "9" come back
        // as 10 then 9, where plain text order would put "9" first.
        Cursor cursor = database.query(DbHelper.TABLE_PRIVATE_MESSAGE, null, null, null, null, null, "CAST("+DbHelper.COL_LAST_CHAT_ID+" AS INTEGER) desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PrivateMessageModel model = cursorToPrivateMessageModel(cursor);
            data.add(model);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    public PrivateMessageModel getPrivateMessage(String id) {
        PrivateMessageModel data = null;
        // Returns null when no row has this id; the primary key means at most one row can match.
        Cursor cursor = database.query(DbHelper.TABLE_PRIVATE_MESSAGE, null, DbHelper.COL_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        cursor.moveToFirst();
        if(cursor.getCount()>0)data = cursorToPrivateMessageModel(cursor);
        cursor.close();
        return data;
    }

    /**
     * Returns null when absent; uses the one-argument mapper, so the model is built with "" as its
     * constructor argument.
     */
    public PrivateChatModel getPrivateChat(String id) {
        PrivateChatModel data = null;
        Cursor cursor = database.query(DbHelper.TABLE_PRIVATE_CHAT, null, DbHelper.COL_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        cursor.moveToFirst();
        if(cursor.getCount()>0)data = cursorToPrivateChatModel(cursor);
        cursor.close();
        return data;
    }

    /**
     * Marks every chat of one message id as read and returns how many rows changed; any exception
     * is printed and 0 is returned.
     */
    public int readAllPrivateChatByMessageId(String messageId) {
        int i = 0;
        try {
            ContentValues values = new ContentValues();
            // Writes message_id back with the same value it is matched on, so only is_read
            // actually changes.
            values.put(DbHelper.COL_MSG_ID, messageId);
            values.put(DbHelper.COL_IS_READ, true);
            i = database.update(DbHelper.TABLE_PRIVATE_CHAT, values, DbHelper.COL_MSG_ID + " = ?", new String[]{messageId});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return i;
    }

    public ArrayList<PrivateChatModel> getAllPrivateChatForMessage(String messageID) {
        ArrayList<PrivateChatModel> data = new ArrayList<>();
        // Chats of one message in ascending numeric id order, e.g. ids "10" and "2" come back as 2
        // then 10.
        Cursor cursor = database.query(DbHelper.TABLE_PRIVATE_CHAT, null, DbHelper.COL_MSG_ID + " = ?", new String[]{messageID}, null, null, "CAST(" + DbHelper.COL_ID + " AS INTEGER) asc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PrivateChatModel model = cursorToPrivateChatModel(cursor, messageID);
            data.add(model);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    public ArrayList<PrivateChatModel> getAllUnreadChat() {
        ArrayList<PrivateChatModel> data = new ArrayList<>();
        // Unread chats across all messages; is_read = 0 also matches rows that took the column
        // default.
        Cursor cursor = database.query(DbHelper.TABLE_PRIVATE_CHAT, null, DbHelper.COL_IS_READ + " = 0", null, null, null, "CAST(" + DbHelper.COL_ID + " AS INTEGER) asc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PrivateChatModel model = cursorToPrivateChatModel(cursor, "");
            data.add(model);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Updates every column except id on the row whose id matches; returns the number of rows
     * changed, 0 when the id is not stored.
     */
    public int updatePrivateMsg(PrivateMessageModel newPrivateMsg) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COL_AVATAR_URL, newPrivateMsg.getAvatarUrl());
        values.put(DbHelper.COL_USERNAME, newPrivateMsg.getUsername());
        values.put(DbHelper.COL_USER_ID, newPrivateMsg.getUserId());
        values.put(DbHelper.COL_GUID, newPrivateMsg.getUserGuid());
        values.put(DbHelper.COL_DISPLAY_NAME, newPrivateMsg.getDisplayName());
        values.put(DbHelper.COL_TIME, newPrivateMsg.getTime());
        values.put(DbHelper.COL_MSG, newPrivateMsg.getMessage());
        values.put(DbHelper.COL_LAST_CHAT_ID, newPrivateMsg.getNewMessageId());
        values.put(DbHelper.COL_GENDER, newPrivateMsg.getGender());
        values.put(DbHelper.COL_HAS_NEW_MSG, newPrivateMsg.isHasNewMessage()? 1: 0);
        values.put(DbHelper.COL_COUNT, newPrivateMsg.getNewMessageNum());

        int numIfAffectedRows = database.update(DbHelper.TABLE_PRIVATE_MESSAGE, values, DbHelper.COL_ID + " = ?", new String[]{newPrivateMsg.getId()});
        return numIfAffectedRows;
    }

    /**
     * Writes all columns, including id with the same value it is matched on; returns 0 when the
     * chat id is not stored.
     */
    public int updatePrivateChat(PrivateChatModel chat) {
        ContentValues values = new ContentValues();
        values.put(DbHelper.COL_ID, chat.getId());
        values.put(DbHelper.COL_MSG_ID, chat.getMessageId());
        values.put(DbHelper.COL_USERNAME, chat.getUsername());
        values.put(DbHelper.COL_USER_ID, chat.getUserID());
        values.put(DbHelper.COL_DISPLAY_NAME, chat.getDisplayName());
        values.put(DbHelper.COL_TIME, chat.getTime());
        values.put(DbHelper.COL_MSG, chat.getMessage());
        values.put(DbHelper.COL_GENDER, chat.getGender());
        values.put(DbHelper.COL_IS_READ, chat.isRead());

        int numIfAffectedRows = database.update(DbHelper.TABLE_PRIVATE_CHAT, values, DbHelper.COL_ID + " = ?", new String[]{chat.getId()});

        return numIfAffectedRows;
    }

    /**
     * Opens the handle on demand, then reports whether a PrivateMessage row has this id; false
     * when the table is missing.
     */
    public boolean privateMessageExist(String messageId) {
        if (database == null || !database.isOpen()) {
            open();
        }

        boolean z;
        if(isTableExists(DbHelper.TABLE_PRIVATE_MESSAGE,false)) {
            Cursor cursor = database.query(DbHelper.TABLE_PRIVATE_MESSAGE, null, DbHelper.COL_ID + " = ?", new String[]{String.valueOf(messageId)}, null, null, null);
            cursor.moveToFirst();
            int numOfRow = cursor.getCount();
            cursor.close();
            z = numOfRow > 0;
        } else {
            z = false;
        }
        return z;
    }

    /**
     * True means the stored row is out of date: returned when the table or row is missing, or when
     * its last_msg_id differs from lastMessageId ignoring case. E.g. stored "15" against "16"
     * gives true, against "15" gives false.
     */
    public boolean privateMessageDeprecated(String messageId, String lastMessageId) {
        boolean z = true;
        if (database == null || !database.isOpen()) {
            open();
        }

        if(isTableExists(DbHelper.TABLE_PRIVATE_MESSAGE,false)) {
            Cursor cursor = database.query(DbHelper.TABLE_PRIVATE_MESSAGE, new String[]{DbHelper.COL_LAST_CHAT_ID}, DbHelper.COL_ID + " = ?", new String[]{String.valueOf(messageId)}, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                String lastChatId = cursor.getString(cursor.getColumnIndex(DbHelper.COL_LAST_CHAT_ID));
                z = !lastChatId.equalsIgnoreCase(lastMessageId);
            }
            cursor.close();
        }
        return z;
    }

    /**
     * Same check as privateMessageExist, run against PrivateChat ids.
     */
    public boolean privateChatExist(String chatID) {
        if (database == null || !database.isOpen()) {
            open();
        }

        boolean z;
        if(isTableExists(DbHelper.TABLE_PRIVATE_CHAT,false)) {
            Cursor cursor = database.query(DbHelper.TABLE_PRIVATE_CHAT, null, DbHelper.COL_ID + " = ?", new String[]{String.valueOf(chatID)}, null, null, null);
            cursor.moveToFirst();
            int numOfRow = cursor.getCount();
            cursor.close();
            z = numOfRow > 0;
        } else {
            z = false;
        }
        return z;
    }

    /**
     * Builds one partial PrivateMessageModel for each message that has at least one unread chat;
     * the inner JOIN leaves out unread chats whose message_id has no PrivateMessage row.
     */
    public ArrayList<PrivateMessageModel> getAllUnreadMessage() {
        ArrayList<PrivateMessageModel> unreadMessages = new ArrayList<>();
        // The six selected columns are read by position in
        // createPrivateMessageFromUnreadMessageCursor, so their order must stay in step with
        // indexes 0 to 5; GROUP BY collapses several unread chats of one message into one row.
        Cursor cursor = database.rawQuery("SELECT \n" +
                "    message." + DbHelper.COL_ID + ", \n" +
                "    message." + DbHelper.COL_DISPLAY_NAME + ", \n" +
                "    message." + DbHelper.COL_USERNAME + ", \n" +
                "    message." + DbHelper.COL_USER_ID + ", \n" +
                "    message." + DbHelper.COL_GUID + ", \n" +
                "    message." + DbHelper.COL_AVATAR_URL + " \n" +
                "FROM " + DbHelper.TABLE_PRIVATE_CHAT + " chat \n" +
                "    JOIN " + DbHelper.TABLE_PRIVATE_MESSAGE + " message \n" +
                "        on chat." + DbHelper.COL_MSG_ID + " = message." + DbHelper.COL_ID + " \n" +
                "WHERE chat." + DbHelper.COL_IS_READ + " = 0\n" +
                "GROUP BY chat." + DbHelper.COL_MSG_ID + "\n", null);

        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {
            PrivateMessageModel message = createPrivateMessageFromUnreadMessageCursor(cursor);
            unreadMessages.add(message);
            cursor.moveToNext();
        }

        cursor.close();

        return unreadMessages;
    }

    /**
     * Like getAllPrivateChatForMessage, but limited to rows with is_read = 0.
     */
    public ArrayList<PrivateChatModel> getAllUnreadChatByMessageId(String messageID) {
        ArrayList<PrivateChatModel> data = new ArrayList<>();
        Cursor cursor = database.query(DbHelper.TABLE_PRIVATE_CHAT, null, DbHelper.COL_MSG_ID + " = ? AND " + DbHelper.COL_IS_READ + " = 0", new String[]{messageID}, null, null, "CAST("+DbHelper.COL_ID+" AS INTEGER) asc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PrivateChatModel model = cursorToPrivateChatModel(cursor, messageID);
            data.add(model);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }

    /**
     * Removes the message row, then every chat whose message_id equals it; the chat delete runs
     * even when no message row matched.
     */
    public void deletePrivateMessage(String id) {
        if(isTableExists(DbHelper.TABLE_PRIVATE_MESSAGE,false)) {
            database.delete(DbHelper.TABLE_PRIVATE_MESSAGE, DbHelper.COL_ID + " = ?", new String[]{String.valueOf(id)});
            deletePrivateChatByMessageId(id);
        }
    }

    /**
     * Deletes by chat id alone, whatever message the chat belongs to.
     */
    public void deletePrivateChat(String id) {
        if(isTableExists(DbHelper.TABLE_PRIVATE_CHAT,false)) {
            database.delete(DbHelper.TABLE_PRIVATE_CHAT, DbHelper.COL_ID + " = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Deletes only when both the chat id and its message id match, so a chat with the same id
     * under another message is kept.
     */
    public void deletePrivateChat(String id, String messageId) {
        if(isTableExists(DbHelper.TABLE_PRIVATE_CHAT,false)) {
            database.delete(DbHelper.TABLE_PRIVATE_CHAT, DbHelper.COL_ID + " = ? AND " + DbHelper.COL_MSG_ID + " = ?", new String[]{String.valueOf(id), String.valueOf(messageId)});
        }
    }

    public void deletePrivateChatByMessageId(String messageId) {
        if(isTableExists(DbHelper.TABLE_PRIVATE_CHAT,false)) {
            database.delete(DbHelper.TABLE_PRIVATE_CHAT, DbHelper.COL_MSG_ID + " = ?", new String[]{String.valueOf(messageId)});
        }
    }

    /**
     * Reads columns by name, so the cursor must include every PrivateMessage column these lookups
     * name.
     */
    private PrivateMessageModel cursorToPrivateMessageModel(Cursor cursor) {
        PrivateMessageModel privateMsg = new PrivateMessageModel();
        privateMsg.setId(cursor.getString(cursor.getColumnIndex(DbHelper.COL_ID)));
        privateMsg.setAvatarUrl(cursor.getString(cursor.getColumnIndex(DbHelper.COL_AVATAR_URL)));
        privateMsg.setUsername(cursor.getString(cursor.getColumnIndex(DbHelper.COL_USERNAME)));
        privateMsg.setUserId(cursor.getString(cursor.getColumnIndex(DbHelper.COL_USER_ID)));
        privateMsg.setUserGuid(cursor.getString(cursor.getColumnIndex(DbHelper.COL_GUID)));
        privateMsg.setDisplayName(cursor.getString(cursor.getColumnIndex(DbHelper.COL_DISPLAY_NAME)));
        privateMsg.setTime(cursor.getString(cursor.getColumnIndex(DbHelper.COL_TIME)));
        privateMsg.setNewMessageId(cursor.getString(cursor.getColumnIndex(DbHelper.COL_LAST_CHAT_ID)));
        privateMsg.setMessage(cursor.getString(cursor.getColumnIndex(DbHelper.COL_MSG)));
        privateMsg.setGender(cursor.getInt(cursor.getColumnIndex(DbHelper.COL_GENDER)));
        privateMsg.setHasNewMessage(cursor.getInt(cursor.getColumnIndex(DbHelper.COL_HAS_NEW_MSG)) == 1);
        privateMsg.setNewMessageNum(cursor.getInt(cursor.getColumnIndex(DbHelper.COL_COUNT)));
        return privateMsg;
    }

    private PrivateChatModel cursorToPrivateChatModel(Cursor cursor) {
        return cursorToPrivateChatModel(cursor, "");
    }

    /**
     * messageId only goes to the PrivateChatModel constructor; the message id field is then set
     * from the row's message_id column.
     */
    private PrivateChatModel cursorToPrivateChatModel(Cursor cursor, String messageId) {
        PrivateChatModel privateChat = new PrivateChatModel(messageId);
        privateChat.setId(cursor.getString(cursor.getColumnIndex(DbHelper.COL_ID)));
        privateChat.setMessageId(cursor.getString(cursor.getColumnIndex(DbHelper.COL_MSG_ID)));
        privateChat.setUsername(cursor.getString(cursor.getColumnIndex(DbHelper.COL_USERNAME)));
        privateChat.setUserID(cursor.getString(cursor.getColumnIndex(DbHelper.COL_USER_ID)));
        privateChat.setDisplayName(cursor.getString(cursor.getColumnIndex(DbHelper.COL_DISPLAY_NAME)));
        privateChat.setTime(cursor.getString(cursor.getColumnIndex(DbHelper.COL_TIME)));
        privateChat.setMessage(cursor.getString(cursor.getColumnIndex(DbHelper.COL_MSG)));
        privateChat.setGender(cursor.getInt(cursor.getColumnIndex(DbHelper.COL_GENDER)));
        // Any stored value other than 1 reads as unread.
        privateChat.setIsRead(cursor.getInt(cursor.getColumnIndex(DbHelper.COL_IS_READ)) == 1);
        return privateChat;
    }

    /**
     * Fills only id, display name, username, user id, guid and avatar URL; time, message, counts
     * and flags stay at the model's defaults.
     */
    private PrivateMessageModel createPrivateMessageFromUnreadMessageCursor(Cursor cursor) {
        PrivateMessageModel privateMsg = new PrivateMessageModel();

        privateMsg.setId(cursor.getString(0));
        privateMsg.setDisplayName(cursor.getString(1));
        privateMsg.setUsername(cursor.getString(2));
        privateMsg.setUserId(cursor.getString(3));
        privateMsg.setUserGuid(cursor.getString(4));
        privateMsg.setAvatarUrl(cursor.getString(5));

        return privateMsg;
    }
}
