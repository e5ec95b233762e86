/*
 * Holds one process-wide flag in a static field, shared by every caller.
 */
package com.ixlebex.idolinkz.model;

public class MenuItemModel {
    private static boolean informationActive;

    public static void setInformationActive(boolean active) {
        informationActive = active;
    }
}
