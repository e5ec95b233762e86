/*
 * setViewPager rebuilds the strip from the pager's adapter and registers an
 * InternalViewPagerListener, the only way pager movement reaches the strip. onPageScrolled feeds
 * the position and fraction into SlidingTabStrip, whose onDraw paints the underline between two
 * tabs, and scrolls this view to keep the current tab in sight. Taps go the other way through
 * TabClickListener, which finds the tapped child's index and sets the pager item. setCustomTabView
 * and setDistributeEvenly only take effect at the next setViewPager, because populateTabStrip is
 * where they are read.
 */
package com.ixlebex.idolinkz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip bound to a ViewPager (after the Android SlidingTabBasic sample): one tab per page,
 * a tap selects the page, and an indicator under the tabs follows the pager while it scrolls.
 * Tabs are TextViews by default, or a custom layout set with setCustomTabView; the page title goes
 * into the custom layout's view when that view is a TextView.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Lets the caller colour the underline per tab; SlidingTabStrip blends neighbouring colours
     * while the pager is between pages.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Sizes are in dips or sp and are converted with the display density. TITLE_OFFSET_DIPS keeps
     * the scrolled-to tab that far from the left edge.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    private final int mTitleOffset;

    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private boolean mDistributeEvenly;

    private ViewPager mViewPager;
    private InternalViewPagerListener mPageChangeListener;

    private final SlidingTabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // Example: at density 2.0 the offset is 48 pixels.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /**
     * Set the custom layout to be inflated for the tab views.
     *
     * @param layoutResId Layout id to be inflated
     * @param textViewId  id of the view within the inflated layout that shows the tab
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Sets the associated view pager. The pager's adapter must be set before this call.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed and the previous pager's listener is unregistered first, so
        // swapping pagers leaves no stale tabs or doubled callbacks. Passing null just clears the
        // strip.
        mTabStrip.removeAllViews();

        if (mViewPager != null && mPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }

        mViewPager = viewPager;
        if (viewPager != null) {
            mPageChangeListener = new InternalViewPagerListener();
            viewPager.addOnPageChangeListener(mPageChangeListener);
            populateTabStrip();
        }
    }

    /**
     * Same as setViewPager, and hides the strip when the pager has only one page.
     */
    public void setViewPagerAndHideIfSinglePager(ViewPager viewPager) {
        setViewPager(viewPager);
        // A pager with one page, or none, hides the whole strip; the adapter must not be null
        // here.
        setVisibility(viewPager.getAdapter().getCount() > 1 ? View.VISIBLE : View.GONE);
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The theme's selectableItemBackground gives each default tab touch feedback.
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);

        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        final View.OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            View tabTitleView = null;

            // The custom layout is inflated against the strip without attaching, so it gets
            // LinearLayout params that the even-distribution branch can cast.
            if (mTabViewLayoutId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                tabTitleView = tabView.findViewById(mTabViewTextViewId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // If the id is not found in the custom layout, the tab root takes the title, which is
            // only set when that root is a TextView.
            if (tabTitleView == null) {
                tabTitleView = tabView;
            }

            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 splits the strip's width equally among the tabs.
                lp.width = 0;
                lp.weight = 1;
            }

            if (tabTitleView instanceof TextView) {
                ((TextView) tabTitleView).setText(adapter.getPageTitle(i));
            }
            tabView.setOnClickListener(tabClickListener);

            mTabStrip.addView(tabView);
            // Marks the pager's current tab as selected when the strip is built; onPageSelected
            // keeps this in step afterwards.
            if (i == mViewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            // Positions the strip once it is on screen, in case the pager started on a later page.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab sits one title offset from the left edge; out-of-range indexes are
     * ignored. Example: a tab at left 400 with offset 0 and a title offset of 48 scrolls to 352.
     * The first tab with no offset scrolls to 0, so it stays flush with the edge.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last scroll state reported by the pager, read by onPageSelected.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // Example: halfway (0.5) past a 200-pixel tab adds 100 pixels, so the strip scrolls
            // along with the page.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // When the pager is idle, no onPageScrolled call will move the indicator, so it is set
            // here directly. During a drag or settle, onPageScrolled already handles it.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(position == i);
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Matches by identity against the strip's children, so a view that is not in the strip
            // does nothing.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    private static class SlidingTabStrip extends LinearLayout {
        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
        /**
         * Opaque colour used when no TabColorizer is set.
         */
        private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

        private final int mSelectedIndicatorThickness;
        private final Paint mSelectedIndicatorPaint;

        /**
         * The tab the indicator starts from and the fraction of the way to the next tab, both set
         * by onViewPagerPageChanged.
         */
        private int mSelectedPosition;
        private float mSelectionOffset;

        private TabColorizer mCustomTabColorizer;

        SlidingTabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; clearing this flag lets the indicator be
            // drawn.
            setWillNotDraw(false);

            mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
            mSelectedIndicatorPaint = new Paint();
        }

        void setCustomTabColorizer(TabColorizer customTabColorizer) {
            mCustomTabColorizer = customTabColorizer;
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        private int getIndicatorColor(int position) {
            return mCustomTabColorizer != null
                    ? mCustomTabColorizer.getIndicatorColor(position)
                    : DEFAULT_SELECTED_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();

            // Thick colored underline below the current selection
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selectedTitle = getChildAt(mSelectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = getIndicatorColor(mSelectedPosition);

                // Between pages, the colour is blended and the edges are interpolated toward the
                // next tab. Example: offset 0.5 with the current tab at 0–100 and the next at
                // 100–260 gives an underline from 50 to 180.
                if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                    int nextColor = getIndicatorColor(mSelectedPosition + 1);
                    if (color != nextColor) {
                        color = blendColors(nextColor, color, mSelectionOffset);
                    }

                    // Draw the selection partway between the tabs
                    View nextTitle = getChildAt(mSelectedPosition + 1);
                    left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
                }

                mSelectedIndicatorPaint.setColor(color);

                // The bar is mSelectedIndicatorThickness pixels tall and sits at the bottom of the
                // strip.
                canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mSelectedIndicatorPaint);
            }
        }

        /**
         * Blend {@code color1} and {@code color2} using the given ratio.
         *
         * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
         *              0.0 will return {@code color2}.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            // Each channel is mixed separately. Example: ratio 0.25 with red 200 in color1 and 100
            // in color2 gives 125. Color.rgb drops alpha, so the result is always opaque.
            final float inverseRation = 1f - ratio;
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
            float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
