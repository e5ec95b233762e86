/*
 * One conversation summary row: the chat partner's identity, the latest message preview, and an
 * unread flag with a counter. Static helpers load or delete rows, and instance methods insert,
 * update or mark the row read. Each method opens a fresh DataSources and closes it after its work.
 * PrivateChatModel.insertToDB fills newMessageId, message, time and the unread fields when a chat
 * is stored.
 */
package com.ixlebex.idolinkz.model;

import android.content.Context;

import com.ixlebex.idolinkz.config.DataSources;

import java.util.ArrayList;

public class PrivateMessageModel {
    /**
     * Conversation key; PrivateChatModel.messageId holds the same value. The no-arg constructor
     * leaves it empty.
     */
    private String id = "";
    private String avatarUrl = "";
    private String username = "";
    private String userId = "";
    private String userGuid = "";
    private String displayName = "";
    private String time = "";
    private String message = "";
    /**
     * Id of the newest chat shown in the preview, compared numerically with incoming chat ids;
     * empty means no chat has been recorded yet.
     */
    private String newMessageId = "";
    private int gender;
    /**
     * hasNewMessage and newMessageNum move together: both are set on an incoming unread chat and
     * both are cleared by markAsRead.
     */
    private boolean hasNewMessage;
    private int newMessageNum;

    public PrivateMessageModel() {
    }

    public PrivateMessageModel(String id) {
        this.id = id;
    }

    public static ArrayList<PrivateMessageModel> loadAllPrivateMessage(Context context) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        ArrayList<PrivateMessageModel> messages = dataSources.getAllPrivateMessage();
        dataSources.close();
        return messages;
    }

    public static ArrayList<PrivateMessageModel> getAllUnreadMessage(Context context) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        ArrayList<PrivateMessageModel> messages = dataSources.getAllUnreadMessage();
        dataSources.close();
        return messages;
    }

    /**
     * Removes the row for the given id using the same open, call, close pattern.
     */
    public static void deleteMessageById(Context context, String id) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        dataSources.deletePrivateMessage(id);
        dataSources.close();
    }

    public static void deleteAllPrivateMessage(Context context) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        dataSources.deleteAllPrivateMessage();
        dataSources.close();
    }

    /**
     * Returns true unless addNewPrivateMsg reports -1.
     */
    public boolean insertToDB(Context context) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        long insertId = dataSources.addNewPrivateMsg(this);
        dataSources.close();
        return insertId != -1;
    }

    /**
     * Hands this whole object to updatePrivateMsg, so every field should hold its intended value
     * before the call.
     */
    public void updateData(Context context) {
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        dataSources.updatePrivateMsg(this);
        dataSources.close();
    }

    /**
     * The counters are cleared in memory before updatePrivateMsg, so the row is written with no
     * unread state. The conversation's chat lines are marked read in the same open session. For
     * example, newMessageNum 4 becomes 0 before the row is written.
     */
    public void markAsRead(Context context) {
        hasNewMessage = false;
        newMessageNum = 0;
        DataSources dataSources = new DataSources(context);
        dataSources.open();
        dataSources.readAllPrivateChatByMessageId(id);
        dataSources.updatePrivateMsg(this);
        dataSources.close();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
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

    public String getNewMessageId() {
        return newMessageId;
    }

    public void setNewMessageId(String newMessageId) {
        this.newMessageId = newMessageId;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public boolean isHasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    public int getNewMessageNum() {
        return newMessageNum;
    }

    /**
     * No check is made, so a caller can set any count, including a negative one.
     */
    public void setNewMessageNum(int newMessageNum) {
        this.newMessageNum = newMessageNum;
    }
}
