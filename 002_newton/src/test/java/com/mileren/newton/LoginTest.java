/*
 * Runs each login flow the LoginBuilder offers against the stub backend and checks the resulting
 * user token and user type and, where relevant, the identify events and requests the stub
 * recorded. Each flow is built by setting its inputs on a fresh builder, registering a FlowOutcome
 * and calling startLoginFlow; FlowOutcome.await then blocks until the callback and the flow have
 * finished. userLogout ends the previous login before the next flow starts.
 */
package com.mileren.newton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.mileren.newton.oauth.flows.FacebookLoginFlow;
import com.mileren.newton.oauth.flows.LoginActivity;
import com.mileren.newton.oauth.flows.LoginBuilder;
import com.mileren.newton.oauth.flows.OauthProviderAllowed;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class LoginTest extends BackendTest {

    /**
     * A flow that logs in through the server ends with an N_ token and the IDENTIFIED type.
     */
    private static void assertLoggedInBy(FlowOutcome outcome, Newton newton) throws Exception {
        assertTrue("the login failed", outcome.await());
        assertTrue(newton.isUserLogged());
        assertTrue(newton.getUserToken().startsWith("N_"));
        assertEquals(NewtonStatus.NewtonReadableTokenType.IDENTIFIED, newton.getUserType());
    }

    private static String loginType(JsonObject identify) {
        return identify.get("login_type").getAsString();
    }

    @Test
    public void customAndExternalLoginsGiveLocalTokensAndIdentifyEvents() throws Exception {
        Newton newton = startNewton();
        FlowOutcome custom = new FlowOutcome();
        newton.getLoginBuilder().setCustomID("reader-42").setOnFlowCompleteCallback(custom).getCustomLoginFlow().startLoginFlow();
        assertTrue(custom.await());
        // A custom id becomes the token behind a C_ prefix and leaves the user a PROSPECT.
        assertEquals("C_reader-42", newton.getUserToken());
        assertEquals(NewtonStatus.NewtonReadableTokenType.PROSPECT, newton.getUserType());

        newton.userLogout();
        FlowOutcome external = new FlowOutcome();
        newton.getLoginBuilder().setExternalID("ext-7").setOnFlowCompleteCallback(external).getExternalLoginFlow().startLoginFlow();
        assertTrue(external.await());
        // An external id takes an E_ prefix and, unlike a custom one, counts as IDENTIFIED.
        assertEquals("E_ext-7", newton.getUserToken());
        assertEquals(NewtonStatus.NewtonReadableTokenType.IDENTIFIED, newton.getUserType());
        flushQueue();

        // Identify events follow the order of the logins: custom, then external.
        List<JsonObject> identify = ofType(backend.awaitEvents(4), "identify");
        assertEquals("custom", loginType(identify.get(0)));
        assertEquals("C_reader-42", identify.get(0).get("user_id").getAsString());
        assertEquals("external", loginType(identify.get(1)));
    }

    @Test
    public void emailSignUpLogInForgotAndResend() throws Exception {
        Newton newton = startNewton();
        try {
            // The empty email is refused when the flow is built, before any request is sent.
            newton.getLoginBuilder().setEmail("").setPassword("pw").getEmailSignupFlow();
            fail("an empty email must be refused");
        } catch (Exception expected) {
            assertEquals("Invalid EMAIL", expected.getMessage());
        }
        signUp(newton, "ada@example.com", "analytical");
        // userOf maps a token to the stub's account, so tokens can be compared by account.
        String account = backend.userOf(newton.getUserToken());
        assertNotNull(account);
        newton.userLogout();

        FlowOutcome wrong = new FlowOutcome();
        newton.getLoginBuilder().setEmail("ada@example.com").setPassword("engine").setOnFlowCompleteCallback(wrong)
                .getEmailPasswordLoginFlow().startLoginFlow();
        assertFalse(wrong.await());
        // A wrong password fails with the server's error code carried on the NewtonError.
        assertEquals("WRONG_CREDENTIALS", wrong.error.getServerErrorCode());

        FlowOutcome login = new FlowOutcome();
        newton.getLoginBuilder().setEmail("ada@example.com").setPassword("analytical").setOnFlowCompleteCallback(login)
                .getEmailPasswordLoginFlow().startLoginFlow();
        assertLoggedInBy(login, newton);
        // Logging in again gives a token for the same account created at sign-up.
        assertEquals(account, backend.userOf(newton.getUserToken()));
        newton.userLogout();

        FlowOutcome forgot = new FlowOutcome();
        newton.getLoginBuilder().setEmail("ada@example.com").setOnFlowCompleteCallback(forgot).getEmailForgotFlow().startLoginFlow();
        assertTrue(forgot.await());
        FlowOutcome resend = new FlowOutcome();
        newton.getLoginBuilder().setEmail("ada@example.com").setOnFlowCompleteCallback(resend).getEmailResendFlow().startLoginFlow();
        assertTrue(resend.await());
        // Each of forgot and resend sent exactly one request.
        assertEquals(1, backend.requests("login/direct/email/forgot").size());
        assertEquals(1, backend.requests("login/direct/email/resend").size());
    }

    @Test
    public void msisdnPinLoginForgottenPinAndAutoRecognition() throws Exception {
        backend.addMsisdn("393331234567", "1234");
        Newton newton = startNewton();
        FlowOutcome pin = new FlowOutcome();
        newton.getLoginBuilder().setMsisdn("393331234567").setPin("1234").setOnFlowCompleteCallback(pin)
                .getMsisdnPinLoginFlow().startLoginFlow();
        assertLoggedInBy(pin, newton);
        newton.userLogout();

        FlowOutcome forgot = new FlowOutcome();
        newton.getLoginBuilder().setMsisdn("393331234567").setOnFlowCompleteCallback(forgot).getMsisdnForgotFlow().startLoginFlow();
        assertTrue(forgot.await());
        FlowOutcome newPin = new FlowOutcome();
        // pinOf reads the pin the stub holds after the forgot flow.
        newton.getLoginBuilder().setMsisdn("393331234567").setPin(backend.pinOf("393331234567")).setOnFlowCompleteCallback(newPin)
                .getMsisdnPinLoginFlow().startLoginFlow();
        assertLoggedInBy(newPin, newton);
        newton.userLogout();

        // the network answers a page, which the SDK hands back to be recognized
        backend.setNetworkMsisdn("393339999999", false);
        FlowOutcome recognized = new FlowOutcome();
        // No number or pin is set: the number comes from what the network reports, and one recover
        // request completes the login.
        newton.getLoginBuilder().setOnFlowCompleteCallback(recognized).getMsisdnUrLoginFlow().startLoginFlow();
        assertLoggedInBy(recognized, newton);
        assertEquals(1, backend.requests("login/autorecognition/recover").size());
    }

    @Test
    public void msisdnLoginWithoutPinForANumberTheAppVouchesFor() throws Exception {
        backend.addMsisdn("393337654321", "4321");
        Newton newton = startNewton();
        FlowOutcome noPin = new FlowOutcome();
        // setNoPIN skips the pin, and the login still succeeds for a number registered on the
        // stub.
        newton.getLoginBuilder().setMsisdn("393337654321").setNoPIN().setOnFlowCompleteCallback(noPin)
                .getMsisdnPinLoginFlow().startLoginFlow();
        assertLoggedInBy(noPin, newton);
    }

    @Test
    public void usernameAndUO2CredentialLogins() throws Exception {
        backend.addGenericAccount("mario", "rossi");
        backend.addUO2Account("dadauser", "info-utente-1");
        Newton newton = startNewton();
        FlowOutcome generic = new FlowOutcome();
        newton.getLoginBuilder().setUsername("mario").setPassword("rossi").setOnFlowCompleteCallback(generic)
                .getGenericLoginFlow().startLoginFlow();
        assertLoggedInBy(generic, newton);
        newton.userLogout();

        FlowOutcome uo2 = new FlowOutcome();
        // Uses the dadanet user and the info-utente value registered on the stub.
        newton.getLoginBuilder().setDadanetUser("dadauser").setInfoUtente("info-utente-1").setOnFlowCompleteCallback(uo2)
                .getUO2CredentialsLoginFlow().startLoginFlow();
        assertLoggedInBy(uo2, newton);
    }

    @Test
    public void oauthLoginWithTheAppsAccessToken() throws Exception {
        Newton newton = startNewton();
        FlowOutcome oauth = new FlowOutcome();
        // The app already holds a Google access token and passes it in with the provider.
        newton.getLoginBuilder().setOAuthProvider(OauthProviderAllowed.GOOGLE).setAccessToken("google-access-1")
                .setOnFlowCompleteCallback(oauth).getOAuthLoginFlow().startLoginFlow();
        assertLoggedInBy(oauth, newton);
        flushQueue();

        // 2 = session start plus the identify, whose login_type is the provider in lower case.
        assertEquals("google", loginType(ofType(backend.awaitEvents(2), "identify").get(0)));
    }

    @Test
    public void facebookLoginThroughTheSdksScreenAndLogout() throws Exception {
        Newton newton = startNewton();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // LoginActivity is registered with the package manager so the flow's intent resolves to
        // it.
        ActivityInfo screen = new ActivityInfo();
        screen.name = LoginActivity.class.getName();
        screen.packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(pm).addOrUpdateActivity(screen);
        // The Facebook SDK reads its application id from this meta-data key.
        HostApp.putMetaData("com.facebook.sdk.ApplicationId", "fb-app-1");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        FlowOutcome facebook = new FlowOutcome();
        FacebookLoginFlow flow = newton.getLoginBuilder().setActivity(host).setOnFlowCompleteCallback(facebook).getFacebookLoginFlow();
        flow.startLoginFlow();
        // The flow starts LoginActivity for a result from the host activity; the intent is taken
        // from the shadow and run by hand.
        Intent login = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(host, LoginActivity.class), login.getComponent());
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        // Lets main-looper work posted by the login run before the result is checked.
        idle(100);
        assertLoggedInBy(facebook, newton);
        JsonObject request = com.google.gson.JsonParser.parseString(backend.requests("login/direct/oauth").get(0).body).getAsJsonObject();
        // The login request names facebook as its oauther.
        assertEquals("facebook", request.get("oauther").getAsString());

        // Logout goes through the same LoginActivity, started again for a result.
        flow.startLogoutFlow();
        Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup();
        idle(100);
        assertFalse(newton.isUserLogged());
    }

    @Test
    public void peerAppSessionAndPaymentReceiptLogins() throws Exception {
        Newton newton = startNewton();
        signUp(newton, "peer@example.com", "peer-pass");
        String peerToken = newton.getUserToken();
        newton.userLogout();

        // Cookie of a peer app's session: its session id, its logged-in token and a custom
        // campaign value.
        JSONObject cookie = new JSONObject().put("newton-session", "peer-session-1").put("newton-newton-login", peerToken).put("campaign", "spring");
        FlowOutcome mfp = new FlowOutcome();
        // setPony takes the whole payload as a JSON string, with the cookie under param_array.
        newton.getLoginBuilder().setPony(new JSONObject().put("param_array", new JSONObject().put("cookie", cookie)).toString())
                .setOnFlowCompleteCallback(mfp).getMfpLoginFlow().startLoginFlow();
        assertLoggedInBy(mfp, newton);
        // A new token, but for the same account as the peer's.
        assertNotEquals(peerToken, newton.getUserToken());
        assertEquals(backend.userOf(peerToken), backend.userOf(newton.getUserToken()));
        newton.userLogout();

        // Registers the offer the receipt refers to, so the receipt flow can find it.
        backend.addOffer("offer-9", "premium_monthly", "googlePlay", "premium", "RECURRENT", "IT");
        FlowOutcome receipt = new FlowOutcome();
        LoginBuilder builder = newton.getLoginBuilder().setOfferId("offer-9")
                .setReceipt(new JSONObject().put("orderId", "GPA.1").put("productId", "premium_monthly"));
        builder.setOnFlowCompleteCallback(receipt).getPaymentReceiptFlow().startLoginFlow();
        assertLoggedInBy(receipt, newton);
        flushQueue();

        List<JsonObject> events = backend.awaitEvents(7);
        JsonObject attached = ofType(events, "attached session").get(0);
        assertEquals("peer", attached.get("attach_session_type").getAsString());
        assertEquals(peerToken, attached.get("attach_user_id").getAsString());
        // identify 0 comes from sign-up, 1 from the peer-cookie login, 2 from the receipt.
        JsonObject mfpIdentify = ofType(events, "identify").get(1);
        assertEquals("mfp-login", loginType(mfpIdentify));
        // The cookie's extra campaign value lands in the identify event's custom_data.
        assertEquals("spring", mfpIdentify.getAsJsonObject("custom_data").get("campaign").getAsString());
        assertEquals("payment-receipt", loginType(ofType(events, "identify").get(2)));
    }
}
