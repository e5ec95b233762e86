// Stand-in for ParallaxEverywhere (not served): PEWImageView, an ImageView whose image scrolls
// with parallax. Here it is a plain ImageView without the parallax motion.
package com.fmsirvent.ParallaxEverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PEWImageView extends ImageView {

    public PEWImageView(Context context, AttributeSet attrs) {
        // The parallax attributes in attrs are not read here, unlike the library, which reads them
        // when the view is built.
        super(context, attrs);
    }
}
