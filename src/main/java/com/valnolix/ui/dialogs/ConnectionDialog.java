/*
 * Shows a non-cancellable "Connecting to <name>" dialog whose only exit is its close control. The
 * device name is read from the fragment arguments under KEY_DEVICE_NAME, so a caller must set
 * those arguments before the view is created. Pressing close stops the application's current mode,
 * then notifies the OnConnectingListener, then dismisses the dialog.
 */
package com.valnolix.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valnolix.R;
import com.valnolix.core.BluetoothApplication;
import com.valnolix.ui.callbacks.OnConnectingListener;

public final class ConnectionDialog extends DialogFragment {
    public static final String KEY_DEVICE_NAME = "device_name";
    private OnConnectingListener onConnectingListener;

    public void setOnConnectingListener(OnConnectingListener listener) {
        onConnectingListener = listener;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_connection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the arguments lack KEY_DEVICE_NAME, getString returns null and string concatenation
        // makes the text read "Connecting to null".
        String deviceName = getArguments().getString(KEY_DEVICE_NAME);
        TextView textView = (TextView) view.findViewById(R.id.dialog_connection_to);
        textView.setText("Connecting to " + deviceName);
        view.findViewById(R.id.dialog_tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onStop runs before onClose, and an exception from either is only printed. If
                // onStop throws, onClose is skipped, but the dismiss below still runs, so pressing
                // close always closes the dialog.
                try {
                    ((BluetoothApplication) (getActivity().getApplication())).getCurrentMode().onStop();
                    onConnectingListener.onClose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ConnectionDialog.this.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses are swallowed and outside touches are ignored, so the close control is the
        // only way the user leaves this dialog.
        Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
