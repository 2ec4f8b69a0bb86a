/*
 * Holds the current user token in memory and seeds it from the autologin token stored under
 * "preffile", or from utils' prefixed device id when no usable stored token exists. Saving or
 * deleting the autologin token changes only the preference; the in-memory token picks it up only
 * when logout runs or a new instance is built. The token type is read from the token's
 * two-character prefix.
 */
package com.mileren.newton;

import android.content.Context;

/**
 * This class is used to handle tokens.
 */
public class NewtonToken
{
	private Context context = null;
	private NewtonUtils utils = null;
	
	private String currentUserToken = null;
	private static String className = NewtonToken.class.getCanonicalName();
	
	public static enum NewtonTokenType
	{
		A_TOKEN,
		U_TOKEN,
		C_TOKEN,
		N_TOKEN,
		E_TOKEN;
	}
	
	
	//constructor
	NewtonToken(Context context, NewtonUtils utils)
	{
		this.context = context;
		this.utils = utils;
		// check if autologin token exist
		String token = utils.getPreferenceValueStr("preffile", "AUTOLOGIN_TOKEN");
		// A stored value of length 0 or 1, such as "x", is treated like a missing one.
		if (token==null || token.length()<=1)
		{
			// fall back to the default user token
			currentUserToken = utils.getPrefixedDeviceId();
		}
		else
		{
			currentUserToken = token;
		}		
	}
	
	public void saveAutologinToken(String token)
	{
		// The token must be non-null, because trim is called on it; surrounding spaces are
		// stripped before storing.
		utils.setPreferenceValueStr("preffile", "AUTOLOGIN_TOKEN", token.trim());
	}
	
	public void deleteAutologinToken()
	{
		utils.deletePreferences("preffile", "AUTOLOGIN_TOKEN");
	}
	
	public void setCurrentUserToken(String token)
	{
		currentUserToken = token;
	}

	public String getCurrentUserToken()
	{
		return currentUserToken;
	}
	
	/**
	 * The prefixes are checked in this order. Any other value, including "", maps to A_TOKEN, so
	 * "C_42" gives C_TOKEN and "X_1" gives A_TOKEN. If a null token was set through the setter,
	 * startsWith throws.
	 */
	public NewtonTokenType getCurrentUserTokenType()
	{
		if (currentUserToken.startsWith("A_"))
			return NewtonTokenType.A_TOKEN;
		else if (currentUserToken.startsWith("U_"))
			return NewtonTokenType.U_TOKEN;
		else if (currentUserToken.startsWith("N_"))
			return NewtonTokenType.N_TOKEN;
		else if (currentUserToken.startsWith("C_"))
			return NewtonTokenType.C_TOKEN;
		else if (currentUserToken.startsWith("E_"))
			return NewtonTokenType.E_TOKEN;
		else
			return NewtonTokenType.A_TOKEN;
	}
	
	/**
	 * Repeats the constructor's rule and discards any token set through setCurrentUserToken.
	 */
	public void logout()
	{
		// set back session token
		String token = utils.getPreferenceValueStr("preffile", "AUTOLOGIN_TOKEN");
		if (token==null || token.length()<=1)
		{
			// fall back to the default user token
			currentUserToken = utils.getPrefixedDeviceId();
		}
		else
		{
			currentUserToken = token;
		}
	}
}
