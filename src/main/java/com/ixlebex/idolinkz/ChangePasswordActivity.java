/*
 * Screen that lets a signed-in user change their password. onCreate inflates the layout, and init
 * wires the views: a checkbox toggles masking on all three fields. The button posts the old and
 * new password with the session's user id and token, but only when the new password matches its
 * confirmation. The Connection callback parses the JSON reply on the UI thread. On success it
 * shows a dialog that closes the screen; otherwise it shows a toast with the server's message.
 */
package com.ixlebex.idolinkz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.ui.BaseIdolinkz;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseIdolinkz {


    /**
     * Returns the bound toolbar; it stays null until init has run ButterKnife.bind.
     */
    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    private ProgressBar loadingView;
    private EditText oldPassword,newPassword,newPasswordConfirmation;
    private UserSessionManager session;
    private HashMap<String, String> userPrefData;
    private CheckBox passwordVisibilityToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init, because ButterKnife.bind and every findViewById
        // below look up views in it.
        setContentView(R.layout.activity_change_password);

        init();

    }
    private void init(){
        session = new UserSessionManager(this);

        // Binding has to come before setSupportActionBar, which would otherwise receive a null
        // mToolbar.
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        setTitle("Change Password");

        loadingView = (ProgressBar) findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);

        oldPassword = (EditText) findViewById(R.id.edit_cur_password);
        newPassword = (EditText) findViewById(R.id.edit_new_password);
        newPasswordConfirmation = (EditText) findViewById(R.id.edit_confirm_password);

        passwordVisibilityToggle = (CheckBox) findViewById(R.id.passwordVisibilityToggle);

        passwordVisibilityToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // When checked (b is true), the transformation is cleared so the text shows
                // plainly; when unchecked, a new PasswordTransformationMethod masks it again. The
                // same rule applies to all three fields.
                oldPassword.setTransformationMethod(b ? null: new PasswordTransformationMethod());
                newPassword.setTransformationMethod(b ? null: new PasswordTransformationMethod());
                newPasswordConfirmation.setTransformationMethod(b ? null: new PasswordTransformationMethod());

            }
        });

        Button changePassBtn = (Button) findViewById(R.id.changePassBtn);
        changePassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the two new-password fields are compared. The old password is not checked
                // here, and two empty fields count as a match and are still sent.
                if(newPasswordConfirmed())
                    changePassword(getOldPassword(),getNewPassword());
                else
                    Toast.makeText(ChangePasswordActivity.this, "Confirm new password doesn't match", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private String getOldPassword(){
        return oldPassword.getText().toString();
    }

    private String getNewPassword(){
        return newPassword.getText().toString();
    }

    private String getNewPasswordConfirmation(){
        return newPasswordConfirmation.getText().toString();
    }

    private boolean newPasswordConfirmed(){
        // Uses an exact, case-sensitive String comparison, and surrounding spaces count, so "abc "
        // does not match "abc".
        return getNewPassword().equals(getNewPasswordConfirmation());
    }

    /**
     * Builds a Connection with the callbacks below, then fills the POST parameters and starts the
     * asynchronous request. Results arrive only through the callbacks.
     */
    private void changePassword(final String oldPassword, final String newPassowrd){

        Connection conn = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackBegin(Object msg, int requestCode) {

            }

            @Override
            public void callBackOnConnect(Object msg, int responseCode) {

            }

            @Override
            public void callBackOnFailed(Object msg, int responseCode) {
                // Hiding the spinner is posted to the UI thread because the callback may run on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                    }
                });
                Toast.makeText(ChangePasswordActivity.this, "Failed on change password", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void callBackOnSuccess(Object msg, int responseCode) {

                // The success payload is cast to a String holding the response body; any other
                // type throws ClassCastException here.
                final String jsonString = (String) msg;
                ChangePasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            loadingView.setVisibility(View.GONE);

                            JSONObject jsonObj = new JSONObject(jsonString);

                            // status picks the branch. true shows a confirmation dialog whose OK
                            // button calls onBackPressed to leave the screen; false shows the
                            // server's message field.
                            boolean success = jsonObj.getBoolean("status");

                            if(success){

                                Helper.showSimpleAlertDialog(ChangePasswordActivity.this, "Password has been changed successfully", new Helper.SimpleDialogCallback() {
                                    @Override
                                    public void onOkButtonClicked() {
                                        onBackPressed();
                                    }
                                });

                            }else{

                                String message = jsonObj.getString("message");

                                Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {
                            // A reply that is not valid JSON, or that lacks status or message,
                            // only prints the stack trace; the spinner was already hidden above.
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void callBackOnFinish(Object msg, int responseCode) {

            }

            @Override
            public void showPopUpMessage(String title, String message, View.OnClickListener listener) {

            }
        }, "https://beta.service.example/index.php?r=api/userChangePassword",false,0,"Change password...");

        HashMap<String,String> params = new HashMap<>();
        // The session user's id and token identify the caller, and the old and new passwords are
        // sent exactly as typed.
        params.put("user_id",session.getUserAsModel().getId());
        params.put("token",session.getUserAsModel().getToken());
        params.put("old_password",oldPassword);
        params.put("new_password",newPassowrd);

        conn.asyncConnectRequest(params, RestClient.RequestMethod.POST);
    }

}
