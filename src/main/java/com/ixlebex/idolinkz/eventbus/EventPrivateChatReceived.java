/*
 * Event parsed from a received private-chat JSON payload: sender fields come from the top level
 * and message fields from a nested entry object.
 */
package com.ixlebex.idolinkz.eventbus;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPrivateChatReceived extends JSONEvent {
    private String messageId;
    private String chatId;
    private String username;
    private String nickname;
    private String senderId;
    private String senderGuid;
    private String message;
    private String chatDate;

    /**
     * Any missing key makes getString or getJSONObject throw, so the constructor either fills
     * every field or fails.
     */
    public EventPrivateChatReceived(JSONObject data) throws JSONException {
        super();

        // The message id comes from the top-level privateChatId, while chatId below is the nested
        // entry's own id.
        messageId = data.getString("privateChatId");
        username = data.getString("username");
        nickname = data.getString("nickName");
        senderId = data.getString("sender_id");
        senderGuid = data.getString("sender_guid");

        JSONObject privateChatEntry = data.getJSONObject("privateMessageEntry");
        chatId = privateChatEntry.getString("id");
        message = privateChatEntry.getString("content");
        chatDate = privateChatEntry.getString("created_at");
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderGuid() {
        return senderGuid;
    }

    public String getMessage() {
        return message;
    }

    public String getChatDate() {
        return chatDate;
    }

    /**
     * Returns the raw created_at string unchanged, the same value as getChatDate.
     */
    public String getTime() {
        return chatDate;
    }
}
