/*
 * Groups avatar items under a named category; the avatar list starts empty and is filled later.
 */
package com.ixlebex.idolinkz.model;

import java.util.ArrayList;

public class ItemAvatarCategoryModel {
    private String id;
    private String name;
    private String description;
    private ArrayList<ItemAvatarModel> avatars = new ArrayList<>();

    public ItemAvatarCategoryModel(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so adding to it changes this category; setAvatars stores the caller's
     * list itself, not a copy.
     */
    public ArrayList<ItemAvatarModel> getAvatars() {
        return avatars;
    }

    public void setAvatars(ArrayList<ItemAvatarModel> avatars) {
        this.avatars = avatars;
    }
}
