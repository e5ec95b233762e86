// Stand-in for NavigationTabStrip (not served): a row of tab titles with a line under the selected
// one. Tapping a title switches the attached ViewPager, and paging moves the selection.
package com.gigamole.navigationtabstrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class NavigationTabStrip extends View {

    /**
     * Only LINE exists here; the library also has a POINT strip type.
     */
    public enum StripType {
        LINE
    }

    private static final int ACTIVE_COLOR = 0xFFDC4A3C;
    private static final int INACTIVE_COLOR = Color.GRAY;
    private static final int DEFAULT_HEIGHT_DP = 48;
    private static final int TITLE_SIZE_SP = 14;

    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String[] mTitles = new String[0];
    private StripType mStripType;
    private float mStripWeight;
    private int mIndex;
    private ViewPager mViewPager;

    /**
     * No XML attributes such as titles or colors are read from attrs here, unlike the library, so
     * titles come only from setTitles.
     */
    public NavigationTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TITLE_SIZE_SP,
                getResources().getDisplayMetrics()));
        mStripPaint.setColor(ACTIVE_COLOR);
    }

    public void setTitles(String... titles) {
        mTitles = titles;
        invalidate();
    }

    public void setStripType(StripType stripType) {
        mStripType = stripType;
        invalidate();
    }

    public void setStripWeight(float stripWeight) {
        mStripWeight = stripWeight;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager, int index) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mIndex = position;
                invalidate();
            }
        });
        setTabIndex(index);
    }

    /**
     * The selection and strip jump to the tab at once, where the library animates the strip
     * between tabs.
     */
    private void setTabIndex(int index) {
        mIndex = index;
        if (mViewPager != null && mViewPager.getCurrentItem() != index) {
            mViewPager.setCurrentItem(index);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_HEIGHT_DP,
                getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTitles.length == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                float tabWidth = (float) getWidth() / mTitles.length;
                int index = Math.min(mTitles.length - 1, Math.max(0, (int) (event.getX() / tabWidth)));
                setTabIndex(index);
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTitles.length == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / mTitles.length;
        float baseline = getHeight() / 2f - (mTitlePaint.ascent() + mTitlePaint.descent()) / 2f;
        for (int i = 0; i < mTitles.length; i++) {
            mTitlePaint.setColor(i == mIndex ? ACTIVE_COLOR : INACTIVE_COLOR);
            canvas.drawText(mTitles[i], tabWidth * i + tabWidth / 2f, baseline, mTitlePaint);
        }
        if (mStripType == StripType.LINE) {
            canvas.drawRect(tabWidth * mIndex, getHeight() - mStripWeight, tabWidth * (mIndex + 1), getHeight(),
                    mStripPaint);
        }
    }
}
