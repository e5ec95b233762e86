// Stand-in for FontView (not served): FontTextView, a TextView with a custom font. No font file
// ships with the app, so it shows the TextView's own typeface.
package com.pixplicity.fontview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {

    public FontTextView(Context context, AttributeSet attrs) {
        // The font attribute in attrs is not read here.
        super(context, attrs);
    }
}
