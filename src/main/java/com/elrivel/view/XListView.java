/*
 * ListView with a pull-down refresh header and a footer that loads more when pulled up or tapped.
 * The header's visible size is the layout height of an inner body view, and the footer's pull is a
 * bottom margin. onTouchEvent grows them by finger movement divided by 1.8, and on release it
 * either starts a refresh or load or shrinks them back. A refresh or load runs until the owner
 * calls stopRefresh or stopLoadMore, for example through DensityUtil.onLoad. Pull-load stays off
 * until setPullLoadEnable(true), and the footer is attached on the first setAdapter call.
 */
package com.elrivel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivel.cgproject.R;

/**
 * 带下拉刷新头部(位置 0)和上拉加载更多底部的 ListView
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger movement is divided by this, so a 90 px drag moves the header or footer 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f; // 拖动阻尼
	private static final int PULL_LOAD_DELTA = 50; // 底部上拉超过此值(px)松开即加载

	private IXListViewListener mListener;
	/**
	 * -1 marks no tracked position; the first MOVE after that only records the point.
	 */
	private float mLastY = -1;
	private boolean mDragging; // 本次手势拉动了头部或底部

	// 头部: mHeaderBody 的高度即头部可见高度
	private View mHeaderBody, mHeaderContent, mHeaderArrow, mHeaderProgress;
	private TextView mHeaderHint, mHeaderTime;
	/**
	 * mPullRefreshing stays true from the start of a refresh until stopRefresh.
	 */
	private boolean mEnablePullRefresh = true, mPullRefreshing;

	// 底部: mFooterContent 的下边距随上拉增大
	private View mFooterView, mFooterContent, mFooterProgress;
	private TextView mFooterHint;
	/**
	 * mHasMore false shows the no-more text and blocks loading; mFooterAdded keeps addFooterView
	 * to one call.
	 */
	private boolean mEnablePullLoad, mPullLoading, mHasMore = true, mFooterAdded;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderBody = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = mHeaderBody.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = mHeaderBody.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeaderBody.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderBody.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderBody.findViewById(R.id.xlistview_header_time);
		// 外层包一层, 使高度为 0 时也能真正收起
		LinearLayout header = new LinearLayout(context);
		header.addView(mHeaderBody, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Added as not selectable, so taps on it are not item clicks; it occupies list position 0.
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// Tapping the footer is an alternative to pulling; both go through the canLoadMore check.
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer starts hidden and inert until a caller enables it.
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只添加一次, 且须在 super.setAdapter 之前
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? VISIBLE : INVISIBLE);
		// A refresh already in progress keeps its header open until stopRefresh closes it.
		if (!enable && !mPullRefreshing) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// The margin is reset so a half-pulled footer does not stay stretched.
		mFooterContent.setVisibility(enable ? VISIBLE : GONE);
		setFooterMargin(0);
		// While a load runs its progress state is kept; otherwise the hint reflects mHasMore.
		if (!mPullLoading) {
			setFooterState(mHasMore ? R.string.xlistview_footer_hint_normal
					: R.string.xlistview_footer_hint_ow);
		}
	}

	/** 直接进入刷新状态并回调 onRefresh */
	public void setAutoRefreshing() {
		// Also used for a pull-release refresh; the header opens to content height and onRefresh
		// runs at once on this thread.
		mPullRefreshing = true;
		setHeaderState(R.string.xlistview_header_hint_loading);
		setHeaderHeight(headerContentHeight());
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	public void stopRefresh() {
		// Does nothing when no refresh is running.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(R.string.xlistview_header_hint_normal);
			setHeaderHeight(0);
		}
	}

	/** @param hasMore false 时显示"没有更多了", 直到再次以 true 调用 */
	public void stopLoadMore(boolean hasMore) {
		// Clears loading even if none was running and records whether further loads are allowed.
		mPullLoading = false;
		mHasMore = hasMore;
		setFooterMargin(0);
		setFooterState(hasMore ? R.string.xlistview_footer_hint_normal
				: R.string.xlistview_footer_hint_ow);
	}

	private void startLoadMore() {
		if (!canLoadMore()) {
			return;
		}
		mPullLoading = true;
		// 0 is the loading state, not a string id.
		setFooterState(0);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private boolean canLoadMore() {
		// All three must hold: enabled, more data, and no load already running.
		return mEnablePullLoad && mHasMore && !mPullLoading;
	}

	// ---------- 头部 ----------

	private int headerContentHeight() {
		// An explicit layout height wins; otherwise the measured height is used, which is 0 before
		// layout.
		int h = mHeaderContent.getLayoutParams().height;
		return h > 0 ? h : mHeaderContent.getHeight();
	}

	private int getHeaderHeight() {
		return mHeaderBody.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderBody.getLayoutParams();
		// Clamped at 0, so pushing the header up too far cannot make the height negative.
		lp.height = Math.max(height, 0);
		mHeaderBody.setLayoutParams(lp);
	}

	private void setHeaderState(int hint) {
		boolean loading = hint == R.string.xlistview_header_hint_loading;
		mHeaderProgress.setVisibility(loading ? VISIBLE : GONE);
		mHeaderArrow.setVisibility(loading ? INVISIBLE : VISIBLE);
		// The arrow turns 180 degrees in the ready state, when a release would refresh.
		mHeaderArrow.setRotation(hint == R.string.xlistview_header_hint_ready ? 180 : 0);
		mHeaderHint.setText(hint);
	}

	// ---------- 底部 ----------

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(margin, 0);
		mFooterContent.setLayoutParams(lp);
	}

	/** hint 为 0 表示加载中 */
	private void setFooterState(int hint) {
		mFooterProgress.setVisibility(hint == 0 ? VISIBLE : GONE);
		mFooterHint.setVisibility(hint == 0 ? INVISIBLE : VISIBLE);
		if (hint != 0) {
			mFooterHint.setText(hint);
		}
	}

	// ---------- 触摸 ----------

	private boolean lastItemVisible() {
		// 尚未布局时视为全部可见
		return getChildCount() == 0 || getLastVisiblePosition() >= getCount() - 1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The start point is recorded here too, since a child may take the DOWN and onTouchEvent
		// would then first see a MOVE.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastY = ev.getRawY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 头部静止高度: 刷新中为内容高度, 否则为 0
			int rest = mPullRefreshing ? headerContentHeight() : 0;
			// Header drag applies only at the top, and either pulls down or pushes an already
			// enlarged header back. Not refreshing, with the header at 60 px and dy -90, the new
			// height is 60 - 50 = 10 px.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > rest || dy > 0)) {
				// 下拉头部
				setHeaderHeight(Math.max((int) (getHeaderHeight() + dy / OFFSET_RADIO), rest));
				if (!mPullRefreshing) {
					// Ready once the pull exceeds the content height; a release then refreshes.
					setHeaderState(getHeaderHeight() > headerContentHeight()
							? R.string.xlistview_header_hint_ready
							: R.string.xlistview_header_hint_normal);
				}
				mDragging = true;
				return true;
			}
			// The footer works the same way, but only when loading is allowed and the last row is
			// visible; pulling up (dy < 0) grows the margin, so dy -90 adds 50 px.
			if (canLoadMore() && lastItemVisible() && (getFooterMargin() > 0 || dy < 0)) {
				// 上拉底部
				setFooterMargin((int) (getFooterMargin() - dy / OFFSET_RADIO));
				// Past 50 px the footer shows the ready hint, and a release loads.
				setFooterState(getFooterMargin() > PULL_LOAD_DELTA
						? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
				// Keeps the list on its last row so the growing footer stays in view.
				setSelection(getCount() - 1);
				mDragging = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL settles the header and footer like UP but never starts a refresh or load.
			boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
			mLastY = -1;
			// A pull released below the content height closes the header, while a refresh in
			// progress keeps it at content height.
			if (getHeaderHeight() > 0) {
				if (up && mEnablePullRefresh && !mPullRefreshing
						&& getHeaderHeight() > headerContentHeight()) {
					setAutoRefreshing();
				} else if (!mPullRefreshing) {
					setHeaderState(R.string.xlistview_header_hint_normal);
				}
				setHeaderHeight(mPullRefreshing ? headerContentHeight() : 0);
			}
			if (getFooterMargin() > 0) {
				// Read before the margin is reset.
				boolean load = up && getFooterMargin() > PULL_LOAD_DELTA;
				setFooterMargin(0);
				if (load) {
					startLoadMore();
				} else if (!mPullLoading) {
					setFooterState(R.string.xlistview_footer_hint_normal);
				}
			}
			if (mDragging) {
				// 拉动已处理, 给 ListView 发送取消以免触发条目点击
				mDragging = false;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		// DOWN and any move not used for a pull fall through, so normal scrolling and clicks still
		// work.
		return super.onTouchEvent(ev);
	}
}
