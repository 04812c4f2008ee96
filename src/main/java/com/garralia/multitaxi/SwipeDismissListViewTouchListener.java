/*
 * Lets a list view dismiss rows with sideways swipes. onTouch follows each gesture from down to
 * release, drags the touched row with the finger, and then animates the row either off the list or
 * back into place. Fields that ACTION_DOWN fills and ACTION_UP or ACTION_CANCEL clears hold the
 * gesture, so one gesture is tracked at a time. Swipes pause during scrolling only if the listener
 * from makeScrollListener is also set on the list.
 */
package com.garralia.multitaxi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

// A row dragged sideways follows the finger; let go past half the list's width, or flung sideways,
// it leaves and the callback gets its position; otherwise it slides back. Taps stay with the list.
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
	private final ListView listView;
	private final OnDismissCallback callback;
	private final int slop;
	private final int minFlingVelocity;
	private final long animationTime;
	private boolean paused;
	private boolean swiping;
	private float downX;
	private float downY;
	private int downPosition;
	private View downView;
	private VelocityTracker velocityTracker;

	public interface OnDismissCallback {
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
		this.listView = listView;
		this.callback = callback;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		slop = vc.getScaledTouchSlop();
		// Sixteen times the platform minimum, in pixels per second to match
		// computeCurrentVelocity(1000) below.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	// Pauses swipe detection while the list scrolls
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses swipes; the idle and fling states clear the
				// flag again.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (paused)
				return false;
			// A down outside any row leaves velocityTracker null, so the rest of that gesture is
			// ignored.
			downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
			if (downPosition != ListView.INVALID_POSITION) {
				// Child views are indexed from the first visible row, so position 5 with position
				// 3 at the top is child 2.
				downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
				downX = event.getX();
				downY = event.getY();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (velocityTracker == null || paused)
				return false;
			velocityTracker.addMovement(event);
			float dx = event.getX() - downX;
			// A drag becomes a swipe only after it moves more than the slop sideways and further
			// sideways than vertically, so a mostly vertical drag stays a scroll.
			if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);
				// The list forgets the press, so a swipe is never taken as a click
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping)
				downView.setTranslationX(dx);
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (velocityTracker == null)
				return false;
			boolean wasSwiping = swiping;
			if (swiping) {
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				float deltaX = event.getX() - downX;
				float velocityX = velocityTracker.getXVelocity();
				// A cancel never dismisses. On release the row goes if it travelled more than half
				// the list width, for example 250 px on a 480 px list, or if it was flung at least
				// minFlingVelocity in the direction it was dragged, which makes velocityX * deltaX
				// positive.
				boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
						&& (Math.abs(deltaX) > listView.getWidth() / 2
						|| (Math.abs(velocityX) >= minFlingVelocity && velocityX * deltaX > 0));
				if (dismiss)
					dismiss(downView, downPosition, deltaX > 0 ? listView.getWidth() : -listView.getWidth());
				else
					downView.animate().translationX(0).setDuration(animationTime).setListener(null);
			}
			// This reset runs after every release or cancel, so the next down starts clean.
			// Returning wasSwiping consumes the release of a swipe, so the list does not also take
			// it as a click.
			velocityTracker.recycle();
			velocityTracker = null;
			downView = null;
			swiping = false;
			return wasSwiping;
		}
		return false;
	}

	private void dismiss(final View dismissView, final int dismissPosition, float toX) {
		dismissView.animate().translationX(toX).setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The listener and the shift are cleared before the callback because the list can
				// reuse this row view for another item.
				dismissView.animate().setListener(null);
				dismissView.setTranslationX(0);
				callback.onDismiss(listView, new int[] { dismissPosition });
			}
		});
	}
}
