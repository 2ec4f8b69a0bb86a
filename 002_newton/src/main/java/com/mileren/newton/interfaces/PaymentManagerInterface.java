/*
 * Contract for requesting an offer for an msisdn and operator, answered through PaymenCallbacks.
 */
package com.mileren.newton.interfaces;

public interface PaymentManagerInterface {

        public void getOfferFor(String msisdn, String operatorId, PaymenCallbacks paymentCallbacks);
}
