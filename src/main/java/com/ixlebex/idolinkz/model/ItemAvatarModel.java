/*
 * An avatar item with ownership and active flags and its price options. Only the title and image
 * URL come through the constructor; the rest arrive through setters.
 */
package com.ixlebex.idolinkz.model;

import java.util.ArrayList;

public class ItemAvatarModel {
    /**
     * Null until setId is called; desc likewise stays null until setDesc.
     */
    private String id;
    private String title;
    private String desc;
    private String imageUrl;
    /**
     * Both flags default to false and are set independently; nothing here requires an owned avatar
     * to be active, or the reverse.
     */
    private boolean isActiveAvatar;
    private boolean isOwned;
    /**
     * Starts as an empty list, never null; setAvatarPriceList replaces it with the given list
     * reference.
     */
    private ArrayList<ItemAvatarPriceModel> avatarPriceList = new ArrayList<>();

    public ItemAvatarModel(String title, String imageUrl) {
        this.title = title;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isActiveAvatar() {
        return isActiveAvatar;
    }

    public void setIsActiveAvatar(boolean isActiveAvatar) {
        this.isActiveAvatar = isActiveAvatar;
    }

    public boolean isOwned() {
        return isOwned;
    }

    public void setIsOwned(boolean isOwned) {
        this.isOwned = isOwned;
    }

    public ArrayList<ItemAvatarPriceModel> getAvatarPriceList() {
        return avatarPriceList;
    }

    public void setAvatarPriceList(ArrayList<ItemAvatarPriceModel> avatarPriceList) {
        this.avatarPriceList = avatarPriceList;
    }
}
