/*
 * Base for dashboard fragments: on attach it keeps the host activity, cast to DashboardActivity,
 * so subclasses can call its methods directly.
 */
package com.valnolix.ui.fragments;

import android.app.Activity;
import android.app.Fragment;

import com.valnolix.ui.activities.DashboardActivity;

public abstract class BaseDashboardFragment extends Fragment {

    /**
     * Base Activity of all Dashboard Fragments
     */
    protected DashboardActivity activity;

    /*
     * Inheritance
	 */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (DashboardActivity) activity;
    }
}
