/*
 * WebView that takes part in AndroidX nested scrolling, so an enclosing nested-scrolling parent
 * can consume part of a vertical drag. Every NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper and uses touch-type scrolling. onTouchEvent splits each move into
 * three parts: a pre-scroll offered to the parent, the page's own scroll clamped at the top, and a
 * post-scroll of the remainder. Throughout, lastY and nestedOffsetY are kept in step as the parent
 * shifts the view.
 */
package com.qualador.yeojachingu.musicoffline;

import android.content.Context;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	
	private NestedScrollingChildHelper nestedHelper;
	/**
	 * Last finger Y in raw view coordinates, adjusted by what the parent consumed, so the next
	 * move's delta leaves out that shift.
	 */
	private int lastY;
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];
	/**
	 * Total vertical distance the parent has moved this view during the current gesture. It is
	 * reset on ACTION_DOWN and added to each event's location.
	 */
	private int nestedOffsetY;
		
	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initNestedHelper();
	}
	
	private void initNestedHelper() {
		nestedHelper = new NestedScrollingChildHelper(this);
		// The helper must exist before this call, because setNestedScrollingEnabled forwards to
		// it.
		setNestedScrollingEnabled(true);
	}
	
	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
			int dyUnconsumed, int[] offsetInWindow) {
		return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return nestedHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean rValue = false;
		
		// The copy can be shifted by consumed distances without changing the caller's event.
		MotionEvent vTouch = MotionEvent.obtain(ev);
		
	    final int action = ev.getActionMasked();
	    
	    if (action == MotionEvent.ACTION_DOWN) {
	    	nestedOffsetY = 0;
	    }

		final int vY = (int) ev.getY();
		
		// vY was read before this shift, so lastY and the move deltas stay in raw view
		// coordinates.
		ev.offsetLocation(0, nestedOffsetY);
		
	    switch (action) {
	        case MotionEvent.ACTION_DOWN: {
	        	startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
	        	lastY = vY;
	        	rValue = super.onTouchEvent(ev);
		        break;
	        }
	        case MotionEvent.ACTION_MOVE: {
	        	// A positive deltaY means the finger moved up. For example, lastY 500 and vY 480
	        	// give 20.
	        	int deltaY = lastY - vY;
	        	
	            // Start NestedPreScroll
	            if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
	                deltaY -= scrollOffset[1];
	                vTouch.offsetLocation(0, scrollConsumed[1]);
	                nestedOffsetY += scrollConsumed[1];
	            }
	            
	            final int oY = getScrollY();
	            final int scrolledLastTime = scrollConsumed[1];
	            
	            // Start Linear Scrolling
	            lastY = vY - scrolledLastTime;
	            // The page cannot scroll above 0. For example, scrollY 10 and deltaY -30 give
	            // scrollTo 0, so delta is -30 - (0 - 10) = -20, which is left unconsumed for the
	            // parent.
	            int scrollTo = Math.max(0, oY + deltaY);
	            int delta = deltaY - (scrollTo - oY);
	            
	            // Start NestedPostScroll
	            if (dispatchNestedScroll(0, scrollTo - oY, 0, delta, scrollConsumed)) {
	            	lastY -= scrollConsumed[1];
	                vTouch.offsetLocation(0, scrollConsumed[1]);
	                nestedOffsetY += scrollConsumed[1];
	            }
	            
	            // The page itself scrolls through WebView's own handling of the adjusted copy;
	            // scrollTo is only used to split the delta.
	            rValue |= super.onTouchEvent(vTouch);
		        break;
	        }
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_POINTER_UP:
	        case MotionEvent.ACTION_POINTER_DOWN:
	        case MotionEvent.ACTION_CANCEL: {
	        	// Any pointer change or end of the gesture ends the nested scroll with the parent.
	        	stopNestedScroll();
	        	rValue = super.onTouchEvent(ev);
		        break;
	        }
	    }
	    // The copy is recycled after every action, not only after a move.
	    vTouch.recycle();
	    
		return rValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		nestedHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		nestedHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}
