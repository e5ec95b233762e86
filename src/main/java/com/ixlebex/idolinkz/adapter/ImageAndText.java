/*
 * Immutable icon and label pair; both values are fixed by the constructor and only read back
 * through the getters.
 */
package com.ixlebex.idolinkz.adapter;

import android.graphics.drawable.Drawable;

/**
 * One row of ImageAndTextAdapter: an icon and its label.
 */
public class ImageAndText {

    private Drawable image;
    private String text;

    public ImageAndText(Drawable image, String text) {
        this.image = image;
        this.text = text;
    }

    public Drawable getImage() {
        return image;
    }

    public String getText() {
        return text;
    }
}
