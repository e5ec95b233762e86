/*
 * Maps one idol entry from a Gson-parsed list: the identity fields, display fields and a nested
 * block of room and location details. Every value, including level, live status and visitor, is
 * read as a string, so a caller that needs a number or a flag must parse it. A missing key leaves
 * its field null, and the same is true of the whole additional block.
 */
package com.ixlebex.idolinkz.model;

import com.google.gson.annotations.SerializedName;

public class dataIdolList {
    @SerializedName("id")
    private String id;
    @SerializedName("guid")
    private String guid;
    @SerializedName("username")
    private String username;
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("gender")
    private String gender;
    @SerializedName("profile_picture")
    private String profilePicture;
    /**
     * Live state comes back as text, not a boolean, so a caller has to compare it against the
     * server's values.
     */
    @SerializedName("live_status")
    private String liveStatus;
    @SerializedName("level")
    private String level;
    /**
     * The visitor figure is kept as a string, so it has to be parsed before any counting or
     * sorting.
     */
    @SerializedName("visitor")
    private String visitor;
    @SerializedName("additional")
    private Additional additional;

    public String getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getLiveStatus() {
        return liveStatus;
    }

    public String getLevel() {
        return level;
    }

    public String getVisitor() {
        return visitor;
    }

    public Additional getAdditional() {
        return additional;
    }

    /**
     * The room title and location sit in a nested JSON object, so getAdditional() can return null
     * when the server omits it.
     */
    public static class Additional {
        @SerializedName("title_room")
        private String titleRoom;
        @SerializedName("state")
        private String state;
        @SerializedName("city")
        private String city;

        public String getTitleRoom() {
            return titleRoom;
        }

        public String getState() {
            return state;
        }

        public String getCity() {
            return city;
        }
    }
}
