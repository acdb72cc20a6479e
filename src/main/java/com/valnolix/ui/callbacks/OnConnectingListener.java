/*
 * Single-method callback that reports a close and carries no data.
 */
package com.valnolix.ui.callbacks;

public interface OnConnectingListener {
    void onClose();
}
