/*
 * Holds the fields of one private chat message and turns them into JSON payloads, one for each
 * side of the conversation. Callers fill the fields through the setters, then call
 * createJSONForUser and createJSONForChatMate. Both methods build the same structure from the same
 * fields: top-level routing keys plus a nested "privateMessageEntry" object. They differ only in
 * which GUID goes under "roomId". The class extends JSONEvent.
 */
package com.ixlebex.idolinkz.eventbus;

import org.json.JSONObject;

public class EventSendPrivateChat extends JSONEvent {
    private String id;
    private String privateChatId;
    private String userGuid;
    private String chatMateGuid;
    private String username;
    private String nickname;
    /**
     * sender_id and created_at are written out under JSON keys of the same spelling, while their
     * accessors use camelCase names.
     */
    private String sender_id;
    private String content;
    private String created_at;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrivateChatId() {
        return privateChatId;
    }

    public void setPrivateChatId(String privateChatId) {
        this.privateChatId = privateChatId;
    }

    public String getChatMateGuid() {
        return chatMateGuid;
    }

    public void setChatMateGuid(String chatMateGuid) {
        this.chatMateGuid = chatMateGuid;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public void setCreatedAt(String createdAt) {
        this.created_at = createdAt;
    }

    public String getSenderId() {
        return sender_id;
    }

    public void setSenderId(String senderId) {
        this.sender_id = senderId;
    }


    /**
     * Builds the payload addressed to the sender's own room, with roomId set to userGuid. With the
     * org.json put, a field still null when this runs leaves its key out rather than writing a
     * JSON null.
     */
    public JSONObject createJSONForUser(){
        JSONObject chatJSON = new JSONObject();

        // prepare roomId entry
        try {
            // setup for room
            chatJSON.put("roomId", userGuid);
            chatJSON.put("username", username);
            chatJSON.put("privateChatId", privateChatId);
            chatJSON.put("nickName", nickname);
            chatJSON.put("sender_id", sender_id);
            // sender_guid is always userGuid in both payloads, so the receiver can identify the
            // sender whichever room the payload targets.
            chatJSON.put("sender_guid", userGuid);

            // initialize message entry object for server
            JSONObject privateChatEntry = new JSONObject();
            privateChatEntry.put("username", username);
            privateChatEntry.put("id", id);
            privateChatEntry.put("content", content);
            privateChatEntry.put("created_at", created_at);

            // The nested entry repeats username and adds the message id, content and created_at,
            // so the message record stays separate from the routing keys.
            chatJSON.put("privateMessageEntry", privateChatEntry);

        }catch (Exception e){
            // On an exception the method still returns the object, holding only the keys put
            // before the failure.
            e.printStackTrace();
        }

        return chatJSON;
    }

    /**
     * Builds the same payload as createJSONForUser, but roomId is chatMateGuid so it is delivered
     * to the other participant's room.
     */
    public JSONObject createJSONForChatMate(){
        JSONObject chatJSON = new JSONObject();

        // prepare roomId entry
        try {
            // setup for room
            chatJSON.put("roomId", chatMateGuid);
            chatJSON.put("username", username);
            chatJSON.put("privateChatId", privateChatId);
            chatJSON.put("nickName", nickname);
            chatJSON.put("sender_id", sender_id);
            // This stays userGuid, not chatMateGuid, because the sender is the same in both
            // payloads.
            chatJSON.put("sender_guid", userGuid);

            // initialize message entry object for server
            JSONObject privateChatEntry = new JSONObject();
            privateChatEntry.put("username", username);
            privateChatEntry.put("id", id);
            privateChatEntry.put("content", content);
            privateChatEntry.put("created_at", created_at);

            chatJSON.put("privateMessageEntry", privateChatEntry);

        }catch (Exception e){
            e.printStackTrace();
        }

        return chatJSON;
    }
}
