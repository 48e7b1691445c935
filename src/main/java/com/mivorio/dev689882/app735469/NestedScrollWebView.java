/*
 * A WebView that shares its vertical touch drags with a nested-scrolling parent through one
 * NestedScrollingChildHelper. On ACTION_DOWN, onTouchEvent starts a nested scroll. Each move is
 * offered first to the parent as a pre-scroll; the page scrolls with what remains, and the
 * unconsumed rest goes back to the parent. Up, cancel and second-pointer events stop the nested
 * scroll. nestedOffsetY adds up how far the parent has shifted the view during one gesture.
 */
package com.mivorio.dev689882.app735469;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;

    private int lastTouchY;
    private int nestedOffsetY;
    /**
     * Reused out-parameters: scrollOffset fills the consumed slot of dispatchNestedPreScroll and
     * scrollConsumed its offset-in-window slot, so scrollConsumed[1] is a window shift, not a
     * consumed distance.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // The helper must exist before setNestedScrollingEnabled runs, because that call and every
        // other NestedScrollingChild method here forward to this one instance.
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    // Nested Scroll implements

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        MotionEvent motionEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts from a zero window offset.
            nestedOffsetY = 0;
        }

        int eventY = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastTouchY - eventY;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    // For example, with a 20 px upward drag (deltaY 20) of which the parent
                    // pre-consumes 5, 15 is left for the page, and the copy handed to WebView is
                    // moved by the parent's window shift.
                    deltaY -= scrollOffset[1];
                    motionEvent.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                int oldY = getScrollY();
                // The next delta is measured from this position minus the parent's window shift,
                // so the view's own movement is not counted as finger travel.
                lastTouchY = eventY - scrollConsumed[1];
                // The page cannot scroll above 0. From scrollY 0, a downward drag with deltaY -20
                // gives newScrollY 0, dyConsumed 0 and dyUnconsumed -20, and that -20 is then
                // offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    lastTouchY -= scrollConsumed[1];
                    motionEvent.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                returnValue = super.onTouchEvent(motionEvent);
                break;

            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                // start NestedScroll
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // end NestedScroll
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        // The copy is recycled whichever action it was made for.
        motionEvent.recycle();

        return returnValue;
    }
}
