/*
 * Starts the app with Robolectric's shadow told that the ad id service action cannot be bound,
 * before the inherited startup runs, so any bind attempt during startup is refused rather than
 * left hanging.
 */
package com.ixlebex.idolinkz;

import org.robolectric.Shadows;

/**
 * The app as Robolectric runs it in tests: the device has no Google Play services, so the ad id
 * service that the Facebook SDK binds to is not there.
 */
public class TestIdolinkzApplication extends IdolinkzApplication {

    @Override
    public void onCreate() {
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
