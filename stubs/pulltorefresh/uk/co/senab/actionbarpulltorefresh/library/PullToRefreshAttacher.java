/*
 * Stand-in for ActionBar-PullToRefresh, which no registry here serves: a small replacement written
 * from the app's calls. Keeps the refreshing state of one PullToRefreshLayout and turns a pull
 * down, started while the content is at its top, into a refresh that calls the listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshAttacher {
	/** How far, in dp, the finger must travel down before the refresh starts. */
	private static final int PULL_DP = 64;

	private final ViewGroup layout;
	private final OnRefreshListener listener;
	private boolean refreshing;
	private float downY = -1;

	PullToRefreshAttacher(ViewGroup layout, OnRefreshListener listener) {
		this.layout = layout;
		this.listener = listener;
	}

	boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Only sets the flag and shows nothing, while the real library shows its header with a
	 * progress bar during a refresh.
	 */
	void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	/** Follows one touch sequence; returns true while it is taken as a pull. */
	boolean onTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = contentAtTop() ? event.getY() : -1;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0 || refreshing || event.getY() <= downY) {
				return false;
			}
			float pull = PULL_DP * layout.getResources().getDisplayMetrics().density;
			if (event.getY() - downY >= pull) {
				downY = -1;
				refreshing = true;
				if (listener != null) {
					listener.onRefreshStarted(layout);
				}
			}
			return true;
		default:
			downY = -1;
			return false;
		}
	}

	private boolean contentAtTop() {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}
