/*
 * Maps one private conversation read by Gson: a status and message, a data object wrapping the
 * list of entries, and for each entry its content, time and author. The entries sit one level
 * down, inside data, so reaching them takes getData().getEntries(), and either step can return
 * null when its key is missing.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class privateChat {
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
     * The wrapper object exists because the JSON nests the entries list under data.entries.
     */
    public static class Data {
        @SerializedName("entries")
        private List<Entry> entries;

        public List<Entry> getEntries() {
            return entries;
        }
    }

    /**
     * One chat line, with its id, text, creation time and the user who wrote it.
     */
    public static class Entry {
        @SerializedName("id")
        private String id;
        @SerializedName("content")
        private String content;
        @SerializedName("created_at")
        private String createdAt;
        @SerializedName("user")
        private User user;

        public String getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public User getUser() {
            return user;
        }
    }

    /**
     * The author of a chat line, here with display_name; privateMessage.User uses nickname
     * instead.
     */
    public static class User {
        @SerializedName("id")
        private String id;
        @SerializedName("username")
        private String username;
        @SerializedName("display_name")
        private String displayName;
        @SerializedName("gender")
        private String gender;

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getGender() {
            return gender;
        }
    }
}
