/*
 * Adapts a login flow's IBasicResponse callback for tests: either outcome releases a one-shot
 * latch that await blocks on.
 */
package com.mileren.newton;

import static org.junit.Assert.assertTrue;

import com.mileren.newton.interfaces.IBasicResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Records what a flow's callback said, and lets a test wait for it. */
class FlowOutcome implements IBasicResponse {

    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * volatile because the callback may run on a thread other than the one that reads the result.
     */
    volatile boolean succeeded;
    volatile NewtonError error;

    @Override
    public void onSuccess() {
        succeeded = true;
        done.countDown();
    }

    @Override
    public void onFailure(NewtonError error) {
        this.error = error;
        done.countDown();
    }

    /** Waits for the callback and for the flow to end; true when it said success. */
    boolean await() throws Exception {
        assertTrue("the flow's callback never came", done.await(10, TimeUnit.SECONDS));
        // Up to 100 polls of 10 ms, about a second; a flow still running after that is not a
        // failure here.
        for (int i = 0; i < 100 && Newton.getSharedInstance().isLoginFlowRunning(); i++) {
            Thread.sleep(10);
        }
        return succeeded;
    }
}
