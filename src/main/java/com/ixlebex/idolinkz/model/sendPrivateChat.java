/*
 * Maps the reply to sending a private chat message: a status and message, and in data the sender's
 * identity and the stored entry. The entry carries both its own id and the id of the conversation
 * it joined, so a caller can add it to the right thread without reloading.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

public class sendPrivateChat {
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private Data data;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    /**
     * Wraps the sender and the created entry; it is null when the server omits data.
     */
    public static class Data {
        @SerializedName("sender")
        private Sender sender;
        @SerializedName("message_entry")
        private MessageEntry messageEntry;

        public Sender getSender() {
            return sender;
        }

        public MessageEntry getMessageEntry() {
            return messageEntry;
        }
    }

    /**
     * The sending user as the server recorded them, with id, username, nickname and guid.
     */
    public static class Sender {
        @SerializedName("id")
        private String id;
        @SerializedName("username")
        private String username;
        @SerializedName("nickname")
        private String nickname;
        @SerializedName("guid")
        private String guid;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getNickname() {
            return nickname;
        }

        public String getGuid() {
            return guid;
        }
    }

    /**
     * The stored message: id is this entry, and messageId is the conversation it belongs to.
     */
    public static class MessageEntry {
        @SerializedName("id")
        private String id;
        @SerializedName("message_id")
        private String messageId;
        @SerializedName("content")
        private String content;
        @SerializedName("created_at")
        private String createdAt;

        public String getId() {
            return id;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getContent() {
            return content;
        }

        public String getCreatedAt() {
            return createdAt;
        }
    }
}
