/*
 * Stand-in for ActionBar-PullToRefresh, which no registry here serves: a small replacement written
 * from the app's calls. from(activity).allChildrenArePullable().listener(l).setup(layout) makes a
 * pull down on the layout's content call l.onRefreshStarted.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	/**
	 * Ignores the activity, which the real library uses to place its refresh header in the action
	 * bar.
	 */
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private OnRefreshListener listener;

		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			this.listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setAttacher(new PullToRefreshAttacher(layout, listener));
		}
	}
}
