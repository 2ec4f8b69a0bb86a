package com.mileren.newton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewtonStartTest {

    @After
    public void tearDown() {
        Newton.tearDownForTest();
    }

    @Test
    public void startsWithAnAnonymousUserAndASession() throws Exception {
        Newton newton = Newton.getSharedInstanceWithConfig(HostApp.prepare(), "app-secret");

        assertTrue(newton.getVersionString().startsWith("v3.7.1"));
        assertEquals("PROD-RELEASE", newton.getEnvironmentString());
        assertFalse(newton.isUserLogged());
        assertEquals(NewtonStatus.NewtonReadableTokenType.ANONYMOUS, newton.getUserType());
        assertTrue(newton.getUserToken().startsWith("A_"));
        assertNotNull(newton.getSessionId());
    }

    @Test
    public void aSecretWithAnUnderscoreSelectsTheSandbox() throws Exception {
        assertEquals("PROD-SANDBOX", Newton.getSharedInstanceWithConfig(HostApp.prepare(), "app_secret").getEnvironmentString());
    }

    @Test
    public void aOneCharacterSecretIsRefused() {
        try {
            Newton.getSharedInstanceWithConfig(HostApp.prepare(), "a");
            fail("a one-character secret must be refused");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Invalid secret"));
        }
    }
}
