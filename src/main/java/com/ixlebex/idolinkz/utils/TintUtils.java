/*
 * Tints the parts of an AppCompat SearchView to one colour: the query text, a faded hint, each of
 * its icons, and the toolbar's collapse icon. The search parts are looked up by AppCompat's own
 * view ids, and any part that is missing or has no drawable is skipped. The collapse icon is
 * private to Toolbar, so it is read and replaced by reflection, and failures there are caught so
 * the search view tinting still applies.
 */
package com.ixlebex.idolinkz.utils;

import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class TintUtils {

    /**
     * Colours the query text, hint and icons of the search view, and the toolbar's collapse
     * (back) icon shown while the search view is expanded.
     */
    public static void themeSearchView(Toolbar toolbar, SearchView searchView, @ColorInt int tintColor) {
        EditText searchText = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (searchText != null) {
            searchText.setTextColor(tintColor);
            // An alpha of 0x80 is 128 out of 255, so the hint keeps the tint colour at about half
            // opacity.
            searchText.setHintTextColor(ColorUtils.setAlphaComponent(tintColor, 0x80));
        }

        tintImageView((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_button), tintColor);
        tintImageView((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_mag_icon), tintColor);
        tintImageView((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn), tintColor);
        tintImageView((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_go_btn), tintColor);
        tintImageView((ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_voice_btn), tintColor);

        if (toolbar != null) {
            try {
                // A private field of the support Toolbar; if the field does not exist under this
                // name, the exception is caught below and the icon keeps its colour.
                Field collapseIconField = Toolbar.class.getDeclaredField("mCollapseIcon");
                collapseIconField.setAccessible(true);
                Drawable collapseIcon = (Drawable) collapseIconField.get(toolbar);
                if (collapseIcon != null) {
                    // The tinted wrapper is written back into the field, because the Toolbar reads
                    // it from there when the search view expands.
                    collapseIconField.set(toolbar, createTintedDrawable(collapseIcon, tintColor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void tintImageView(ImageView imageView, @ColorInt int tintColor) {
        if (imageView != null && imageView.getDrawable() != null) {
            imageView.setImageDrawable(createTintedDrawable(imageView.getDrawable(), tintColor));
        }
    }

    private static Drawable createTintedDrawable(Drawable drawable, @ColorInt int tintColor) {
        // mutate() gives this drawable its own state, so the tint does not spread to other views
        // that share the same resource drawable.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, tintColor);
        return wrapped;
    }
}
