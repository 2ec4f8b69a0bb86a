/*
 * Checks the events the SDK queues and the fields they reach the stub with: custom events,
 * attached sessions, timed events with heartbeats, flows and ranked content. Each test counts the
 * session start in the number it awaits; a block of five goes out by itself, while smaller ones go
 * out only after flushQueue.
 */
package com.mileren.newton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ComponentCallbacks2;

import com.google.gson.JsonObject;
import com.mileren.newton.events.AttachSession;
import com.mileren.newton.events.RankingEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Locale;

public class EventsTest extends BackendTest {

    @Test
    public void customEventsFollowTheSessionStartInOneBlock() throws Exception {
        Newton newton = startNewton();
        SimpleObject data = new SimpleObject();
        data.setString("screen", "home");
        // Four custom events plus the session start make five, a full block, so no flush is
        // needed.
        newton.sendEvent("opened");
        for (int i = 0; i < 3; i++) {
            newton.sendEvent("tap", data);
        }

        List<JsonObject> events = backend.awaitEvents(5);
        assertEquals(5, events.size());
        JsonObject start = ofType(events, "start session").get(0);
        assertEquals(newton.getSessionId(), start.get("session_id").getAsString());
        assertEquals(newton.getUserToken(), start.get("user_id").getAsString());
        List<JsonObject> custom = ofType(events, "custom event");
        assertEquals(4, custom.size());
        // Index 3 is the last tap; index 0 is opened, which carries no data.
        assertEquals("home", custom.get(3).getAsJsonObject("custom_data").get("screen").getAsString());
    }

    @Test
    public void attachedSessionsAreSentWhenTheQueueTimesOut() throws Exception {
        Newton newton = startNewton();
        newton.attachSession("peer-session", "U_peer", AttachSession.AttachType.PEER);
        newton.attachMasterSession("master-session", "N_master");
        // The session start and two attachments are short of a block, so nothing has gone out yet.
        assertEquals(0, backend.events().size());

        flushQueue();

        // 3 = the session start plus the two attachments, in the order they were made.
        List<JsonObject> attached = ofType(backend.awaitEvents(3), "attached session");
        assertEquals(2, attached.size());
        assertEquals("peer", attached.get(0).get("attach_session_type").getAsString());
        assertEquals("U_peer", attached.get(0).get("attach_user_id").getAsString());
        assertEquals("master-session", attached.get(1).get("attach_session_id").getAsString());
        assertEquals("master", attached.get(1).get("attach_session_type").getAsString());
    }

    @Test
    public void aTimedEventBeatsWhileItRuns() throws Exception {
        Newton newton = startNewton();
        newton.timedEventStart("reading");
        assertTrue(newton.isTimedEventRunning("reading"));
        // One full interval of main-looper time fires exactly one heartbeat before the stop.
        idle(BuildConfig.DEFAULT_HEARTBEAT_INTERVAL);
        newton.timedEventStop("reading");
        assertTrue(!newton.isTimedEventRunning("reading"));
        flushQueue();

        // 4 = session start, timer start, one heartbeat and timer stop.
        List<JsonObject> events = backend.awaitEvents(4);
        assertEquals(1, ofType(events, "timer start").size());
        JsonObject beat = ofType(events, "timer heartbeat").get(0);
        assertEquals("reading", beat.getAsJsonArray("timers").get(0).getAsString());
        // period is the interval in whole seconds, the millisecond constant divided by 1000.
        assertEquals(BuildConfig.DEFAULT_HEARTBEAT_INTERVAL / 1000, beat.get("period").getAsInt());
        assertTrue(ofType(events, "timer stop").get(0).has("delta"));
    }

    @Test
    public void aTimerBeatsOncePerPeriodAcrossResumesAndATripToBackground() throws Exception {
        Newton newton = startNewton();
        newton.timedEventStart("watching");
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // Half an interval passes; then TRIM_MEMORY_UI_HIDDEN signals the UI is hidden, and the
        // resume reaches onAppForeground through the lifecycle listener.
        idle(BuildConfig.DEFAULT_HEARTBEAT_INTERVAL / 2);
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        host.pause().resume();
        // In all 1/2 + 9/4 = 11/4 intervals pass, so a timer that keeps its period through the
        // trip beats twice, at 1 and 2 intervals, and not at 3.
        idle(BuildConfig.DEFAULT_HEARTBEAT_INTERVAL * 9 / 4);
        newton.timedEventStop("watching");
        // Polls until the stop event has arrived, since sending takes real time.
        flushQueueUntil(() -> !ofType(backend.events(), "timer stop").isEmpty());

        assertEquals(2, ofType(backend.events(), "timer heartbeat").size());
    }

    @Test
    public void theEventsOfAFlowCarryOneFlowId() throws Exception {
        Newton newton = startNewton();
        newton.flowBegin("checkout");
        newton.flowStep("address");
        newton.flowSucceed();
        newton.flowBegin("upgrade");
        newton.flowCancel("later");
        flushQueue();

        // 6 = session start plus five flow events: start, step, succeeded, start, canceled.
        List<JsonObject> events = backend.awaitEvents(6);
        String checkout = ofType(events, "flow start").get(0).get("flow_id").getAsString();
        assertEquals(checkout, ofType(events, "flow step").get(0).get("flow_id").getAsString());
        assertEquals(checkout, ofType(events, "flow succeeded").get(0).get("flow_id").getAsString());
        // A new flowBegin gets a new flow id.
        assertTrue(!checkout.equals(ofType(events, "flow canceled").get(0).get("flow_id").getAsString()));
    }

    @Test
    public void aFlowBegunOverAnotherFailsTheOldOne() throws Exception {
        Newton newton = startNewton();
        newton.flowBegin("first");
        newton.flowBegin("second");
        flushQueue();

        // 4 = session start, two flow starts, and the failed event for first.
        List<JsonObject> events = backend.awaitEvents(4);
        List<JsonObject> starts = ofType(events, "flow start");
        JsonObject failed = ofType(events, "flow failed").get(0);
        assertEquals(starts.get(0).get("flow_id").getAsString(), failed.get("flow_id").getAsString());
        // The failed event names, in custom_data, the flow that replaced it.
        assertEquals(starts.get(1).get("flow_id").getAsString(),
                failed.getAsJsonObject("custom_data").get("started-flow-id").getAsString());
        try {
            newton.flowSucceed();
            // The first flowSucceed ends second; the next one finds no flow and must throw.
            newton.flowSucceed();
            fail("a flow step with no flow begun must be refused");
        } catch (Exception expected) {
            assertEquals("No active flow found.", expected.getMessage());
        }
    }

    @Test
    public void rankedContentIsSentAndShortIdsAreRefused() throws Exception {
        Newton newton = startNewton();
        newton.rankContent("article-7", RankingEvent.RankingScope.SOCIAL, 2.5);
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            newton.rankContent("article-8", RankingEvent.RankingScope.EDITORIAL);
        } finally {
            Locale.setDefault(device);
        }
        try {
            // Two characters is under the three-character minimum, so the call throws and queues
            // nothing.
            newton.rankContent("ab", RankingEvent.RankingScope.SOCIAL);
            fail("a content id under three characters must be refused");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().startsWith("rankContent: content_id not valid"));
        }
        flushQueue();

        // 3 = session start plus the two accepted rankings.
        List<JsonObject> ranked = ofType(backend.awaitEvents(3), "rank content");
        assertEquals(2, ranked.size());
        assertEquals("article-7", ranked.get(0).get("content_id").getAsString());
        assertEquals("social", ranked.get(0).get("scope").getAsString());
        // A delta of 0 demands the exact multiplier.
        assertEquals(2.5, ranked.get(0).get("multiplier").getAsDouble(), 0);
        assertEquals("editorial", ranked.get(1).get("scope").getAsString());
    }
}
