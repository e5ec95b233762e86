/*
 * Declares an AppCompat base activity whose subclasses must hand back their Toolbar, so shared
 * code can reach it without knowing the concrete activity.
 */
package com.ixlebex.idolinkz.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public abstract class BaseThemedActivity extends AppCompatActivity {

    public abstract Toolbar getToolbar();
}
