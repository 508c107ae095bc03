/*
 * Stand-in for ActionBar-PullToRefresh, which no registry here serves: a small replacement written
 * from the app's calls. A frame around pullable content; ActionBarPullToRefresh's setup gives it
 * the attacher that recognises the pull and keeps the refreshing state.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
	private PullToRefreshAttacher attacher = new PullToRefreshAttacher(this, null);

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setAttacher(PullToRefreshAttacher attacher) {
		this.attacher = attacher;
	}

	public void setRefreshing(boolean refreshing) {
		attacher.setRefreshing(refreshing);
	}

	public boolean isRefreshing() {
		return attacher.isRefreshing();
	}

	/**
	 * Only clears the flag; the real library also hides its refresh header.
	 */
	public void setRefreshComplete() {
		attacher.setRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return attacher.onTouch(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Taking the down event lets a pull start on an area that no child handles.
		return attacher.onTouch(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
	}
}
