/*
 * Exercises PaymentManager and ABTestManager against the test backend. Two latch helpers turn the
 * callback APIs into blocking calls that fail the test after ten seconds, so each step can assert
 * on the result before the next one runs. The payment test seeds an offer and finds it only for
 * the matching store. It then adds a receipt and reads the paying state that results. The A/B test
 * seeds two tests and checks both the values returned and the abtest events tracked for each
 * lookup.
 */
package com.mileren.newton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.mileren.newton.http.NewtonServerJsonResponse;
import com.mileren.newton.http.NewtonServerResponse;
import com.mileren.newton.interfaces.IUserPayingCallBack;
import com.mileren.newton.interfaces.PaymenCallbacks;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class PaymentAndAbTestsTest extends BackendTest {

    /**
     * The productId and developerPayload match the product and offer id that the payment test
     * seeds with addOffer.
     */
    private static final String RECEIPT = "{\"orderId\":\"GPA.1234\",\"productId\":\"premium.month\",\"developerPayload\":\"offer-1\"}";

    /** The response a payment call hands its callbacks, or null when it calls onError. */
    private static NewtonServerResponse paymentCall(Consumer<PaymenCallbacks> call) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The one-element array lets the anonymous callback hand back its result, because captured
        // locals must be effectively final. It stays null when onError runs.
        NewtonServerResponse[] answer = new NewtonServerResponse[1];
        call.accept(new PaymenCallbacks() {
            @Override
            public void onSuccess(NewtonServerResponse response) {
                answer[0] = response;
                done.countDown();
            }

            @Override
            public void onError() {
                done.countDown();
            }
        });
        // await returns false on timeout, so a callback that never fires fails the test instead of
        // looking like onError's null.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer[0];
    }

    private static NewtonPaymentObj isPaying(PaymentManager payments) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        NewtonPaymentObj[] answer = new NewtonPaymentObj[1];
        payments.isUserPayingForDefault(new IUserPayingCallBack() {
            @Override
            public void onSuccess(NewtonPaymentObj newtonPaymentObj) {
                answer[0] = newtonPaymentObj;
                done.countDown();
            }

            @Override
            public void onFailure(NewtonError error) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer[0];
    }

    @Test
    public void aUserPaysOnceAPaymentForTheOfferIsAdded() throws Exception {
        backend.addOffer("offer-1", "premium.month", "googlePlay", "premium", "RECURRENT", "IT");
        PaymentManager payments = startNewton().getPaymentManager();

        NewtonServerJsonResponse offer = (NewtonServerJsonResponse) paymentCall(cb -> payments.getOfferFor("premium.month", cb));
        assertEquals("offer-1", offer.getResponseBody().getString("offer_id"));
        // The same product asked for under another store answers onError, which paymentCall
        // reports as null.
        assertNull(paymentCall(cb -> payments.getOfferFor("premium.month", "appleStore", cb)));
        assertFalse(isPaying(payments).isPaying());

        // getCode is read from the response handed to onSuccess. If onError ran instead, the null
        // answer would throw here.
        assertEquals(204, paymentCall(cb -> payments.addPayment(RECEIPT, cb)).getCode());
        NewtonPaymentObj paying = isPaying(payments);
        assertTrue(paying.isPaying());
        NewtonPaymentReceiptObj payment = paying.getPayment();
        assertEquals("premium", payment.getProduct());
        assertEquals("googlePlay", payment.getProvider());
        assertEquals(NewtonPaymentState.PAID.getValue(), payment.getState());
        assertEquals(NewtonPaymentType.RECURRENT.getValue(), payment.getType());
        assertEquals(payment.getStartBilling(), payment.getLastBilling());
        // A RECURRENT offer bills thirty days after the start. For example, a start at 0 ms must
        // give a next billing at 2,592,000,000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(30), payment.getNextBilling().getTime() - payment.getStartBilling().getTime());
        assertEquals("IT", payment.getCountry());
    }

    @Test
    public void abVariablesTakeTheUsersValueOnceTheSetupAnswers() throws Exception {
        backend.addAbTest("colour-test", "button_colour", Map.of("A", "red"));
        backend.addAbTest("layout-test", "layout", Map.of("B", Map.of("columns", 2)));
        // setupABTestManager only names the variables. Until buildABTestManager has answered,
        // every lookup falls back to the default the caller passes.
        ABTestManager ab = startNewton().getABManager().setupABTestManager("button_colour", "layout", "unknown");
        assertEquals("blue", ab.returnABVar("button_colour", "blue"));

        ab.buildABTestManager();
        Object colour = "blue";
        // The setup answers asynchronously, so this polls every 50 ms for at most 100 tries, about
        // five seconds, and stops as soon as the value differs from the default.
        for (int i = 0; i < 100 && colour.equals("blue"); i++) {
            Thread.sleep(50);
            colour = ab.returnABVar("button_colour", "blue");
        }
        assertEquals("red", colour);
        // An object-valued variant comes back as a SimpleObject whose fields keep their JSON
        // number type. A name with no seeded test returns the given default.
        assertEquals(2, ((SimpleObject) ab.returnABVar("layout", null)).get("columns"));
        assertEquals(7, ab.returnABVar("unknown", 7));
        // The scan below needs an event for every lookup, so the queue is flushed until the event
        // for the last lookup, "unknown", has arrived.
        flushQueueUntil(() -> backend.events().stream().anyMatch(e -> e.has("var_name") && e.get("var_name").getAsString().equals("unknown")));

        // first keeps the earliest abtest event, which comes from the lookup made before the setup
        // answered. layout and unknown keep the latest event for their own variable.
        JsonObject first = null, layout = null, unknown = null;
        for (JsonObject e : backend.events()) {
            if (!e.get("event_type").getAsString().equals("abtest")) {
                continue;
            }
            String var = e.get("var_name").getAsString();
            first = first == null ? e : first;
            layout = var.equals("layout") ? e : layout;
            unknown = var.equals("unknown") ? e : unknown;
        }
        assertEquals("blue", first.get("value").getAsString());
        // That earliest event records the fallback value under the cluster "default", not the
        // seeded variant.
        assertEquals("default", first.get("cluster").getAsString());
        assertEquals("layout-test", layout.get("test_name").getAsString());
        assertEquals("B", layout.get("cluster").getAsString());
        assertEquals(2, layout.getAsJsonObject("value").get("columns").getAsInt());
        assertEquals(7, unknown.get("value").getAsInt());
    }
}
