/*
 * Mutable public-field record for one chat message row.
 */
package com.ixlebex.idolinkz.model;

public class Chat {
    public String nama;
    public String textpesan;
    public String date;
    public int avatarId;
}
