/*
 * Describes one idol entry for display. The constructor fixes eleven descriptive strings, while
 * level, viewer count and online state are filled in afterwards through setters. Only those last
 * three can change after construction.
 */
package com.ixlebex.idolinkz.model;

public class IdolModel {
    private String id;
    private String guid;
    private String username;
    private String nickname;
    private String displayName;
    private String gender;
    private String pictureUrl;
    private String liveType;
    private String title;
    private String state;
    private String city;
    /**
     * Level and viewer count start as the string "0", so a display shows a number even before
     * setLevel or setViewerCount is called.
     */
    private String level = "0";
    private String viewerCount = "0";
    /**
     * False until setIsOnline(true) is called.
     */
    private boolean isOnline;

    /**
     * Arguments are stored in declaration order with no checks, so null strings pass through to
     * the getters unchanged.
     */
    public IdolModel(String id, String guid, String username, String nickname, String displayName, String gender, String pictureUrl, String liveType, String title, String state, String city) {
        this.id = id;
        this.guid = guid;
        this.username = username;
        this.nickname = nickname;
        this.displayName = displayName;
        this.gender = gender;
        this.pictureUrl = pictureUrl;
        this.liveType = liveType;
        this.title = title;
        this.state = state;
        this.city = city;
    }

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

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getLiveType() {
        return liveType;
    }

    public String getTitle() {
        return title;
    }

    public String getCity() {
        return city;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Level and viewer count are kept as strings, so a caller doing arithmetic must parse them
     * first.
     */
    public void setLevel(String level) {
        this.level = level;
    }

    public String getViewerCount() {
        return viewerCount;
    }

    public void setViewerCount(String viewerCount) {
        this.viewerCount = viewerCount;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }
}
