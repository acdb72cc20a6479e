/*
 * Callback that reports either a chosen MonDevice or a cancellation to its implementer.
 */
package com.valnolix.ui.callbacks;

import com.valnolix.network.model.MonDevice;

public interface OnScanningDialogListener {
    void onDeviceClick(final MonDevice item);
    void onCancel();
}
