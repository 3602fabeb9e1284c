/*
 * Auto-advancing horizontal carousel that steps through the children of its single LinearLayout
 * child, animating scrollX to each item's left edge. startScrolling and stopScrolling post START
 * and STOP messages to a ScrollHandler. After START, the handler re-posts NEXT every scrollDelay
 * ms, and each NEXT calls scrollToActiveItem, which advances currentScrollItem by one and wraps it
 * to 0. Any touch clears the queued messages and stops the loop. centerCurrentItem and
 * setCurrentItemAndCenter set currentScrollItem directly and then scroll from it.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vallera.podifi.android.client.whitelabel.lib.R;

import java.lang.ref.WeakReference;

/**
 * A horizontal scroll view which maintains state of the active item and
 * center that when requested
 */
public class CenteringHorizontalScrollView extends HorizontalScrollView implements View.OnTouchListener
{

    ImageView leftImage;
    ImageView rightImage;
    View targetLeft;
    View targetRight;

    private static final String TAG = CenteringHorizontalScrollView.class.getSimpleName();
    private int currentScrollItem;
    private Handler scrollHandler;
    private int scrollDuration;
    private int scrollDelay;

    private static final int MESSAGE_START = 0;
    private static final int MESSAGE_NEXT = 1;
    private static final int MESSAGE_STOP = 2;

    public CenteringHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own touches so that any user touch halts auto-scrolling.
        setOnTouchListener(this);
        currentScrollItem = 0;
        // Both resource values are used as milliseconds: scrollDuration is the animator length,
        // and scrollDelay is the gap between NEXT messages.
        scrollDuration = context.getResources().getInteger(R.integer.hero_1fullsize_scroll_duration_ms);
        scrollDelay = context.getResources().getInteger(R.integer.hero_1fullsize_scroll_interval_ms);
    }

    public void startScrolling() {
        Log.d(TAG, "startScrolling");
        // The handler is created once and reused, so its isScrolling flag carries over between
        // start and stop calls. It binds to the looper of the thread that makes this first call.
        if(scrollHandler == null) {
            scrollHandler = new ScrollHandler(this, scrollDelay);
        }
        scrollHandler.sendEmptyMessage(MESSAGE_START);
    }


    public void stopScrolling() {
        Log.d(TAG, "stopScrolling");
        // Before the first startScrolling there is no handler, so there is nothing to stop.
        if(scrollHandler != null) {
            scrollHandler.sendEmptyMessage(MESSAGE_STOP);
        }
    }
    /**
     * Called when a touch event is dispatched to a view. This allows listeners to
     * get a chance to respond before the target view.
     *
     * @param v     The view the touch event has been dispatched to.
     * @param event The MotionEvent object containing full information about
     *              the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(scrollHandler != null) {
            // Clearing every queued message, including a pending START or NEXT, keeps a message
            // posted before the touch from restarting the loop.
            scrollHandler.removeCallbacksAndMessages(null);
            // STOP clears the scrolling flag, so the next startScrolling is not ignored.
            scrollHandler.sendEmptyMessage(MESSAGE_STOP);
        }
        // Returning false leaves the touch unconsumed, so the scroll view still handles the drag
        // normally.
        return false;
    }


    public static class ScrollHandler extends Handler {

        /**
         * Held weakly so that delayed messages waiting in the queue do not keep the view alive.
         * Once the reference is cleared, the next NEXT ends the loop.
         */
        private WeakReference<CenteringHorizontalScrollView> scrollViewRef;
        /**
         * Set by START and NEXT and cleared by STOP or by a NEXT that cannot scroll. While it is
         * set, further START messages are ignored.
         */
        private boolean isScrolling;
        private int scrollDelay;
        public ScrollHandler(CenteringHorizontalScrollView horizontalScrollView, int intervalDelay)
        {
            this.scrollViewRef = new WeakReference<>(horizontalScrollView);
            isScrolling = false;
            this.scrollDelay = intervalDelay;
        }

        /**
         * Starts, advances or stops the automatic scrolling.
         *
         * @param msg
         */
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "Handling message : " + msg.what);
            CenteringHorizontalScrollView scrollView = this.scrollViewRef.get();
            // STOP clears the flag and drops the MESSAGE_NEXT already queued, so scrolling halts.
            boolean shouldStop = msg.what == MESSAGE_STOP;
            if(shouldStop) {
                isScrolling = false;
                removeMessages(MESSAGE_NEXT);
            } else if(msg.what != MESSAGE_START || !isScrolling){
                isScrolling = true;
                if(msg.what == MESSAGE_START) {
                    // START does not scroll at once; the first move happens one scrollDelay later.
                    sendEmptyMessageDelayed(MESSAGE_NEXT, scrollDelay);
                }else if(scrollView != null && scrollView.isShown()){
                    Log.d(TAG, "Scrolling to active item now");
                    scrollView.scrollToActiveItem();
                    sendEmptyMessageDelayed(MESSAGE_NEXT, scrollDelay);
                } else {
                    Log.d(TAG, "Cannot scroll as scrollview reference is null or not shown, stopping!");
                    isScrolling = false;
                }
            }
        }
    }

    private int getMaxItemCount() {
        // Assumes the only child is a LinearLayout holding the items, and uses its child count as
        // the item count.
        int maxItemCount = ((LinearLayout)getChildAt(0)).getChildCount();
        Log.d(TAG, "Number of items:" + String.valueOf(maxItemCount));
        return maxItemCount;
    }

    private LinearLayout getLinearLayout() {
        return ((LinearLayout) getChildAt(0));
    }

    private View getItem(int currentPos) {
        return getLinearLayout().getChildAt(currentPos);
    }

    public void centerCurrentItem() {
        if(getMaxItemCount() != 0) {
            int currentX = getScrollX();
            int currentPosition = -1;
            View target;
            // Finds the first item whose left edge is at or to the right of scrollX. With item
            // lefts 0, 300 and 600 and scrollX 250, item 0 fails the test and the loop stops at
            // position 1.
            do {
                target = getLinearLayout().getChildAt(++currentPosition);
            }while(currentPosition < getMaxItemCount() && target.getLeft() < currentX);

            // If every left edge lies before scrollX, the loop ends with currentPosition equal to
            // the item count, and the short-circuit in the while test avoids dereferencing the
            // null child there. Nothing scrolls when the found index already equals
            // currentScrollItem.
            if(currentScrollItem != currentPosition) {
                currentScrollItem = currentPosition;
                scrollToActiveItem();
            }
        }
    }

    private void scrollToActiveItem() {

        int maxCount = getMaxItemCount();
        if(maxCount != 0) {
            // Advances one item and wraps: with 3 items and currentScrollItem 2, nextItem 3 is
            // reset to 0.
            int nextItem = currentScrollItem + 1;
            if(nextItem >= maxCount) {
                nextItem = 0;
            }

            currentScrollItem = nextItem;
            Log.d(TAG, "Scrolling to item:" + currentScrollItem);
            View currentPosView = getItem(currentScrollItem);

            // Animates through setScrollX from the current scroll offset to the item's left edge,
            // which brings that item flush with the view's left side.
            ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(this, "scrollX", currentPosView.getLeft());
            scrollAnimator.setDuration(scrollDuration);
            scrollAnimator.start();
        }


    }

    public void setCurrentItemAndCenter(int currentItem) {
        // scrollToActiveItem advances from this stored index before it scrolls.
        this.currentScrollItem = currentItem;
        this.scrollToActiveItem();
    }
}
