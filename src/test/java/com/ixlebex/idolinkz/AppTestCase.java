package com.ixlebex.idolinkz;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.annotation.LooperMode;

import stubs.server.StubServers;

/** Tests that run the app against the stub API and chat servers, each test on a freshly seeded store. */
@RunWith(AppTestCase.Runner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

    /**
     * Robolectric's framework jar holds a few of Android's own org.apache.http classes, which do not fit the
     * Apache HttpClient that the app uses (an https upload fails to link). On a device the legacy library is one
     * consistent copy; this runner likewise takes the whole package from the class path, where the pom puts
     * HttpClient before android-all.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    private static final List<ServiceController<?>> services = new ArrayList<>();

    @BeforeClass
    public static void startServers() {
        StubServers.ensureRunning();
    }

    @Before
    public void resetStore() {
        StubServers.reset();
    }

    @After
    public void stopServices() {
        try {
            for (ServiceController<?> service : services) {
                service.destroy();
            }
        } finally {
            services.clear();
        }
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through the login screen and returns the intent it starts. */
    static Intent logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_username)).setText(username);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        waitFor("login", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return Shadows.shadowOf(login).getNextStartedActivity();
    }

    /** Starts an activity as Android does, and creates the services that it asks for. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        startRequestedServices();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static void startRequestedServices() {
        Intent service;
        while ((service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                services.add(Robolectric.buildService((Class<Service>) Class.forName(service.getComponent().getClassName()), service)
                        .create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
