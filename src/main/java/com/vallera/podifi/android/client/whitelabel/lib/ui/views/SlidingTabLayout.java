/*
 * Keeps a horizontally scrolling row of tab titles in step with a ViewPager. setViewPager attaches
 * an internal page listener to the pager and fills the inner TabStrip with one clickable TextView
 * per adapter page. Each scroll or selection event then updates the strip's selection state,
 * scrolls the row so the tab stays in view, and is passed on to the caller's listener. TabStrip
 * paints the dividers and the sliding indicator itself, using colours from a TabColorizer, and
 * paints neither until one is set.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of tab titles for a ViewPager, with a coloured line under the selected tab and
 * dividers between tabs. The tabs are rebuilt from the pager's adapter on every setViewPager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Sizes are in dp, and dips() turns them into pixels using the screen density, so at density 2
     * the 16 dp tab padding becomes 32 px.
     */
    private static final int TAB_PADDING_DIPS = 16;
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DIVIDER_THICKNESS_DIPS = 1;

    /**
     * Gives the colours of the indicator and divider of each tab.
     */
    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * The only child of this scroll view; all tab views live inside it.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * The caller's listener. It may be null, and every forward checks for that.
     */
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;

    /**
     * Listens on the pager for the layout and passes each event on to the listener set with
     * setOnPageChangeListener.
     */
    private final ViewPager.OnPageChangeListener internalPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left edge and positionOffset is the fraction, from 0 to
            // 1, scrolled toward the next page, so the indicator and the row scroll follow the
            // drag.
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A selection settles the indicator fully on the chosen tab, with no offset toward the
            // next.
            tabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport lets the strip stretch to the full width when the tabs together are
        // narrower than this view.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // Writes straight into the inner strip, and invalidate redraws it with the new colours.
        tabStrip.tabColorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * The listener hears every page event of the pager set with setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.viewPagerPageChangeListener = listener;
    }

    /**
     * Binds the pager and builds one tab per page from the adapter's page titles.
     */
    public void setViewPager(ViewPager pager) {
        // Detaching from the old pager stops its events from moving this strip after a switch.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(internalPageChangeListener);
        }
        viewPager = pager;
        // Old tabs are cleared even when pager is null, which leaves an empty strip.
        tabStrip.removeAllViews();
        if (pager != null) {
            pager.addOnPageChangeListener(internalPageChangeListener);
            populateTabStrip();
            // Places the indicator under the pager's current page at once, without waiting for a
            // scroll event.
            tabStrip.onPageScrolled(pager.getCurrentItem(), 0f);
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter, no tabs are made, but the listener stays attached.
        if (adapter == null) {
            return;
        }
        final int padding = dips(TAB_PADDING_DIPS);
        // Tabs are built only here, so pages added to the adapter later get a tab only after
        // another setViewPager call.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setAllCaps(true);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tabView.setPadding(padding, padding, padding, padding);
            tabView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Each tab wraps its text in width and fills the strip's height, so the indicator
            // spans the tab's full width.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    private void scrollToTab(int position, float positionOffset) {
        // Events for positions that have no tab, such as before any tabs exist, are ignored.
        if (position < 0 || position >= tabStrip.getChildCount()) {
            return;
        }
        View selectedTab = tabStrip.getChildAt(position);
        // Example: a tab with left 200 px, width 100 px and offset 0.5 gives scrollX 250. At
        // density 2 the 32 dp margin is 64 px, so the row scrolls to 186 and part of the previous
        // tab stays visible. Math.max keeps the result from going below 0.
        int scrollX = selectedTab.getLeft() + (int) (positionOffset * selectedTab.getWidth());
        smoothScrollTo(Math.max(0, scrollX - dips(TAB_PADDING_DIPS * 2)), 0);
    }

    private int dips(int value) {
        // Truncates toward zero: 3 dp at density 1.5 gives 4 px, not 4.5.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The row of tab views; draws the selection line and the dividers.
     */
    private class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        private TabColorizer tabColorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default. This turns it on so the indicator and dividers
            // are painted.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
        }

        /**
         * Stores the state that onDraw reads, then asks for a redraw.
         */
        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int childCount = getChildCount();
            // Nothing is drawn when there are no tabs, no colorizer, or a selected index past the
            // last tab, for example a stale position after the tabs were rebuilt.
            if (childCount == 0 || tabColorizer == null || selectedPosition >= childCount) {
                return;
            }
            final int height = getHeight();
            final int dividerThickness = dips(DIVIDER_THICKNESS_DIPS);
            // A divider goes at the right edge of every tab except the last, covering the middle
            // half of the height.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(tabColorizer.getDividerColor(i));
                canvas.drawRect(child.getRight() - dividerThickness, height / 4, child.getRight(), height * 3 / 4, paint);
            }
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            // While scrolling toward the next tab, both edges are blended linearly. With offset
            // 0.25, a current tab at 0..100 and the next at 100..180, the line spans 25..120.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View next = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            // The colour stays that of the selected tab for the whole scroll, not the next one.
            paint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
            // The line runs along the bottom edge of the strip.
            canvas.drawRect(left, height - dips(INDICATOR_THICKNESS_DIPS), right, height, paint);
        }
    }
}
