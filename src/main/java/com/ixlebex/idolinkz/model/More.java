/*
 * Pairs a nama string with an int imageId in public mutable fields.
 */
package com.ixlebex.idolinkz.model;

public class More {
    public String nama;
    public int imageId;

    public More(String nama, int imageId) {
        this.nama = nama;
        this.imageId = imageId;
    }
}
