/*
 * Hosts one Top20Fragment under a toolbar whose up arrow behaves like back.
 */
package com.ixlebex.idolinkz;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.ixlebex.idolinkz.fragment.Top20Fragment;

/**
 * Ranking screen: extra "type" (0 top idol, 1 favorite idol, 2 top billionaire) goes to
 * Top20Fragment as its argument, extra "title" is shown in the toolbar.
 */
public class TopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up acts exactly like back and returns to whatever screen opened this one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // After recreation the fragment manager restores the fragment that was already added, so
        // adding it only on first creation avoids a second copy in the container.
        if (savedInstanceState == null) {
            Top20Fragment fragment = new Top20Fragment();
            // The whole extras bundle is passed, so the fragment reads type from its arguments.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    // Top20Fragment hides the action_profile item of this menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
}
