package com.mileren.newton.interfaces;

/**
 * The general interface which defines the methods which will listen to the result of the login.
 *
 */

public interface ILoginCallBack {

	/**
	 * Triggered when the user is successfully logged in.
	 * @param token it could be the oauth token or any value passed at login
	 */
	void onLoginSuccess(String token);

	/**
	 * Triggered when an error occurs during login flow
	 */
	void onLoginFail();

	/**
	 * Triggered when an logout succeeded.
	 */
	void onLogoutSuccess();


	/**
	 * Triggered when an error occurs during logout flow
	 */
	void onLogoutFail();

}
