/*
 * One row of a top-20 ranking: position number, display name, level, picture, gender, group,
 * points and gold spent, all kept as strings. Every field starts empty and is filled by setters,
 * so getters return empty text rather than null unless null is set explicitly.
 */
package com.ixlebex.idolinkz.model;

public class Top20Model {
    private String id = "";
    /**
     * Numeric-looking values such as number, level and point are strings, so sorting them as text
     * puts "10" before "9"; parse them before comparing.
     */
    private String number = "";
    private String displayname = "";
    private String level = "";
    private String profile_picture = "";
    private String gender = "";
    private String group_id = "";
    private String point = "";
    private String goldSpent = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getProfile_picture() {
        return profile_picture;
    }

    public void setProfile_picture(String profile_picture) {
        this.profile_picture = profile_picture;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public void setGoldSpent(String goldSpent) {
        this.goldSpent = goldSpent;
    }
}
