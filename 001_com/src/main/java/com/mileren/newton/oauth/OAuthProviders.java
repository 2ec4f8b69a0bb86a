package com.mileren.newton.oauth;

/**
 * This class provides a utility class commodity function to check if a provider name exist in the available values.
 * In the meantime it defines the current existing providers
 *
 */

final class OAuthProviders {
	private static String[] PROVIDERS = {
            "facebook",
            "google"
    };

	/**
	 * Checking {@code providerName} is a supported provider
	 *
	 * @param providerName the provider name to be checked
     * @return return true if the provider exists
     */
	static boolean isSupported(String providerName) {
		// Comparison is exact and case-sensitive; a null name matches nothing.
		for (String provider : PROVIDERS) {
			if (provider.equals(providerName)) {
				return true;
			}
		}
		return false;
	}
}
