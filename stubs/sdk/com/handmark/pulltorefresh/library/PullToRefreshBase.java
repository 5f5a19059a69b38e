// Stand-in for handmark's pull-to-refresh widget (this app's fork, with getIsRefreshing,
// setIsRefreshing and setRefreshableViewBackgroudTransparency): a drag down at the top of the
// refreshable view (and, in Mode.BOTH, up at its bottom) past a threshold shows the header (or
// footer) with its labels and calls onRefresh; onRefreshComplete hides it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows its header or footer as a single text label switched between GONE and VISIBLE, with no
 * scrolling or animation, unlike the library, which scrolls the loading layout into view. Mode has
 * only two values here, where the library also has DISABLED, PULL_FROM_START, PULL_FROM_END and
 * MANUAL_REFRESH_ONLY.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public enum Mode {
		PULL_DOWN_TO_REFRESH, BOTH
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL = 0;
	private static final int RELEASE = 1;
	private static final int REFRESHING = 2;

	private T mRefreshableView;
	private LoadingLayout mHeader;
	private LoadingLayout mFooter;
	private LoadingLayout mPulling;
	private Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mIsRefreshing;
	private float mDownY;
	private int mTouchSlop;
	private float mThreshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = 60 * getResources().getDisplayMetrics().density;
		mHeader = new LoadingLayout(context);
		mFooter = new LoadingLayout(context);
		mRefreshableView = createRefreshableView(context);
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addLoadingLayouts(mHeader, mFooter);
	}

	protected abstract T createRefreshableView(Context context);

	// Header above the refreshable view, footer below it.
	protected void addLoadingLayouts(View header, View footer) {
		super.addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	// Children declared inside the widget in a layout go into the refreshable view.
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
		return new ILoadingLayout() {
			public void setPullLabel(CharSequence label) {
				setLabel(PULL, label);
			}

			public void setRefreshingLabel(CharSequence label) {
				setLabel(REFRESHING, label);
			}

			public void setReleaseLabel(CharSequence label) {
				setLabel(RELEASE, label);
			}

			private void setLabel(int state, CharSequence label) {
				if (includeStart) {
					mHeader.mLabels[state] = label;
				}
				if (includeEnd) {
					mFooter.mLabels[state] = label;
				}
			}
		};
	}

	public boolean getIsRefreshing() {
		return mIsRefreshing;
	}

	public void setIsRefreshing(boolean isRefreshing) {
		mIsRefreshing = isRefreshing;
	}

	public boolean isFooterShown() {
		return mFooter.isOpen();
	}

	public void onRefreshComplete() {
		mHeader.close();
		mFooter.close();
	}

	public void setRefreshableViewBackgroudTransparency() {
		mRefreshableView.setBackgroundColor(Color.TRANSPARENT);
	}

	// Takes the touch from the refreshable view once a drag starts a pull at one of its ends.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
			mPulling = null;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && mPulling == null && !mHeader.isOpen() && !mFooter.isOpen()) {
			float distance = event.getY() - mDownY;
			if (distance > mTouchSlop && !mRefreshableView.canScrollVertically(-1)) {
				mPulling = mHeader;
			} else if (distance < -mTouchSlop && mMode == Mode.BOTH && !mRefreshableView.canScrollVertically(1)) {
				mPulling = mFooter;
			}
		}
		return mPulling != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!onInterceptTouchEvent(event)) {
			return true;
		}
		// A pull counts as released once it passes a fixed 60 dp, where the library uses the size
		// of the loading layout.
		boolean released = Math.abs(event.getY() - mDownY) > mThreshold;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			mPulling.open(released ? RELEASE : PULL);
		} else if (event.getAction() == MotionEvent.ACTION_UP && released) {
			mPulling.open(REFRESHING);
			mPulling = null;
			// The listener is called with no null check, unlike the library, which skips the call
			// when no listener is set.
			mOnRefreshListener.onRefresh(this);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mPulling.close();
			mPulling = null;
		}
		return true;
	}

	// A loading layout: a label that is shown while pulling or refreshing, and takes no room otherwise.
	static class LoadingLayout extends FrameLayout {
		CharSequence[] mLabels = { "Pull to refresh", "Release to refresh", "Refreshing..." };
		private TextView mText;

		LoadingLayout(Context context) {
			super(context);
			mText = new TextView(context);
			mText.setGravity(Gravity.CENTER);
			mText.setVisibility(GONE);
			addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		void open(int state) {
			mText.setText(mLabels[state]);
			mText.setVisibility(VISIBLE);
		}

		void close() {
			mText.setVisibility(GONE);
		}

		boolean isOpen() {
			return mText.getVisibility() == VISIBLE;
		}
	}
}
