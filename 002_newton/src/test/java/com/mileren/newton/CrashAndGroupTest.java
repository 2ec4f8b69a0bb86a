/*
 * Checks two behaviours against the stub: an uncaught exception is reported to a crash collector
 * before the previous default handler receives it, and the distribution group, from manifest
 * meta-data or setDistributionGroup, travels in the auth fields of bulk event requests until an
 * invalid value removes it.
 */
package com.mileren.newton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.backend.BackendStub;

public class CrashAndGroupTest extends BackendTest {

    /** Sends count events and waits for the block they close to reach the stand-in. */
    private List<BackendStub.Request> sendBlock(Newton newton, int count, int block) throws Exception {
        for (int i = 0; i < count; i++) {
            newton.sendEvent("grouped");
        }
        // block is the running total of track_bulk requests, so successive calls wait for 1, 2 and
        // 3.
        assertTrue(backend.awaitTrue(() -> backend.requests("events/track_bulk").size() == block));
        return backend.requests("events/track_bulk");
    }

    @Test
    public void anUncaughtExceptionIsReportedAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A second stub on port 80 collects crash reports, apart from the per-test backend.
        BackendStub collector = new BackendStub(null).start(80);
        // the platform's handler kills the process, so the report must be sent by then
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(collector.crashReports().isEmpty() ? null : ex));
        try {
            startNewton();
            Error crash = new OutOfMemoryError("crash-marker");
            // Thrown on a separate thread so it goes uncaught and reaches the default handler
            // chain; join waits until the handlers have run.
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            worker.join();

            // handedOn holds null if the report was not yet stored when the handler ran, so this
            // also checks that the report comes first.
            assertSame(crash, handedOn.get(0));
            assertTrue(collector.awaitTrue(() -> !collector.crashReports().isEmpty()));
            Map<String, String> report = collector.crashReports().get(0);
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), report.get("pkg"));
            assertTrue(report.get("stacktrace").contains("crash-marker"));
            assertEquals(NewtonUtils.getUserAgent(), report.get("ua"));
            assertTrue(report.containsKey("logcat"));
            // Nothing extra was set, so the field is present but empty.
            assertEquals("", report.get("extra_info"));
        } finally {
            collector.stop();
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void theDistributionGroupGoesInEveryRequestUnlessInvalid() throws Exception {
        HostApp.putMetaData("distribution_group", "beta-1.2");
        Newton newton = startNewton();
        assertEquals("beta-1.2", newton.getDistributionGroup());

        // Four events plus the session start make the first five-event block; later blocks need
        // five events each.
        assertEquals("beta-1.2", sendBlock(newton, 4, 1).get(0).authField("group"));
        newton.setDistributionGroup("store.7");
        assertEquals("store.7", sendBlock(newton, 5, 2).get(1).authField("group"));
        newton.setDistributionGroup("beta group");
        // A group with a space is refused, so the request carries no group field.
        assertNull(sendBlock(newton, 5, 3).get(2).authField("group"));
        newton.setDistributionGroup(null);
        // null resets the group to the default name.
        assertEquals("__DEFAULT__", newton.getDistributionGroup());
    }
}
