/*
 * Public mutable fields with no constructor; strings start null and ints start at zero.
 */
package com.ixlebex.idolinkz.model;

public class Timeline {
    public String nama;
    public String textstatus;
    public String date;
    public int avatarId;
    public int imageId;
}
