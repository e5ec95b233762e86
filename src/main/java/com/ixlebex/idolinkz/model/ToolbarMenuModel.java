/*
 * Pairs an int id with a title, both set once by the constructor.
 */
package com.ixlebex.idolinkz.model;

public class ToolbarMenuModel {
    private int id;
    private String title;

    public ToolbarMenuModel(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
