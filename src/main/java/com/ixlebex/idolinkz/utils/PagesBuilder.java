/*
 * Builds the ordered set of pages for a pager as a plain ArrayList, so the order of add() calls is
 * the page order and an index in the list is the pager position.
 */
package com.ixlebex.idolinkz.utils;

import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * Ordered list of the pages of a pager; each page carries its menu id, icon, title and fragment.
 */
public class PagesBuilder extends ArrayList<PagesBuilder.Page> {

    /**
     * The capacity only pre-sizes the backing array; the list starts empty and can still grow past
     * it.
     */
    public PagesBuilder(int capacity) {
        super(capacity);
    }

    public static class Page {
        @IdRes
        public final int drawerId;
        @DrawableRes
        public final int iconRes;
        @StringRes
        public final int titleRes;
        public final Fragment fragment;

        /**
         * All four fields are final, so a page cannot change after it is built and the same
         * fragment instance stays tied to its menu id.
         */
        public Page(@IdRes int drawerId, @DrawableRes int iconRes, @StringRes int titleRes, Fragment fragment) {
            this.drawerId = drawerId;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.fragment = fragment;
        }
    }
}
