/*
 * Shows a title-less exit confirmation whose yes and no buttons both report to one caller-supplied
 * click listener, which has to tell them apart by view id. The listener is read only when the view
 * is created, so setOnClickListener must be called before the dialog is shown; setting it later
 * leaves the buttons bound to the earlier value. Back presses and outside touches do nothing, the
 * dialog dismisses itself on pause, and it keeps no saved state.
 */
package com.valnolix.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.valnolix.R;

public class ExitDialog extends DialogFragment {
    private Button yesBtn;
    private Button noBtn;
    private View.OnClickListener listener;

    public void setOnClickListener(View.OnClickListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                // empty
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_exit, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        yesBtn = (Button) view.findViewById(R.id.dialog_exit_bt_yes);
        noBtn = (Button) view.findViewById(R.id.dialog_exit_bt_no);

        yesBtn.setOnClickListener(listener);
        noBtn.setOnClickListener(listener);
    }

    /**
     * Saves no instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // don't call super
    }

    /**
     * Dismisses the dialog whenever it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // A paused dialog is gone when the screen returns, so the caller has to show it again if
        // the question is still open.
        dismiss();
    }
}
