/*
 * Checks that tapping login with a username but an empty password shows the empty-field toast and
 * opens no other screen, with Robolectric building the login screen inside the JVM.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emptyPasswordIsRefusedBeforeAnyRequest() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_username)).setText("alice");

        activity.findViewById(R.id.loginBtn).performClick();

        assertEquals(activity.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity returns null when nothing was started, so the user stays on the
        // login screen.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
