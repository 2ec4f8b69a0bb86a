/*
 * Tests start-up of the shared Newton instance through getSharedInstanceWithConfig. The secret
 * decides the outcome: the normal start gives the release environment with an anonymous, unlogged
 * user and a session, and the third test proves a refused start does not block a later valid one.
 */
package com.mileren.newton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NewtonStartTest extends BackendTest {

    @Test
    public void startsWithAnAnonymousUserAndASession() throws Exception {
        Newton newton = startNewton();

        assertTrue(newton.getVersionString().startsWith("v3.7.1"));
        assertEquals("PROD-RELEASE", newton.getEnvironmentString());
        assertFalse(newton.isUserLogged());
        assertEquals(NewtonStatus.NewtonReadableTokenType.ANONYMOUS, newton.getUserType());
        assertTrue(newton.getUserToken().startsWith("A_"));
        assertNotNull(newton.getSessionId());
    }

    @Test
    public void aSecretWithAnUnderscoreSelectsTheSandbox() throws Exception {
        // The only input that differs from a normal start is the underscore in the secret, and the
        // assertion ties that to the sandbox environment.
        assertEquals("PROD-SANDBOX", Newton.getSharedInstanceWithConfig(HostApp.prepare(), "app_secret").getEnvironmentString());
    }

    @Test
    public void aOneCharacterSecretIsRefusedAndTheStartCanBeRetried() throws Exception {
        try {
            Newton.getSharedInstanceWithConfig(HostApp.prepare(), "a");
            fail("a one-character secret must be refused");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Invalid secret"));
        }
        // Starting again after the refusal shows that the failed attempt left nothing that stops a
        // valid start.
        assertEquals("PROD-RELEASE", startNewton().getEnvironmentString());
    }
}
