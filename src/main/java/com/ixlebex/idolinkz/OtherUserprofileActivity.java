package com.ixlebex.idolinkz;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ixlebex.idolinkz.model.UserModel;

/**
 * Profile of another user, whose id comes in extra "id".
 */
public class OtherUserprofileActivity extends AppCompatActivity {

    private ImageView userImage;
    private TextView userDisplayName;
    private TextView about;
    private ProgressBar loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_userprofile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Profile");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        userImage = (ImageView) findViewById(R.id.userImage);
        userDisplayName = (TextView) findViewById(R.id.userDisplayName);
        about = (TextView) findViewById(R.id.about);
        loadingView = (ProgressBar) findViewById(R.id.loadingView);

        loadProfile(getIntent().getStringExtra("id"));
    }

    private void loadProfile(String userId) {
        loadingView.setVisibility(View.VISIBLE);
        new UserSessionManager(getApplicationContext()).fetchData(userId, this, new UserSessionManager.FetchDataCallback() {
            @Override
            public void onSuccess(UserModel user) {
                loadingView.setVisibility(View.GONE);
                userDisplayName.setText(user.getNickname());
                about.setText(user.getAbout());
                if (user.getImageUrl() != null && user.getImageUrl().length() > 0) {
                    Glide.with(OtherUserprofileActivity.this).load(user.getImageUrl()).into(userImage);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(OtherUserprofileActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
