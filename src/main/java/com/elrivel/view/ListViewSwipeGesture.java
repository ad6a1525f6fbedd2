/*
 * Touch listener for a ListView that tells horizontal row swipes apart from vertical scrolls and
 * taps. ACTION_DOWN records the start point and the row under it. The first move past the touch
 * slop fixes the direction, and a horizontal one takes the gesture from the list and drags the row
 * with the finger. On release the row animates back and the distance picks the full, half or no
 * callback, while a tap on a data row goes to OnClickListView in place of the list's own click.
 * performDismiss is separate: it collapses a row's height and then reports the row through
 * onDismiss.
 */
package com.elrivel.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView 条目横向滑动手势: 滑过行宽 1/3 为半滑, 3/4 为全滑, 轻点为点击.
 * 位置均为 ListView 位置(含列表头).
 */
public class ListViewSwipeGesture implements View.OnTouchListener {

	/**
	 * The only swipe type value defined here; SwipeType holds it but this class does not read it.
	 */
	public static final int Double = 2;

	/**
	 * Duration in milliseconds of the slide-back and collapse animations.
	 */
	private static final long ANIM_TIME = 200;

	public interface TouchCallbacks {
		void FullSwipeListView(int position);

		void HalfSwipeListView(int position);

		void OnClickListView(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	/** 滑动类型 */
	public int SwipeType = Double;

	private final ListView mListView;
	private final TouchCallbacks mCallbacks;
	/**
	 * Platform touch slop in pixels; movement within it counts as not having moved.
	 */
	private final int mSlop;

	private float mDownX, mDownY;
	private int mDownPosition = ListView.INVALID_POSITION;
	/**
	 * mDownView is the row being touched; mSlidingView is the row whose slide-back may still be
	 * running.
	 */
	private View mDownView, mSlidingView;
	/**
	 * mMoved is set once the slop is first exceeded and the direction fixed; mSwiping means that
	 * direction was horizontal on a data row.
	 */
	private boolean mMoved, mSwiping;

	public ListViewSwipeGesture(ListView listView, TouchCallbacks callbacks, Activity activity) {
		mListView = listView;
		mCallbacks = callbacks;
		mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	/**
	 * Excludes headers and footers: with 1 header, 1 footer and getCount 12, positions 1 to 10 are
	 * data rows.
	 */
	private boolean isDataRow(int position) {
		return position != ListView.INVALID_POSITION
				&& position >= mListView.getHeaderViewsCount()
				&& position < mListView.getCount() - mListView.getFooterViewsCount();
	}

	/** 给列表发一个取消事件, 让它停止自身的处理 */
	private void cancelList(MotionEvent ev) {
		// A copy of the current event is sent and then recycled, so the event itself is left
		// untouched.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		mListView.onTouchEvent(cancel);
		cancel.recycle();
	}

	private void slideBack(View view) {
		mSlidingView = view;
		// The animation is started but not waited for; the next ACTION_DOWN cancels it and snaps
		// the row to 0.
		view.animate().translationX(0).setDuration(ANIM_TIME);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (mSlidingView != null) {
				// 新的触摸直接结束未完成的回弹
				mSlidingView.animate().cancel();
				mSlidingView.setTranslationX(0);
				mSlidingView = null;
			}
			mDownX = ev.getRawX();
			mDownY = ev.getRawY();
			mMoved = mSwiping = false;
			// pointToPosition takes coordinates relative to the list, while the distance start
			// point uses raw screen coordinates.
			mDownPosition = mListView.pointToPosition((int) ev.getX(), (int) ev.getY());
			// getChildAt takes an index among visible children, hence the offset by the first
			// visible position; a touch on a header or footer gets no row to drag.
			mDownView = isDataRow(mDownPosition) ? mListView.getChildAt(mDownPosition
					- mListView.getFirstVisiblePosition()) : null;
			// Returning false lets the list see the down event and scroll or click normally until
			// a swipe is detected.
			return false;
		case MotionEvent.ACTION_MOVE: {
			// No recorded down, for example after reset, means this gesture is ignored.
			if (mDownPosition == ListView.INVALID_POSITION) {
				return false;
			}
			float dx = ev.getRawX() - mDownX, dy = ev.getRawY() - mDownY;
			if (!mMoved && (Math.abs(dx) > mSlop || Math.abs(dy) > mSlop)) {
				// 首次越过阈值时决定方向
				mMoved = true;
				// Horizontal wins only when strictly larger than vertical, so an exact diagonal
				// scrolls. A first move that goes vertical still sets mMoved, so the gesture
				// cannot become a swipe later.
				if (mDownView != null && Math.abs(dx) > Math.abs(dy)) {
					mSwiping = true;
					// Stops parent views from taking the gesture, and the cancel makes the list
					// drop its own scroll or pressed state.
					mListView.requestDisallowInterceptTouchEvent(true);
					cancelList(ev);
				}
			}
			if (mSwiping) {
				// The row follows the finger one to one, in either direction.
				mDownView.setTranslationX(dx);
				return true;
			}
			return false;
		}
		case MotionEvent.ACTION_UP: {
			// Copies are taken before reset clears the fields.
			int position = mDownPosition;
			View view = mDownView;
			float dx = ev.getRawX() - mDownX, dy = ev.getRawY() - mDownY;
			// A tap requires that the slop was never exceeded and the finger ended within it.
			boolean swiping = mSwiping, tap = !mMoved && Math.abs(dx) <= mSlop
					&& Math.abs(dy) <= mSlop;
			reset();
			if (swiping) {
				// Falls back to the list width if the row has no measured width yet.
				int width = view.getWidth() > 0 ? view.getWidth() : mListView.getWidth();
				float distance = Math.abs(dx);
				// For a 600 px row, 450 px or more is a full swipe and 200 px up to under 450 a
				// half swipe; less fires nothing. The row slides back in every case.
				if (distance >= width * 3 / 4f) {
					slideBack(view);
					mCallbacks.FullSwipeListView(position);
				} else {
					slideBack(view);
					if (distance >= width / 3f) {
						mCallbacks.HalfSwipeListView(position);
					}
				}
				return true;
			}
			// A down on a header or footer still records its position, so the data-row check is
			// needed here; those taps are left to the list.
			if (tap && isDataRow(position)) {
				// 自行处理点击, 取消列表的条目点击以免重复打开
				cancelList(ev);
				// The callback receives the list position, headers included.
				mCallbacks.OnClickListView(position);
				return true;
			}
			return false;
		}
		case MotionEvent.ACTION_CANCEL:
			if (mSwiping) {
				// A swipe cut off by the parent still returns the row to rest.
				slideBack(mDownView);
			}
			reset();
			return false;
		}
		return false;
	}

	private void reset() {
		mDownPosition = ListView.INVALID_POSITION;
		mDownView = null;
		mMoved = mSwiping = false;
	}

	/** 收起该行高度后回调 onDismiss, 再恢复行的高度与位移 */
	public void performDismiss(final View child, final int position) {
		// Without a view or layout params there is nothing to animate, so the callback fires at
		// once.
		if (child == null || child.getLayoutParams() == null) {
			mCallbacks.onDismiss(mListView, new int[] { position });
			return;
		}
		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		// The original height, which may be a wrap or match constant, is restored after the
		// collapse, so a recycled row comes back at its normal size.
		final int oldHeight = lp.height;
		// 收到 1 而非 0: ListView 把 0 高度当作 wrap_content
		ValueAnimator anim = ValueAnimator.ofInt(Math.max(child.getHeight(), 1), 1)
				.setDuration(ANIM_TIME);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				child.setLayoutParams(lp);
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				lp.height = oldHeight;
				child.setLayoutParams(lp);
				child.setTranslationX(0);
				// Reported after the height and offset are restored, so adapter changes made in
				// the callback see the row at its normal state.
				mCallbacks.onDismiss(mListView, new int[] { position });
			}
		});
		anim.start();
	}
}
