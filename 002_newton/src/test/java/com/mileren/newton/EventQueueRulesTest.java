/*
 * Checks what becomes of a block that cannot be delivered: a 503 keeps it for a later retry, a 400
 * drops it, and with no network it stays queued until connectivity returns.
 */
package com.mileren.newton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

/** What happens to a block of events that can't be delivered. */
public class EventQueueRulesTest extends BackendTest {

    /**
     * Four events plus the session start fill one five-event block, so the first call here sends
     * at once.
     */
    private static void sendFourEvents(Newton newton, String name) throws Exception {
        for (int i = 0; i < 4; i++) {
            newton.sendEvent(name);
        }
    }

    @Test
    public void aBlockThatFailsOnTheServerIsSentAgainLater() throws Exception {
        backend.failNext("events/track_bulk", 503, 1);
        Newton newton = startNewton();
        sendFourEvents(newton, "kept");
        assertTrue(backend.awaitTrue(() -> backend.requests("events/track_bulk").size() == 1));
        // The failed request stored nothing on the stub.
        assertEquals(0, backend.events().size());

        // 5 = four kept events plus the session start, arriving only after a retry succeeds.
        flushQueueUntil(() -> backend.events().size() == 5);

        List<JsonObject> events = backend.awaitEvents(5);
        assertEquals(5, events.size());
        assertEquals(503, backend.requests("events/track_bulk").get(0).status);
    }

    @Test
    public void aBlockTheServerRejectsIsDropped() throws Exception {
        backend.failNext("events/track_bulk", 400, 1);
        Newton newton = startNewton();
        sendFourEvents(newton, "rejected");
        assertTrue(backend.awaitTrue(() -> backend.requests("events/track_bulk").size() == 1));

        // The dropped block held the session start too, so only these four reach the stub.
        sendFourEvents(newton, "later");
        flushQueue();

        List<JsonObject> events = backend.awaitEvents(4);
        assertEquals(4, events.size());
        for (JsonObject event : events) {
            assertEquals("later", event.get("name").getAsString());
        }
    }

    @Test
    public void withoutANetworkEventsStayQueued() throws Exception {
        Newton newton = startNewton();
        HostApp.setNetworkConnected(false);
        sendFourEvents(newton, "offline");
        // Offline, even a full block is not sent.
        assertEquals(0, backend.requests("events/track_bulk").size());

        HostApp.setNetworkConnected(true);
        flushQueue();

        assertEquals(5, backend.awaitEvents(5).size());
    }
}
