/*
 * Callback that receives the new ModeEnum value when the mode changes.
 */
package com.valnolix.ui.callbacks;

public interface OnChangeModeListener {
    void onModeChange(final ModeEnum mode);
}
