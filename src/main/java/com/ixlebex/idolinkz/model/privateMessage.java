/*
 * Maps a Gson-parsed inbox of private conversations. Each item pairs a message id with a detail
 * block, and the block holds the other user, a summary of the last entry and the unread state.
 * Reaching a field means walking getData(), then getDetailMessage(), then getUser() or
 * getLastEntryDetail(), and every step may be null when the server leaves its key out. The unread
 * count is a string while the new-entry flag is a boolean, so they are read differently.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class privateMessage {
    @SerializedName("status")
    private boolean status;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private List<Datum> data;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Datum> getData() {
        return data;
    }

    /**
     * One conversation in the inbox; messageId identifies the thread, which
     * sendPrivateChat.MessageEntry also carries.
     */
    public static class Datum {
        @SerializedName("message_id")
        private String messageId;
        @SerializedName("detail_message")
        private DetailMessage detailMessage;

        public String getMessageId() {
            return messageId;
        }

        public DetailMessage getDetailMessage() {
            return detailMessage;
        }
    }

    /**
     * Summary of a conversation: the other party, the latest entry's id and time, whether there is
     * something new, and the latest text.
     */
    public static class DetailMessage {
        @SerializedName("user")
        private User user;
        @SerializedName("last_entry_detail")
        private LastEntryDetail lastEntryDetail;
        /**
         * A missing key reads as false, which callers will treat as nothing new.
         */
        @SerializedName("is_new_entry")
        private boolean isNewEntry;
        /**
         * A string even though it is a count, so it must be parsed before any comparison against
         * zero.
         */
        @SerializedName("new_entry_count")
        private String newEntryCount;
        @SerializedName("last_entry")
        private String lastEntry;

        public User getUser() {
            return user;
        }

        public LastEntryDetail getLastEntryDetail() {
            return lastEntryDetail;
        }

        public boolean getIsNewEntry() {
            return isNewEntry;
        }

        public String getNewEntryCount() {
            return newEntryCount;
        }

        public String getLastEntry() {
            return lastEntry;
        }
    }

    /**
     * The other user in a conversation; this shape has guid, nickname and image_profile, unlike
     * privateChat.User.
     */
    public static class User {
        @SerializedName("id")
        private String id;
        @SerializedName("username")
        private String username;
        @SerializedName("guid")
        private String guid;
        @SerializedName("nickname")
        private String nickname;
        @SerializedName("image_profile")
        private String imageProfile;
        @SerializedName("gender")
        private String gender;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getGuid() {
            return guid;
        }

        public String getNickname() {
            return nickname;
        }

        public String getImageProfile() {
            return imageProfile;
        }

        public String getGender() {
            return gender;
        }
    }

    /**
     * Only the id and time of the last entry; the text itself comes in lastEntry on the enclosing
     * block.
     */
    public static class LastEntryDetail {
        @SerializedName("id")
        private String id;
        @SerializedName("created_at")
        private String createdAt;

        public String getId() {
            return id;
        }

        public String getCreatedAt() {
            return createdAt;
        }
    }
}
