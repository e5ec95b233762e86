/*
 * Subclasses ViewPager with the two standard constructors only, the second of which lets it be
 * inflated from layout XML.
 */
package com.ixlebex.idolinkz.viewer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class DisableableViewPager extends ViewPager {

    public DisableableViewPager(Context context) {
        super(context);
    }

    public DisableableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
