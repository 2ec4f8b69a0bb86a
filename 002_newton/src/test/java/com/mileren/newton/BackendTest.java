/*
 * Gives every Robolectric test a fresh BackendStub and points the SDK's endpoint property at it
 * before the test, then tears Newton down, stops the stub and clears the property after.
 * Subclasses start the SDK with startNewton and drive time with idle and flushQueue, which run the
 * main looper ahead so queued events are sent without real waiting.
 */
package com.mileren.newton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.mileren.newton.configurations.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import stub.backend.BackendStub;

/**
 * Runs each test against a fresh backend stand-in on a free loopback port, with the SDK's
 * newton.endpoint setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    /**
     * Passed both to the stub and to the SDK's config so the two agree.
     */
    static final String SECRET = "test-secret";

    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub(SECRET).start(0);
        System.setProperty(ConfigManager.ENDPOINT_PROPERTY, backend.url());
    }

    @After
    public void stopBackend() {
        Newton.tearDownForTest();
        backend.stop();
        System.clearProperty(ConfigManager.ENDPOINT_PROPERTY);
    }

    protected Newton startNewton() throws Exception {
        return Newton.getSharedInstanceWithConfig(HostApp.prepare(), SECRET);
    }

    /** The events of one event_type, in the order they arrived. */
    protected static List<JsonObject> ofType(List<JsonObject> events, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject e : events) {
            // An event without event_type makes get return null and fails the test with a
            // NullPointerException.
            if (e.get("event_type").getAsString().equals(type)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Signs up a new account with email and password; the user is then logged in with an N_ token. */
    protected static void signUp(Newton newton, String email, String password) throws Exception {
        FlowOutcome outcome = new FlowOutcome();
        newton.getLoginBuilder().setEmail(email).setPassword(password).setOnFlowCompleteCallback(outcome)
                .getEmailSignupFlow().startLoginFlow();
        assertTrue("sign-up failed", outcome.await());
    }

    /** Lets the main looper run what the SDK posted for the next millis, e.g. the queue timeout. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the queue timeout pass, so the SDK sends what it holds. */
    protected static void flushQueue() {
        // One millisecond past the timeout, so the timer posted for it has surely come due.
        idle(BuildConfig.QUEUE_TIMEOUT_EXPIRE_DATA + 1);
    }

    /**
     * Lets queue timeouts pass until condition holds: a timeout that meets a send still under way
     * leaves the retry to the next one.
     */
    protected static void flushQueueUntil(Supplier<Boolean> condition) throws InterruptedException {
        // At most 50 rounds, each with 100 ms of real sleep so background sends can finish, about
        // 5 seconds in all; the condition is checked first, so nothing more is flushed once it
        // holds.
        for (int i = 0; i < 50 && !condition.get(); i++) {
            flushQueue();
            Thread.sleep(100);
        }
    }
}
