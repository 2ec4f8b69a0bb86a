/*
 * Lists the login flow kinds, each holding the wire string that toString returns and that
 * equalsName compares.
 */
package com.mileren.newton.oauth.flows;

public enum NewtonLoginFlowType {
	UNKNOWN("UNKNOW"), CUSTOM("CUSTOM"), FACEBOOK("facebook"), GOOGLE("google"), AUTOLOGIN("autologin"), MSISDN_PIN("msisdn-pin"),UO2_CREDENTIALS("uo2credentials"),
	EMAIL_LOGIN("email"),EMAIL_SIGNUP("email-signup"),MSISDN_UR("msisdn-ur"), EXTERNAL("external"),PAYMENT("payment-receipt"), MFP_LOGIN("mfp-login"),
    GENERIC_LOGIN("generic");
	
	private final String loginFlowType;

	NewtonLoginFlowType(final String loginFlowType) {
		this.loginFlowType = loginFlowType;
	}

	/**
	 * Matching is exact and uses the stored string: MSISDN_UR.equalsName("msisdn-ur") is true,
	 * equalsName("MSISDN_UR") is false, and null gives false.
	 */
	public boolean equalsName(final String otherName) {
		return (otherName == null)? false:loginFlowType.equals(otherName);
	}

	public String toString() {
		return this.loginFlowType;
	}
}
