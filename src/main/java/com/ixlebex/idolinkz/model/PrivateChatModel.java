/*
 * One stored private chat line, plus static helpers that read chat lines from the local
 * DataSources store. Every helper opens its own DataSources, makes one call and closes it, so no
 * connection is held between calls. Inserting a chat also keeps the matching PrivateMessageModel
 * conversation row current: it sets the preview to the newest chat and raises the unread count for
 * incoming unread lines. The two are linked by messageId, which is used as the conversation's id.
 */
package com.ixlebex.idolinkz.model;

import android.content.Context;

import com.ixlebex.idolinkz.config.DataSources;

import java.util.ArrayList;

public class PrivateChatModel {
    /**
     * Text fields start empty rather than null; id must hold a decimal number before insertToDB
     * compares it with a stored newMessageId.
     */
    private String id = "";
    private String messageId;
    private String username = "";
    private String userID = "";
    private String displayName = "";
    private String time = "";
    private String message = "";
    /**
     * Defaults to false, so an inserted chat counts as unread unless setIsRead(true) was called
     * first.
     */
    private int gender;
    private boolean isRead;

    public PrivateChatModel(String messageId) {
        this.messageId = messageId;
    }

    public static ArrayList<PrivateChatModel> loadPrivateMessageFromDB(Context context, String messageId) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        ArrayList<PrivateChatModel> chats = dataSources.getAllPrivateChatForMessage(messageId);
        dataSources.close();
        return chats;
    }

    public static ArrayList<PrivateChatModel> getAllUnreadChat(Context context) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        ArrayList<PrivateChatModel> chats = dataSources.getAllUnreadChat();
        dataSources.close();
        return chats;
    }

    public static ArrayList<PrivateChatModel> getAllUnreadChatByMessageId(Context context, String messageId) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        ArrayList<PrivateChatModel> chats = dataSources.getAllUnreadChatByMessageId(messageId);
        dataSources.close();
        return chats;
    }

    /**
     * Uses only the messageId argument, not this object's own messageId.
     */
    public void readAllPrivateChatByMessageId(Context context, String messageId) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        dataSources.readAllPrivateChatByMessageId(messageId);
        dataSources.close();
    }

    /**
     * Stores the chat and brings its conversation row up to date; the chat-mate details fill a
     * conversation row that does not exist yet (they are empty for the user's own chats).
     * Returns false when the chat was already stored.
     */
    public boolean insertToDB(Context context, String chatMateId, String chatMateGuid, String chatMateNickname, String chatMateAvatar) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        // A result of -1 counts as not inserted, and the conversation row is then left alone, so a
        // repeated chat cannot raise the unread count twice.
        boolean inserted = dataSources.addNewPrivateChat(this) != -1;
        if (inserted) {
            PrivateMessageModel privateMessage = dataSources.getPrivateMessage(messageId);
            if (privateMessage == null) {
                // With an empty chatMateId, no conversation row is created here.
                if (chatMateId.length() > 0) {
                    privateMessage = new PrivateMessageModel(messageId);
                    privateMessage.setUserId(chatMateId);
                    privateMessage.setUserGuid(chatMateGuid);
                    privateMessage.setDisplayName(chatMateNickname);
                    privateMessage.setAvatarUrl(chatMateAvatar);
                    setAsLastChatOf(privateMessage, chatMateId);
                    dataSources.addNewPrivateMsg(privateMessage);
                }
            } else if (privateMessage.getNewMessageId().length() == 0 || Long.parseLong(id) > Long.parseLong(privateMessage.getNewMessageId())) {
                setAsLastChatOf(privateMessage, chatMateId);
                dataSources.updatePrivateMsg(privateMessage);
            }
        }
        dataSources.close();
        return inserted;
    }

    /**
     * Copies this chat's id, text and time into the conversation preview. The unread count grows
     * only for an unread chat with a non-empty chatMateId, for example from 2 to 3.
     */
    private void setAsLastChatOf(PrivateMessageModel privateMessage, String chatMateId) {
        privateMessage.setNewMessageId(id);
        privateMessage.setMessage(message);
        privateMessage.setTime(time);
        if (!isRead && chatMateId.length() > 0) {
            privateMessage.setHasNewMessage(true);
            privateMessage.setNewMessageNum(privateMessage.getNewMessageNum() + 1);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }
}
