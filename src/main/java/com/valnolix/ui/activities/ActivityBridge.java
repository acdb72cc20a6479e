/*
 * Exposes the application object and the shared-preferences helper that an activity holds to code
 * that only has this interface.
 */
package com.valnolix.ui.activities;

import com.valnolix.core.BluetoothApplication;
import com.valnolix.utils.SharedPreferencesHelper;

//gives access from BaseActivity everywhere
public interface ActivityBridge {

    BluetoothApplication getBluetoothApplicationContext();


    SharedPreferencesHelper getSharedPreferencesHelper();


}
