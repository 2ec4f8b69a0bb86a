/*
 * Completion callback whose success carries a String and whose failure carries a NewtonError.
 */
package com.mileren.newton.interfaces;

import com.mileren.newton.NewtonError;

public interface IBasicResponseWithData {

	public void onSuccess(String data);

	public void onFailure(NewtonError newtonError);
}
