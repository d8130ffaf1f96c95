/*
 * Lets a relative layout watch touches meant for its children by replaying each one into its own
 * onTouchEvent while the children still receive them. The point of ACTION_DOWN is stored, and
 * later events are judged by their distance from it. Within the touch slop an event is passed on
 * unchanged. Beyond it, this layout gets the event rewritten as ACTION_CANCEL. A release within
 * the slop is intercepted, so the child target is cancelled and only this layout sees the click.
 */
package cz.com.belrinix.lab.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cz.com.belrinix.lab.view.layout.FRelativeLayout;

public class TouchableRelativeLayout
    extends FRelativeLayout
{
    private ViewConfiguration mViewConfiguration;
    private PointF mDownPoint;

    public TouchableRelativeLayout(Context context)
    {
        this(context, null);
    }

    public TouchableRelativeLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TouchableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mViewConfiguration = ViewConfiguration.get(context);
    }

    // Feeds the events to this layout's own onTouchEvent as well; a release within
    // the touch slop is intercepted as a click, larger movement is sent as a cancel.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // isClick measures every later MOVE, UP or CANCEL from this point, so it must be
                // set before any of them is judged.
                mDownPoint = new PointF(ev.getX(), ev.getY());
                onTouchEvent(ev);
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (isClick(ev)) {
                    onTouchEvent(ev);
                    return true;
                } else {
                    dispatchCancel(ev);
                    return super.onInterceptTouchEvent(ev);
                }
            }

            case MotionEvent.ACTION_MOVE: {
                if (isClick(ev)) {
                    onTouchEvent(ev);
                } else {
                    dispatchCancel(ev);
                }
                return false;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The original action is restored because the same event object still goes on to the children.
     */
    private void dispatchCancel(MotionEvent motionEvent)
    {
        int action = motionEvent.getAction();
        motionEvent.setAction(MotionEvent.ACTION_CANCEL);
        onTouchEvent(motionEvent);
        motionEvent.setAction(action);
    }

    private boolean isClick(MotionEvent event)
    {
        float distance = getDistance(mDownPoint.x, mDownPoint.y, event.getX(), event.getY());

        // Example: with a slop of 24 px, a move from (0, 0) to (10, 20) is about 22.4 px away and
        // still counts as a click.
        return Math.abs(distance) < mViewConfiguration.getScaledTouchSlop();
    }

    private float getDistance(float x1, float y1, float x2, float y2)
    {
        return (float)Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }
}
