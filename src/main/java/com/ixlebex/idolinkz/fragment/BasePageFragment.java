/*
 * Abstract page fragment that must supply a string resource id as its title.
 */
package com.ixlebex.idolinkz.fragment;

import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

/**
 * Base of the pages shown in the home pager; each page names its title string.
 */
public abstract class BasePageFragment extends Fragment {

    @StringRes
    protected abstract int getTitle();
}
