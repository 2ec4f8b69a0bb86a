/*
 * Covers the user state of the shared Newton instance. It tests token refresh through auto-login
 * and syncUserState, how a refused refresh is reported or turned into a logout, transient tokens,
 * meta info, snowplow user data, logout, user delete, added email identities, and the rule that
 * one login flow runs at a time. transientToken and metaInfo wrap their callbacks in a
 * CompletableFuture with a ten-second limit. Checks that read the backend's event or request log
 * flush the event queue first.
 */
package com.mileren.newton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.mileren.newton.identity.Identity;
import com.mileren.newton.interfaces.IBasicResponse;
import com.mileren.newton.interfaces.IIdentityCallBack;
import com.mileren.newton.interfaces.IMetaInfoCallBack;
import com.mileren.newton.interfaces.ITransientTokenCallBack;
import com.mileren.newton.oauth.flows.CustomLoginFlow;
import com.mileren.newton.oauth.flows.EmailSignupFlow;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class UserStateTest extends BackendTest {

    /**
     * On failure the future completes exceptionally, so get throws an ExecutionException carrying
     * the server message, and the test fails.
     */
    private static String transientToken(Newton newton) throws Exception {
        CompletableFuture<String> answer = new CompletableFuture<>();
        newton.getTransientToken(new ITransientTokenCallBack() {
            @Override
            public void onSuccess(String token) {
                answer.complete(token);
            }

            @Override
            public void onFailure(NewtonError error) {
                answer.completeExceptionally(new Exception(error.getServerErrorMessage()));
            }
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    /**
     * Unlike transientToken, a failure completes normally with the exception itself, so callers
     * tell success from failure with instanceof.
     */
    private static Object metaInfo(Newton newton) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        newton.getUserMetaInfo(new IMetaInfoCallBack() {
            @Override
            public void onSuccess(MetaInfo info) {
                answer.complete(info);
            }

            @Override
            public void onFailure(Exception e) {
                answer.complete(e);
            }
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void autoLoginAndSyncUserStateRefreshTheSession() throws Exception {
        Newton newton = startNewton();
        signUp(newton, "sync@example.com", "pw-sync");
        String first = newton.getUserToken();

        FlowOutcome autoLogin = new FlowOutcome();
        // Auto-login for a signed-up user must issue a different user token.
        newton.getLoginBuilder().setOnFlowCompleteCallback(autoLogin).getAutoLoginFlow().startLoginFlow();
        assertTrue(autoLogin.await());
        String second = newton.getUserToken();
        assertNotEquals(first, second);

        FlowOutcome sync = new FlowOutcome();
        newton.syncUserState(sync);
        assertTrue(sync.await());
        assertNotEquals(second, newton.getUserToken());
        // syncUserState refreshes the token again, yet the new token still maps to the same
        // backend user as the first one.
        assertEquals(backend.userOf(first), backend.userOf(newton.getUserToken()));
    }

    @Test
    public void syncUserStateAnswersAnExternalLoginAtOnce() throws Exception {
        Newton newton = startNewton();
        FlowOutcome external = new FlowOutcome();
        // The external login yields a token made of the E_ prefix and the external id.
        // syncUserState then succeeds and leaves that token unchanged.
        newton.getLoginBuilder().setExternalID("ext-8").setOnFlowCompleteCallback(external).getExternalLoginFlow().startLoginFlow();
        assertTrue(external.await());

        FlowOutcome sync = new FlowOutcome();
        newton.syncUserState(sync);
        assertTrue(sync.await());
        assertEquals("E_ext-8", newton.getUserToken());
    }

    @Test
    public void aRefusedRefreshReachesTheListenerOrLogsTheUserOut() throws Exception {
        Newton newton = startNewton();
        List<NewtonError> heard = new CopyOnWriteArrayList<>();
        // The listener records every state change: a successful sign-up reports null, and failures
        // report their NewtonError.
        newton.setOnUserStateChangeListener(heard::add);
        signUp(newton, "state@example.com", "pw-state");
        assertTrue(heard.contains(null));

        // With the refresh endpoint failing, the sync fails and the listener hears the injected
        // error code. The user still stays logged in.
        backend.failNext("handling/direct/refreshtoken", 503, 1);
        FlowOutcome failed = new FlowOutcome();
        newton.syncUserState(failed);
        assertFalse(failed.await());
        assertTrue(backend.awaitTrue(() -> heard.stream().anyMatch(e -> e != null && "INJECTED_FAILURE".equals(e.getServerErrorCode()))));
        assertTrue(newton.isUserLogged());

        // Expired tokens end differently from the failure above: the sync fails with
        // TOKEN_EXPIRED, the user is logged out, and a logout event with type refresh_token is
        // tracked.
        backend.expireTokens();
        FlowOutcome expired = new FlowOutcome();
        newton.syncUserState(expired);
        assertFalse(expired.await());
        assertEquals("TOKEN_EXPIRED", expired.error.getServerErrorCode());
        assertFalse(newton.isUserLogged());
        flushQueue();
        assertEquals("refresh_token", ofType(backend.awaitEvents(3), "logout").get(0).get("logout_type").getAsString());
    }

    @Test
    public void autoLoginRefusesACustomUsersTokenAndSendsNothing() throws Exception {
        Newton newton = startNewton();
        FlowOutcome custom = new FlowOutcome();
        newton.getLoginBuilder().setCustomID("local-2").setOnFlowCompleteCallback(custom).getCustomLoginFlow().startLoginFlow();
        assertTrue(custom.await());

        FlowOutcome refused = new FlowOutcome();
        // For a custom-login user, auto-login fails before any network call. No refreshtoken
        // request reaches the backend, and the C_ token is kept.
        newton.getLoginBuilder().setOnFlowCompleteCallback(refused).getAutoLoginFlow().startLoginFlow();
        assertFalse(refused.await());
        assertEquals("Invalid user token while doing refresh", refused.error.getServerErrorMessage());
        flushQueue();
        backend.awaitEvents(2);
        assertTrue(backend.requests("handling/direct/refreshtoken").isEmpty());
        assertEquals("C_local-2", newton.getUserToken());
    }

    @Test
    public void userStateCalls() throws Exception {
        Newton newton = startNewton();
        // For an anonymous user, the transient token equals the user token, meta info fails, and
        // there is no snowplow user map.
        assertEquals(newton.getUserToken(), transientToken(newton));
        assertTrue(metaInfo(newton) instanceof Exception);
        assertNull(newton.getSnowplowUser());

        FlowOutcome custom = new FlowOutcome();
        newton.getLoginBuilder().setCustomID("local-1").setOnFlowCompleteCallback(custom).getCustomLoginFlow().startLoginFlow();
        assertTrue(custom.await());
        // The meta info of a custom-login user names CUSTOM as its login flow.
        assertEquals("CUSTOM", ((MetaInfo) metaInfo(newton)).toJson().getJSONObject("login").getString("flow"));
        newton.userLogout();

        signUp(newton, "state-calls@example.com", "pw-calls");
        // After sign-up, the transient token is a separate T_ token rather than the user token.
        assertTrue(transientToken(newton).startsWith("T_"));
        MetaInfo info = (MetaInfo) metaInfo(newton);
        assertEquals(backend.userOf(newton.getUserToken()), info.toJson().getString("user_id"));
        // Two fetches made without any change between them give equal hashCodes.
        assertEquals(info.hashCode(), metaInfo(newton).hashCode());
        Map<String, String> snowplow = newton.getSnowplowUser();
        assertEquals(newton.getUserToken(), snowplow.get("user_token"));
        assertEquals("__DEFAULT__", snowplow.get("distribution_group"));

        String token = newton.getUserToken();
        newton.userLogout();
        assertTrue(newton.getUserToken().startsWith("A_"));
        flushQueue();
        // Index 1 picks the second logout event, because the first came from the logout after the
        // custom login. It carries the token from before logout and the type explicit.
        JsonObject logout = ofType(backend.awaitEvents(5), "logout").get(1);
        assertEquals(token, logout.get("user_id").getAsString());
        assertEquals("explicit", logout.get("logout_type").getAsString());

        signUp(newton, "deleted@example.com", "pw-deleted");
        FlowOutcome delete = new FlowOutcome();
        // The delete logs the user out, and the deleted credentials then fail to log in.
        newton.__temporaryUserDelete(delete);
        assertTrue(delete.await());
        assertFalse(newton.isUserLogged());
        FlowOutcome login = new FlowOutcome();
        newton.getLoginBuilder().setEmail("deleted@example.com").setPassword("pw-deleted").setOnFlowCompleteCallback(login)
                .getEmailPasswordLoginFlow().startLoginFlow();
        assertFalse(login.await());
    }

    @Test
    public void anAddedEmailIdentityIsListedAndLogsIn() throws Exception {
        Newton newton = startNewton();
        signUp(newton, "first@example.com", "pw-first");
        String account = backend.userOf(newton.getUserToken());
        FlowOutcome added = new FlowOutcome();
        newton.getIdentityManager().getIdentityBuilder().setEmail("second@example.com").setPassword("pw-second")
                .setOnFlowCompleteCallback(added).getAddEmailIdentityFlow().startFlow();
        assertTrue(added.await());

        CompletableFuture<List<String>> identities = new CompletableFuture<>();
        newton.getIdentityManager().getIdentities(new IIdentityCallBack() {
            @Override
            public void onSuccess(ArrayList<Identity> list) {
                List<String> identifiers = new ArrayList<>();
                list.forEach(identity -> identifiers.add(identity.getType() + ":" + identity.getIdentifier()));
                identities.complete(identifiers);
            }

            @Override
            public void onFailure(NewtonError error) {
                identities.completeExceptionally(new Exception(error.getServerErrorMessage()));
            }
        });
        // Both email identities are listed for one account, the sign-up email first and the added
        // one second.
        assertEquals(List.of("email:first@example.com", "email:second@example.com"), identities.get(10, TimeUnit.SECONDS));

        newton.userLogout();
        FlowOutcome login = new FlowOutcome();
        newton.getLoginBuilder().setEmail("second@example.com").setPassword("pw-second").setOnFlowCompleteCallback(login)
                .getEmailPasswordLoginFlow().startLoginFlow();
        assertTrue(login.await());
        // Logging in with the added email reaches the same backend user as the sign-up did.
        assertEquals(account, backend.userOf(newton.getUserToken()));
    }

    @Test
    public void oneFlowAtATimeAndNoLoginOverAnIdentifiedUser() throws Exception {
        Newton newton = startNewton();
        String anonymous = newton.getUserToken();
        List<String> refusals = new CopyOnWriteArrayList<>();
        // While sign-up's completion callback runs, building another flow is refused with "Another
        // flow is in progress". The refusal is caught so that super.onSuccess still completes the
        // outcome.
        FlowOutcome signUp = new FlowOutcome() {
            @Override
            public void onSuccess() {
                try {
                    newton.getLoginBuilder().setCustomID("second").getCustomLoginFlow();
                } catch (Exception e) {
                    refusals.add(e.getMessage());
                }
                super.onSuccess();
            }
        };
        newton.getLoginBuilder().setEmail("busy@example.com").setPassword("pw-busy").setOnFlowCompleteCallback(signUp)
                .getEmailSignupFlow().startLoginFlow();
        assertTrue(signUp.await());
        assertEquals(List.of("Another flow is in progress"), refusals);

        // After sign-up the user is identified, so even building a new login flow throws.
        try {
            newton.getLoginBuilder().setCustomID("other").getCustomLoginFlow();
            fail("an identified user must not start another login");
        } catch (Exception expected) {
            assertEquals("UserAlreadyLoggedException", expected.getMessage());
        }

        newton.userLogout();
        FlowOutcome refused = new FlowOutcome();
        // A wrong password leaves the user logged out, and the logout has already restored the
        // anonymous token from before sign-up.
        newton.getLoginBuilder().setEmail("busy@example.com").setPassword("wrong").setOnFlowCompleteCallback(refused)
                .getEmailPasswordLoginFlow().startLoginFlow();
        assertFalse(refused.await());
        assertEquals(anonymous, newton.getUserToken());
        assertFalse(newton.isUserLogged());
    }

    @Test
    public void aLoginStartedWhileAnotherRunsIsRefusedAndGoesNoFurther() throws Exception {
        Newton newton = startNewton();
        FlowOutcome signUp = new FlowOutcome();
        List<String> second = new CopyOnWriteArrayList<>();
        EmailSignupFlow first = newton.getLoginBuilder().setEmail("first@example.com").setPassword("pw-first")
                .setOnFlowCompleteCallback(signUp).getEmailSignupFlow();
        CustomLoginFlow custom = newton.getLoginBuilder().setCustomID("reader-9").setOnFlowCompleteCallback(new IBasicResponse() {
            public void onSuccess() {
                second.add("success");
            }

            public void onFailure(NewtonError error) {
                second.add(error.getServerErrorMessage());
            }
        }).getCustomLoginFlow();
        // Both flows start back to back inside one block synchronized on backend. The second is
        // refused with a message naming the running flow and never reports success.
        synchronized (backend) {
            first.startLoginFlow();
            custom.startLoginFlow();
        }
        assertTrue(signUp.await());
        // Only the sign-up took effect, and it left an N_ token.
        assertTrue(newton.getUserToken().startsWith("N_"));
        assertEquals(List.of("Login flow already running: EmailSignupFlow"), second);
    }
}
