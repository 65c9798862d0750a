package com.quavano.driver_id;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.quavano.driver_id.Managers.ProcessingManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.GTHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import fleetserver.FleetServer;

/** Starts the fleet server stand-in on the port the app's settings name and resets the app's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String EMAIL = "driver@fleet.example";
    protected static final String PASSWORD = "Drive#2026";
    protected static final String VAN = "8218501c-0e71-4db6-9743-899db8d29193";
    protected static final String TRUCK = "3f2c9a7e-5b1d-4c8e-9f60-2a7d4e1b8c35";

    protected FleetServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reset(GTHelper.getInstance());
        reset(ProcessingManager.getInstance());
        server = new FleetServer().start(FleetServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in as an earlier install did and gives its token; the app's state is then as new. */
    protected String tokenOfAnEarlierInstall() throws Exception {
        GTHelper.getInstance().retrieveUserSettings(app);
        Outcome<com.quavano.driver_id.Model.Entities.GTSignInResponse> signIn = new Outcome<>();
        new com.quavano.driver_id.Managers.UserManager().signIn(EMAIL, PASSWORD, false, app, signIn);
        String token = signIn.await().getToken();
        app.getSharedPreferences("DIDSettings", android.content.Context.MODE_PRIVATE).edit().clear().commit();
        reset(GTHelper.getInstance());
        return token;
    }

    /**
     * Gives a singleton the field values of a new instance, as a new process would have; its own
     * callbacks (inner objects bound to it) stay.
     */
    protected static void reset(Object singleton) throws Exception {
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value = field.get(fresh);
            if (value != null && value.getClass().getEnclosingClass() == singleton.getClass()) continue;
            field.set(singleton, value);
        }
    }

    /** Runs the main looper until the condition holds (server answers arrive on it); about 10 s at most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, Duration.ZERO);
    }

    /** As waitFor, moving the looper's clock on by the step each round (animations, delays, timers). */
    protected static void waitFor(String what, BooleanSupplier condition, Duration step) {
        for (int round = 0; round < 500 && !condition.getAsBoolean(); round++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            try {
                new CountDownLatch(1).await(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Collects one callback's outcome. */
    protected static class Outcome<T> implements APIClient.ItemCallback<T> {
        public final AtomicReference<T> result = new AtomicReference<>();
        public final AtomicReference<String> error = new AtomicReference<>();
        public volatile boolean done;

        @Override
        public void onResult(T value) {
            result.set(value);
            done = true;
        }

        @Override
        public void onError(String message) {
            error.set(message);
            done = true;
        }

        public T await() {
            waitFor("server answer", () -> done);
            return result.get();
        }
    }
}
