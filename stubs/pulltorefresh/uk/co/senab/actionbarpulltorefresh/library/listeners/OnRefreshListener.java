/*
 * Stand-in for ActionBar-PullToRefresh, which no registry here serves: a small replacement written
 * from the app's calls. Called by the pull-down gesture of a PullToRefreshLayout.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
	void onRefreshStarted(View view);
}
