package com.ixlebex.idolinkz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixlebex.idolinkz.fragment.FriendListFragment;
import com.ixlebex.idolinkz.fragment.FriendRequestFragment;

import roboguice.activity.RoboActionBarActivity;

public class FriendActivity extends RoboActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Friends");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.requestContainer, new FriendRequestFragment())
                    .add(R.id.container, new FriendListFragment()).commit();
        }
    }
}
