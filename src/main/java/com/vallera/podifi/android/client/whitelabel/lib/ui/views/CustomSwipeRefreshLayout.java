package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 * A swipe refresh layout that lets a listener decide whether a touch
 * event may be intercepted as a swipe event.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout
{
    private static final String TAG = CustomSwipeRefreshLayout.class.getSimpleName();

    private WeakReference<CustomSwipeRefreshLayoutListener> listenerRef;

    public void setListener(CustomSwipeRefreshLayoutListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Implement this method to intercept all touch screen motion events.  This
     * allows you to watch events as they are dispatched to your children, and
     * take ownership of the current gesture at any point.
     *
     * <p>Using this function takes some care, as it has a fairly complicated
     * interaction with {@link View#onTouchEvent(MotionEvent)
     * View.onTouchEvent(MotionEvent)}, and using it requires implementing
     * that method as well as this one in the correct way.  Events will be
     * received in the following order:
     *
     * <ol>
     * <li> You will receive the down event here.
     * <li> The down event will be handled either by a child of this view
     * group, or given to your own onTouchEvent() method to handle; this means
     * you should implement onTouchEvent() to return true, so you will
     * continue to see the rest of the gesture (instead of looking for
     * a parent view to handle it).  Also, by returning true from
     * onTouchEvent(), you will not receive any following
     * events in onInterceptTouchEvent() and all touch processing must
     * happen in onTouchEvent() like normal.
     * <li> For as long as you return false from this function, each following
     * event (up to and including the final up) will be delivered first here
     * and then to the target's onTouchEvent().
     * <li> If you return true from here, you will not receive any
     * following events: the target view will receive the same event but
     * with the action {@link MotionEvent#ACTION_CANCEL}, and all further
     * events will be delivered to your onTouchEvent() method and no longer
     * appear here.
     * </ol>
     *
     * @param ev The motion event being dispatched down the hierarchy.
     * @return Return true to steal motion events from the children and have
     * them dispatched to this ViewGroup through onTouchEvent().
     * The current target will receive an ACTION_CANCEL event, and no further
     * messages will be delivered here.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bInterceptTouchEvent = false;
        // The listener is held weakly, so a collected listener counts as no listener and the
        // normal swipe handling applies.
        CustomSwipeRefreshLayoutListener listener = this.listenerRef != null ? this.listenerRef.get() : null;
        if(listener != null) {
            boolean shouldProcess = listener.onProcessAsSwipeEvent(ev);
            // The listener can only veto interception; when it allows the event, the parent's own
            // decision still stands, and super is not called after a veto.
            bInterceptTouchEvent = (shouldProcess == true &&  super.onInterceptTouchEvent(ev));
        }else {
            bInterceptTouchEvent = super.onInterceptTouchEvent(ev);
        }

        return bInterceptTouchEvent;
    }

    /**
     * Return false to keep an event with the children, for example a horizontal gesture inside the
     * refreshable content.
     */
    public interface CustomSwipeRefreshLayoutListener{
        boolean onProcessAsSwipeEvent(MotionEvent motionEvent);
    }
}
