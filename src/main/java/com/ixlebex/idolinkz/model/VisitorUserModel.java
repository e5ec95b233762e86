/*
 * Holds one visitor's profile as plain string fields, read and written through getters and
 * setters. Every field starts as an empty string, so a getter returns "" rather than null until
 * its setter is called, though any setter will store null if given it. Numeric-looking values such
 * as rank and level are kept as text, so callers that compare or sort them must parse them first.
 * Username, reason and group can only be set here, not read back.
 */
package com.ixlebex.idolinkz.model;

public class VisitorUserModel {
    /**
     * The empty defaults let callers show a field without a null check on objects that were never
     * fully filled.
     */
    private String id = "";
    private String rank = "";
    private String username = "";
    private String level = "";
    private String reason = "";
    private String group_id = "";
    private String gender = "";
    private String group = "";
    private String displayname = "";
    private String profile_picture = "";
    private String guid = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getProfile_picture() {
        return profile_picture;
    }

    public void setProfile_picture(String profile_picture) {
        this.profile_picture = profile_picture;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
