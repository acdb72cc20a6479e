/*
 * Base activity that, during creation, copies the application object, its launcher and its
 * shared-preferences helper into protected fields for subclasses to use, and returns two of them
 * through the bridge interface. Subclasses must call super.onCreate before reading these fields,
 * because they stay null until then.
 */
package com.valnolix.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.valnolix.core.BluetoothApplication;
import com.valnolix.ui.Launcher;
import com.valnolix.utils.SharedPreferencesHelper;

/**
 * BaseActivity - implements methods common for other activities
 */
public class BaseActivity extends Activity implements ActivityBridge {

    /**
     * Reference to application
     */
    protected BluetoothApplication application;
    /**
     * Reference to {@link com.valnolix.ui.Launcher}
     */
    protected Launcher launcher;
    protected SharedPreferencesHelper sharedPreferencesHelper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be BluetoothApplication; any other
        // application class throws a ClassCastException here, before the other two fields are set.
        application = (BluetoothApplication) getApplicationContext();
        launcher = application.getLauncher();
        sharedPreferencesHelper = application.getSharedPreferencesHelper();
    }

    @Override
    public BluetoothApplication getBluetoothApplicationContext() {
        return application;
    }

    @Override
    public SharedPreferencesHelper getSharedPreferencesHelper() {
        return sharedPreferencesHelper;
    }

}
