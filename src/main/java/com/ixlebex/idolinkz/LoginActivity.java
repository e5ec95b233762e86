/*
 * Signs a user in. The button checks that both fields are filled, then login posts the username
 * and password to the login endpoint through Connection. A JSON reply whose status is true is
 * turned into a UserModel and saved through UserSessionManager before MainActivity replaces this
 * screen. A false status shows the server's message, and an unreadable reply or a failed
 * connection shows a generic error.
 */
package com.ixlebex.idolinkz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixlebex.idolinkz.config.Connection;
import com.ixlebex.idolinkz.config.Constants;
import com.ixlebex.idolinkz.model.UserModel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText username, password;
    private ProgressBar loadingView;
    private UserSessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        session = new UserSessionManager(getApplicationContext());

        username = (EditText) findViewById(R.id.edit_username);
        password = (EditText) findViewById(R.id.edit_password);
        loadingView = (ProgressBar) findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);

        Button loginButton = (Button) findViewById(R.id.loginBtn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The username is trimmed but the password is used as typed, so a password of only
                // spaces still counts as filled.
                String user = username.getText().toString().trim();
                String pass = password.getText().toString();
                // The empty check runs before any network call, so no request is made with a blank
                // field.
                if (user.length() == 0 || pass.length() == 0) {
                    Toast.makeText(LoginActivity.this, R.string.login_empty_field, Toast.LENGTH_SHORT).show();
                } else {
                    login(user, pass);
                }
            }
        });
    }

    private void login(String user, String pass) {
        // Hidden again in both callBackOnSuccess and callBackOnFailed.
        loadingView.setVisibility(View.VISIBLE);
        Connection conn = new Connection(this, new ConnectionInterface() {
            @Override
            public void callBackOnSuccess(Object value, int code) {
                loadingView.setVisibility(View.GONE);
                try {
                    JSONObject jsonObj = new JSONObject((String) value);
                    if (jsonObj.getBoolean("status")) {
                        session.createUserLoginSession(toUserModel(jsonObj.getJSONObject("data")));
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back in
                        // MainActivity leaves the app instead of returning to the login form.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, R.string.error_connect, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void callBackOnFailed(Object value, int code) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(LoginActivity.this, R.string.error_connect, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void showPopUpMessage(String title, String msg, View.OnClickListener positive) {
            }

            @Override
            public void callBackBegin(Object value, int code) {
            }

            @Override
            public void callBackOnConnect(Object value, int code) {
            }

            @Override
            public void callBackOnFinish(Object value, int code) {
            }
        }, Constants.API_BASE_URL_API + Constants.API_MODUL_LOGIN, false, 0, "Login...");

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("username", user);
        map.put("password", pass);
        conn.asyncConnectRequest(map, RestClient.RequestMethod.POST);
    }

    /**
     * Copies the login reply's data object into a UserModel. Only is_superadmin has an explicit
     * default, false when absent. Every other field goes through Helper.getStringFromJSON, and the
     * reply's title key fills the nickname.
     */
    private static UserModel toUserModel(JSONObject data) {
        UserModel user = new UserModel();
        user.setIsSuperAdmin(data.optBoolean("is_superadmin", false));
        user.setId(Helper.getStringFromJSON(data, "user_id"));
        user.setToken(Helper.getStringFromJSON(data, "token"));
        user.setGuid(Helper.getStringFromJSON(data, "guid"));
        user.setImageUrl(Helper.getStringFromJSON(data, "profile_picture"));
        user.setDisplayName(Helper.getStringFromJSON(data, "display_name"));
        user.setUsername(Helper.getStringFromJSON(data, "username"));
        user.setNickname(Helper.getStringFromJSON(data, "title"));
        user.setAbout(Helper.getStringFromJSON(data, "about"));
        user.setGroupId(Helper.getStringFromJSON(data, "group_id"));
        user.setGender(Helper.getStringFromJSON(data, "gender"));
        user.setUrl(Helper.getStringFromJSON(data, "url"));
        user.setCity(Helper.getStringFromJSON(data, "city"));
        user.setVip(Helper.getStringFromJSON(data, "vip"));
        user.setRank(Helper.getStringFromJSON(data, "rank"));
        user.setLevel(Helper.getStringFromJSON(data, "level"));
        user.setGroup(Helper.getStringFromJSON(data, "group"));
        user.setAvatar(Helper.getStringFromJSON(data, "avatar"));
        user.setPoint(Helper.getStringFromJSON(data, "point"));
        user.setIdolList(Helper.getStringFromJSON(data, "idol_list"));
        return user;
    }
}
