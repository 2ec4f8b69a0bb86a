/*
 * Lists the accepted OAuth providers; toString gives the lowercase name posted as "oauther".
 */
package com.mileren.newton.oauth.flows;

public enum OauthProviderAllowed {
	FACEBOOK ("facebook"), GOOGLE ("google");

	private final String provider;

	OauthProviderAllowed(final String provider) {
		this.provider = provider;
	}


	public String toString() {
		return this.provider;
	}
}
