/*
 * Registers the fragment as a UI observer with the host activity on resume and removes it again on
 * pause.
 */
package com.valnolix.ui.fragments;

import com.valnolix.bluetooth.observers.ui.UiObserver;

public abstract class BaseObserverFragment extends BaseDashboardFragment implements UiObserver {

	/*
	 * LifeCycle
	 */

	@Override
	public void onResume() {
		super.onResume();
		activity.addFragmentObserver(this);
	}


	@Override
	public void onPause() {
		super.onPause();
		activity.removeFragmentObserver(this);
	}
}
