/*
 * Mutable profile and relationship record for another user. Only the name and image URL come from
 * the constructor; everything else is filled through setters, with strings defaulting to empty,
 * gender to 0 and every relationship flag to false.
 */
package com.ixlebex.idolinkz.model;

public class FriendModel {
    /**
     * id and guid are separate identifiers, both empty until set.
     */
    private String id = "";
    private String guid = "";
    /**
     * Name has no setter, so it is fixed once the object is constructed.
     */
    private String name = "";
    private String imageUrl = "";
    private String groupId = "";
    private String nickName = "";
    private String displayName = "";
    private String city = "";
    private String about = "";
    /**
     * Stored as a raw int; this class assigns no meaning to its values.
     */
    private int gender;
    private String url = "";
    /**
     * Kept as a string, not a number.
     */
    private String level = "";
    /**
     * Each relationship flag is set on its own; none is derived from another.
     */
    private boolean isVIP;
    private boolean isFollowed;
    private boolean isFollowing;
    private boolean isFriend;
    private boolean isRequestingFriend;

    public FriendModel(String name, String imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public boolean isVIP() {
        return isVIP;
    }

    public void setIsVIP(boolean isVIP) {
        this.isVIP = isVIP;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public void setIsFollowed(boolean isFollowed) {
        this.isFollowed = isFollowed;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public boolean isRequestingFriend() {
        return isRequestingFriend;
    }

    public void setIsRequestingFriend(boolean isRequestingFriend) {
        this.isRequestingFriend = isRequestingFriend;
    }
}
