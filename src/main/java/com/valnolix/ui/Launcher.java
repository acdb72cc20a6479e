/*
 * A stateless navigation helper. It starts the dashboard activity, swaps the welcome and dashboard
 * fragments into their containers, and shows the scanning, exit and connection dialogs after
 * wiring their callbacks. Each dialog method returns the instance it showed, so the caller can
 * keep it and dismiss it later.
 */
package com.valnolix.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valnolix.R;
import com.valnolix.ui.activities.DashboardActivity;
import com.valnolix.ui.callbacks.OnChangeModeListener;
import com.valnolix.ui.callbacks.OnConnectingListener;
import com.valnolix.ui.callbacks.OnScanningDialogListener;
import com.valnolix.ui.dialogs.ConnectionDialog;
import com.valnolix.ui.dialogs.ExitDialog;
import com.valnolix.ui.dialogs.ScanningDeviceDialog;
import com.valnolix.ui.fragments.DashboardFragment;
import com.valnolix.ui.fragments.WelcomeFragment;

public class Launcher {

    // Activities
    public void startDashboardActivity(Context pContext) {
        Intent lActivityIntent = new Intent(pContext,DashboardActivity.class);
        pContext.startActivity(lActivityIntent);
    }

    // Fragments
    public void startWelcomeFragment(FragmentManager pFragmentManager, OnChangeModeListener pOnChangeModeListener) {
        // Create the fragment
        WelcomeFragment lFragment = new WelcomeFragment();
        lFragment.setModeCallback(pOnChangeModeListener);
        // Add it to the activity's container
        replaceFragment(pFragmentManager, lFragment, R.id.container, false);
    }

    /**
     * Replaces the main container's content with a new DashboardFragment under
     * DashboardFragment.TAG, so callers can find it later by tag; its argument bundle starts
     * empty.
     */
    public void startDashboardFragment(FragmentManager pFragmentManager) {
        // Create bundle - here you can transfer arguments from activity to fragment
        Bundle lBundle = new Bundle();
        // Create fragment object
        DashboardFragment lDashboardFragment = new DashboardFragment();
        // Transfer bundle to fragment
        lDashboardFragment.setArguments(lBundle);
        // Add it to the activity's container
        replaceFragmentAndAddTag(pFragmentManager, lDashboardFragment, R.id.activity_main_container_main, DashboardFragment.TAG);
    }

    // Replacers
    private void replaceFragmentAndAddTag(FragmentManager pFragmentManager, Fragment pFragment, int pContainerId, String pFragmentTag) {
        // replace removes any fragments already in the container, and without addToBackStack, Back
        // does not restore the previous one.
        pFragmentManager.beginTransaction()
                .replace(pContainerId, pFragment, pFragmentTag)
                .commit();
    }

    private void replaceFragment(FragmentManager pFragmentManager, Fragment pFragment, int pContainerId, boolean pExecutePendingTransactions) {
        pFragmentManager.beginTransaction()
                .replace(pContainerId, pFragment)
                .commit();
        // Only when this is true does the transaction run before the method returns.
        // startWelcomeFragment passes false, so its fragment attaches after the call returns.
        if (pExecutePendingTransactions) {
            pFragmentManager.executePendingTransactions();
        }
    }

    // Dialogs
    public ScanningDeviceDialog startScanningDialog(FragmentManager pFragmentManager, OnScanningDialogListener pOnScanningDialogListener) {
        // Shown with a null tag, so the dialog cannot be looked up by tag; callers keep the
        // returned instance instead.
        ScanningDeviceDialog lScanDialog = new ScanningDeviceDialog();
        lScanDialog.setOnScanningDialogListener(pOnScanningDialogListener);
        lScanDialog.show(pFragmentManager, null);
        return lScanDialog;
    }

    public ExitDialog startExitDialog(FragmentManager pFragmentManager, View.OnClickListener pOnClickListener) {
        ExitDialog lExitDialog = new ExitDialog();
        lExitDialog.setOnClickListener(pOnClickListener);
        lExitDialog.show(pFragmentManager, null);
        return lExitDialog;
    }

    public ConnectionDialog startConnectionDialog(FragmentManager pFragmentManager, String pDeviceName, OnConnectingListener pOnConnectingListener) {
        Bundle lBundle = new Bundle();
        // The device name travels in the arguments under ConnectionDialog.KEY_DEVICE_NAME.
        lBundle.putString(ConnectionDialog.KEY_DEVICE_NAME, pDeviceName);
        ConnectionDialog lConnectionDialog = new ConnectionDialog();
        lConnectionDialog.setOnConnectingListener(pOnConnectingListener);
        // Arguments are set before show, so the dialog can read the device name when it is
        // created.
        lConnectionDialog.setArguments(lBundle);
        lConnectionDialog.show(pFragmentManager, null);
        return lConnectionDialog;
    }

}
