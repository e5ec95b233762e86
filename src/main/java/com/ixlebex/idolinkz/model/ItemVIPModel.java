/*
 * Immutable title and subtitle pair; both are fixed by the constructor and only read afterwards.
 */
package com.ixlebex.idolinkz.model;

public class ItemVIPModel {
    private String title;
    private String subtitle;

    public ItemVIPModel(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
