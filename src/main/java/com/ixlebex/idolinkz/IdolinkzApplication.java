/*
 * Sets up app-wide state when the process starts. The shared singleton is initialised first. Then
 * the RoboGuice base injector is created with a module that binds the Otto Bus as a singleton, so
 * every later injector lookup of Bus returns the same instance. The two preference helpers keep a
 * version code and a device token in one private preference file. Calling runUpdatesIfNecessary
 * before initGCMRegistrationID lets a version change drop the old token and have a fresh one made
 * during the same start.
 */
package com.ixlebex.idolinkz;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.ixlebex.idolinkz.config.Constants;
import com.squareup.otto.Bus;

import java.util.UUID;

import roboguice.RoboGuice;

public class IdolinkzApplication extends Application {

    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_GCM_TOKEN = "gcm_token";

    @Override
    public void onCreate() {
        super.onCreate();

        IdolinkzSingleton.initInstance();

        // One Bus for the whole app, so events cross between the screens and ChatService.
        RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Bus.class).in(Singleton.class);
                    }
                });
    }

    /**
     * Records the installed version code; a version change clears the cached push token so that
     * it is registered again.
     */
    public void runUpdatesIfNecessary() {
        SharedPreferences pref = getSharedPreferences(Constants.PREFERENCE_NAME, 0);
        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package can't be looked up, the preferences are left untouched.
            return;
        }
        // The -1 default means a first run with nothing stored also takes this branch. Example:
        // stored 5 and installed 6 stores 6 and removes the token.
        if (pref.getInt(KEY_VERSION_CODE, -1) != versionCode) {
            pref.edit().putInt(KEY_VERSION_CODE, versionCode).remove(KEY_GCM_TOKEN).commit();
        }
    }

    /**
     * Stand-in for the push service registration, which can't be had here: the device token is a
     * random id made once and kept in the preferences.
     */
    public void initGCMRegistrationID() {
        SharedPreferences pref = getSharedPreferences(Constants.PREFERENCE_NAME, 0);
        String token = pref.getString(KEY_GCM_TOKEN, null);
        // A new random UUID is made only when no token is stored, either on a first run or after a
        // version change removed it; later calls reuse the stored one.
        if (token == null) {
            token = UUID.randomUUID().toString();
            pref.edit().putString(KEY_GCM_TOKEN, token).commit();
        }
        IdolinkzSingleton.getInstance().deviceGCMToken = token;
    }
}
