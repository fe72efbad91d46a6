/*
 * Lays its children side by side, each as wide as the pager, and shows one of them, the current
 * screen. A horizontal drag moves between neighbouring screens; setCurrentScreen moves there by
 * code. The listener hears of each screen settled on.
 */
package tv.renvalio.peterson.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * The scroll offset, not child positions, picks the screen shown. Children sit end to end, and
 * scrollX = screen × width brings one into view.
 */
public class HorizontalPager extends ViewGroup {
    /**
     * Drives animated moves; computeScroll advances it one frame at a time.
     */
    private final Scroller scroller;
    /**
     * Sideways distance in pixels a finger must travel before the pager takes the gesture away
     * from its children.
     */
    private final int touchSlop;
    private HorizontalPagerListener listener;
    /**
     * Kept in 0..childCount-1 by setCurrentScreen, or 0 when there are no children.
     */
    private int currentScreen;
    /**
     * Where the gesture began. Used for the slop test and for deciding the screen on release.
     */
    private float downX;
    /**
     * Position at the previous move event, so each move scrolls only by the distance since then.
     */
    private float lastX;
    private boolean dragging;

    public HorizontalPager(Context context) {
        this(context, null);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(HorizontalPagerListener listener) {
        this.listener = listener;
    }

    /**
     * Moves to the screen, at once or with a scroll, and tells the listener; a screen past either
     * end is clamped to it.
     */
    public void setCurrentScreen(int screen, boolean animate) {
        // Clamps the screen. For example, with 3 children, 5 becomes 2 and -1 becomes 0.
        currentScreen = Math.max(0, Math.min(screen, Math.max(0, getChildCount() - 1)));
        int targetX = currentScreen * getWidth();
        // With zero width, before layout, it jumps instead of animating. onLayout later scrolls to
        // currentScreen × width.
        if (animate && getWidth() > 0) {
            scroller.startScroll(getScrollX(), 0, targetX - getScrollX(), 0);
            invalidate();
        } else {
            scroller.forceFinished(true);
            scrollTo(targetX, 0);
        }
        if (listener != null) {
            // Called even when the screen did not change, for example after a short drag that
            // snaps back.
            listener.onScreenSwitch(currentScreen);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is true only while the animation runs. postInvalidate requests the
        // next frame, so the loop stops by itself once the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child is measured at exactly the pager's size, so every screen fills it.
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans i × width to (i+1) × width. For example, at width 480, child 2 spans
            // 960 to 1440.
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }
        // After a size change, such as a new width, this re-aligns the scroll so the current
        // screen stays fully in view.
        if (changed) {
            scrollTo(currentScreen * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepts only once horizontal travel from the down point exceeds the touch slop, so
        // taps and small moves still reach the children.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A positive dx means the finger moved left, so the content scrolls right. The
                // result is clamped to 0..(n-1) × width; for example, 3 screens at 480 give at
                // most 960.
                int dx = (int) (lastX - event.getX());
                int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                scrollTo(Math.max(0, Math.min(maxX, getScrollX() + dx)), 0);
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                float moved = downX - event.getX();
                int screen = currentScreen;
                // A release more than a quarter width from the down point moves one screen that
                // way. At width 480, a move of 130 (over 120) goes on and 100 snaps back. There is
                // at most one step per gesture, and ends are clamped by setCurrentScreen.
                if (moved > getWidth() / 4f) {
                    screen++;
                } else if (moved < -getWidth() / 4f) {
                    screen--;
                }
                setCurrentScreen(screen, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
