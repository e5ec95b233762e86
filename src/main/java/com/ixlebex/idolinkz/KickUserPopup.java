/*
 * Shows a centered dialog for kicking one visitor, prefilled with the visitor's display name, with
 * fields for a reason and a duration picked as "HH:mm" from a 24-hour time picker. The constructor
 * builds the dialog and wires every listener, and show displays it. setCallback must be called
 * before the kick button is pressed, because a valid form with no callback does nothing and leaves
 * the dialog open. On submit, kickUser checks that both fields are filled, passes the model,
 * reason and duration text to the callback, and then dismisses the dialog.
 */
package com.ixlebex.idolinkz;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixlebex.idolinkz.model.VisitorUserModel;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

public class KickUserPopup {

    private Activity activity;

    private DialogPlus dialog;

    private EditText displayName;
    private EditText reason;
    private EditText duration;

    /**
     * Receives the confirmed kick and stays null until setCallback is called.
     */
    private KickUserCallback callback;

    public interface KickUserCallback {
        void onKickedConfirmed(VisitorUserModel model, String reason, String duration);
    }

    public KickUserPopup(Activity activity, VisitorUserModel model) {

        this.activity = activity;
        dialog = DialogPlus.newDialog(activity)
                .setContentHolder(new ViewHolder(R.layout.dialog_kick_user))
                .setCancelable(true)
                .setGravity(android.view.Gravity.CENTER)
                .create();

        displayName = (EditText) dialog.findViewById(R.id.userDisplayName);
        reason = (EditText) dialog.findViewById(R.id.kickedReason);
        duration = (EditText) dialog.findViewById(R.id.kickedDuration);

        View submitButton = dialog.findViewById(R.id.kickButton);
        View cancelButton = dialog.findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kickUser(model);
            }
        });

        // The picker opens on both click and focus: focus covers the first tap into the field, and
        // click covers later taps while it already has focus.
        duration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerForDuration();
            }
        });

        duration.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showTimePickerForDuration();
                }
            }
        });

        initWithData(model);
    }

    /**
     * Any exception while filling in the name is only logged, and the field is left empty.
     */
    private void initWithData(VisitorUserModel model) {
        try {
            displayName.setText(model.getDisplayname());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text is passed on as typed, and the only check is that it is not empty, so a reason made
     * only of spaces is accepted. An exception thrown by the callback is caught here and shown as
     * the generic error toast, and the dialog is then not dismissed.
     */
    private void kickUser(VisitorUserModel model) {
        try {
            if (isFormValid()) {
                if (callback != null) {
                    callback.onKickedConfirmed(model, reason.getText().toString(), duration.getText().toString());
                    dialog.dismiss();
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Reason & duration can not be empty.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Can not kick user.\nError occurred.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * True only when both reason and duration hold at least one character.
     */
    private boolean isFormValid() {
        boolean isValid = false;

        if (reason.getText().length() > 0 && duration.getText().length() > 0) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * The picker is prefilled from the current "HH:mm" text, so "01:30" gives hour 1 and minute
     * 30. Text that fails to parse is logged, and any part not yet parsed stays 0. The keyboard is
     * hidden first so it does not stay over the picker.
     */
    private void showTimePickerForDuration() {
        hideKeyboard();
        TimePickerDialog mTimePicker;
        int hour = 0;
        int minute = 0;
        if (duration.getText().length() > 0) {
            try {
                hour = Integer.parseInt(duration.getText().toString().substring(0, 2));
                minute = Integer.parseInt(duration.getText().toString().substring(3, duration.getText().length()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mTimePicker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // Single digits get a leading zero, so 5 and 7 become "05:07", the layout the
                // prefill parsing reads back.
                duration.setText((selectedHour > 9 ? "" : "0") + selectedHour + ":" + (selectedMinute > 9 ? "" : "0") + selectedMinute);
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.setTitle("Select Kick Duration");
        mTimePicker.show();
    }

    public void setCallback(KickUserCallback callback) {
        this.callback = callback;
    }

    private void hideKeyboard() {

        try {
            // Hide only if a view has focus
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
