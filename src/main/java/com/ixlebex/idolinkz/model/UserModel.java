/*
 * Holds the profile and session details of one user: identity fields, display and profile text,
 * status strings, two boolean flags and a comma-joined idol list. Every string starts empty and
 * both booleans start false, so a fresh instance reads as blank rather than null. Values arrive
 * only through setters, one field at a time. getIdolListArray is the only method that derives a
 * value from the stored fields.
 */
package com.ixlebex.idolinkz.model;

public class UserModel {
    private String id = "";
    /**
     * Stored as plain text with the rest of the profile; setToken replaces it without any check.
     */
    private String token = "";
    private String guid = "";
    private String username = "";
    /**
     * displayName and nickname are separate fields; setting one does not change the other.
     */
    private String displayName = "";
    private String nickname = "";
    private String imageUrl = "";
    private String coverUrl = "";
    private String gender = "";
    /**
     * Level, point and rank are strings, so numeric use needs parsing; each stays empty until set.
     */
    private String level = "";
    private String point = "";
    private String rank = "";
    private String firstName = "";
    private String lastName = "";
    private String city = "";
    private String about = "";
    private String relationShip = "";
    private String friendStatus = "";
    /**
     * Both flags are false until their setters are called.
     */
    private boolean isSubscribe;
    private boolean isSuperAdmin;
    private String groupId = "";
    private String url = "";
    private String vip = "";
    private String group = "";
    private String avatar = "";
    /**
     * A comma-separated string; getIdolListArray splits it on each call instead of keeping an
     * array.
     */
    private String idolList = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getRelationShip() {
        return relationShip;
    }

    public void setRelationShip(String relationShip) {
        this.relationShip = relationShip;
    }

    public String getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(String friendStatus) {
        this.friendStatus = friendStatus;
    }

    public boolean isSubscribe() {
        return isSubscribe;
    }

    public void setIsSubscribe(boolean isSubscribe) {
        this.isSubscribe = isSubscribe;
    }

    public boolean isSuperAdmin() {
        return isSuperAdmin;
    }

    public void setIsSuperAdmin(boolean isSuperAdmin) {
        this.isSuperAdmin = isSuperAdmin;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getIdolList() {
        return idolList;
    }

    /**
     * Passing null here is the only way getIdolListArray can return null.
     */
    public void setIdolList(String idolList) {
        this.idolList = idolList;
    }

    /**
     * Splits on commas with String.split, which drops trailing empty pieces: "3,7,,9" gives four
     * entries including an empty one, "3,7," gives two, and the default empty string gives one
     * empty entry rather than an empty array. Entries are not trimmed, so "3, 7" yields "3" and "
     * 7".
     */
    public String[] getIdolListArray() {
        if (idolList == null) {
            return null;
        }
        // A new array is built on every call, so changing it does not alter idolList.
        return idolList.split(",");
    }
}
