/*
 * Base for tests that drive the app's screens and services under Robolectric with a paused main
 * looper, against servers that StubServers starts once per class and resets before each test.
 * Screens and services are started only through launch and startRequestedServices, which keep
 * their controllers in static lists so that endTest can close them and empty the lists. Waiting
 * works by counting work still under way: the Dispatcher shadow records each OkHttp dispatcher
 * that runs a call, the AsyncTask executor override counts unfinished tasks, and Glide's engine
 * job map is read by reflection. settle and waitFor spin the looper until those counts reach zero
 * or a condition holds.
 */
package com.ixlebex.idolinkz;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.github.nkzawa.socketio.client.IO;
import com.ixlebex.idolinkz.socket.SocketSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Reflector;

import okhttp3.Dispatcher;

import stubs.server.StubServers;

/** Tests that run the app against the stub API and chat servers, each test on a freshly seeded store. */
@RunWith(AppTestCase.Runner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = AppTestCase.ShadowDispatcher.class)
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
            // Builds on the default configuration rather than replacing it, so only this package
            // prefix changes; with its trailing dot the prefix covers every class under
            // org.apache.http.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    /** Keeps every OkHttp dispatcher that has run a call, so that a test can wait for their calls to end. */
    @Implements(value = Dispatcher.class, isInAndroidSdk = false)
    public static class ShadowDispatcher {
        /**
         * Weak keys let the dispatchers of discarded OkHttp clients be collected instead of piling
         * up across tests. The synchronized wrapper is needed because OkHttp asks for its executor
         * from whichever thread enqueues a call. Iterating a synchronized set is not itself
         * synchronized, so settle copies it while holding the same lock.
         */
        static final Set<Dispatcher> used = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

        /**
         * Robolectric injects the real Dispatcher instance that this shadow is attached to.
         */
        @RealObject private Dispatcher dispatcher;

        @Implementation
        public ExecutorService executorService() {
            // Recorded at the moment the dispatcher needs its executor, which is when it runs a
            // call, so a dispatcher that never ran a call is never counted.
            used.add(dispatcher);
            // @Direct runs the real method body and bypasses this shadow; calling
            // dispatcher.executorService() here would re-enter this method without end.
            return Reflector.reflector(DispatcherReflector.class, dispatcher).executorService();
        }

        @ForType(Dispatcher.class)
        interface DispatcherReflector {
            @Direct
            ExecutorService executorService();
        }
    }

    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * AsyncTasks handed to the executor override that have not yet finished; settle waits for this
     * to reach zero.
     */
    private static final AtomicInteger asyncTasks = new AtomicInteger();

    @BeforeClass
    public static void startServers() {
        StubServers.ensureRunning();
    }

    @Before
    public void resetStore() {
        StubServers.reset();
        // AsyncTask.execute() runs on the serial executor, as on a device; this counts the tasks still running.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count rises when a task is queued, not when it starts, so a task still waiting
            // behind another on the serial executor already keeps settle from returning.
            asyncTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    // Decrementing in finally keeps the count right when a task throws; otherwise
                    // settle would wait out its whole deadline and fail.
                    asyncTasks.decrementAndGet();
                }
            });
        });
    }

    /** Lets the replies on their way arrive, closes the screens and services, then lets their replies arrive. */
    @After
    public void endTest() {
        try {
            // Settling first lets replies that are already under way reach live screens before
            // those screens are torn down.
            settle();
            // Closes the newest screen first, as a back stack unwinds; screens that the test
            // already destroyed are skipped so that they are not destroyed a second time.
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (!screens.get(i).get().isDestroyed()) {
                    screens.get(i).close();
                }
            }
            for (ServiceController<?> service : services) {
                service.destroy();
            }
            // The second settle lets calls and tasks started by the closing screens and services
            // finish before the next test resets the store.
            settle();
            // The next test starts as a new app process would: with no chat socket yet.
            ReflectionHelpers.setStaticField(SocketSingleton.class, "instance", null);
            ReflectionHelpers.setStaticField(SocketSingleton.class, "mSocket", null);
            ((Map<?, ?>) ReflectionHelpers.getStaticField(IO.class, "managers")).clear();
        } finally {
            // Done in finally so that a failing settle cannot leave this test's controllers in the
            // static lists for the next test.
            screens.clear();
            services.clear();
        }
    }

    /**
     * Runs the main looper until no request of the app is on its way: every Retrofit call, AsyncTask and Glide
     * load has ended and what it handed to the main thread has run.
     */
    static void settle() {
        // Sixty seconds in all, checked every 20 ms, so that a stalled call fails the test with
        // the remaining counts in its message instead of hanging it.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling first runs every callback that finished work has posted; those callbacks may
            // start new calls, which the counts below then see.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            List<Dispatcher> dispatchers;
            synchronized (ShadowDispatcher.used) {
                // Copied while holding the set's lock, since another thread may add a dispatcher
                // while this loop runs.
                dispatchers = new ArrayList<>(ShadowDispatcher.used);
            }
            int calls = 0;
            for (Dispatcher dispatcher : dispatchers) {
                // Queued calls count as well, because a dispatcher caps how many calls run at
                // once, so some calls may still be waiting for a slot.
                calls += dispatcher.runningCallsCount() + dispatcher.queuedCallsCount();
            }
            int loads = glideJobs();
            // Both tests are needed. For example, when a call has just ended and posted its
            // callback, calls is 0 but the looper is not idle, so the loop runs again to handle
            // that callback.
            if (calls + asyncTasks.get() + loads == 0 && Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            assertTrue("still on their way: " + calls + " calls, " + asyncTasks.get() + " tasks, " + loads + " image loads",
                    System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static int glideJobs() {
        // Before Glide's first use there is no engine yet, and Glide.get would create one rather
        // than report that nothing is loading.
        if (!Glide.isSetup()) {
            return 0;
        }
        Object engine = ReflectionHelpers.getField(Glide.get(RuntimeEnvironment.getApplication()), "engine");
        // The engine's private jobs map is read by field name; its size is the number of image
        // loads under way.
        return ((Map<?, ?>) ReflectionHelpers.getField(engine, "jobs")).size();
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        // Twenty seconds, checked every 50 ms. The condition is evaluated on the test thread right
        // after the looper idles, so it sees whatever posted callbacks have changed.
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
        // Started with a null intent, as a launcher start would be; launch also starts any service
        // that the login screen asks for.
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.edit_username)).setText(username);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        // The click only sends the login request, and the next screen starts after the reply
        // arrives. Peeking leaves that intent queued so that the line below can take it.
        waitFor("login", () -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        return Shadows.shadowOf(login).getNextStartedActivity();
    }

    /** Starts an activity as Android does, and creates the services that it asks for. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() carries the screen through create, start, resume and visible, so the returned
        // activity is in the front and showing.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        // Must come after setup, because services requested during the screen's start-up are only
        // queued on the application shadow until they are started here.
        startRequestedServices();
        return screen.get();
    }

    /** Brings a launched screen to the front again, as Android does when the screen opened from it is left. */
    static void comeBackTo(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                // Android's lifecycle order for returning to a stopped activity. Every matching
                // controller goes through it, and an activity that was not launched here is
                // ignored.
                screen.pause().stop().restart().start().resume();
            }
        }
    }

    /** Builds a launched screen again from its saved state, as Android does when the phone is turned. */
    static Activity recreate(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) {
                // The controller swaps in the new activity instance, so later lookups in this list
                // find the new instance through the same entry.
                return screen.recreate().get();
            }
        }
        throw new AssertionError("not launched: " + activity);
    }

    /** As on Android, a service that is already running gets the new start command instead of a second instance. */
    @SuppressWarnings("unchecked")
    static void startRequestedServices() {
        Intent service;
        next:
        while ((service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            for (ServiceController<?> running : services) {
                // Matches on the class name from the intent's component, so every service intent
                // must name an explicit component.
                if (running.get().getClass().getName().equals(service.getComponent().getClassName())) {
                    // flags 0 and startId 1 are used for every start command.
                    running.withIntent(service).startCommand(0, 1);
                    // Moves on to the next intent, so a service that is already running never gets
                    // a second instance.
                    continue next;
                }
            }
            try {
                // A new service is created, given its first start command, and kept in the list so
                // that endTest destroys it.
                services.add(Robolectric.buildService((Class<Service>) Class.forName(service.getComponent().getClassName()), service)
                        .create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
