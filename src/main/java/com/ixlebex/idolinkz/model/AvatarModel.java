/*
 * Plain holder for one avatar's id, image and name; all three start as empty strings, so getters
 * return null only if a setter was given null.
 */
package com.ixlebex.idolinkz.model;

public class AvatarModel {
    private String displayId = "";
    private String displayImage = "";
    private String displayName = "";

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public String getDisplayImage() {
        return displayImage;
    }

    public void setDisplayImage(String displayImage) {
        this.displayImage = displayImage;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
