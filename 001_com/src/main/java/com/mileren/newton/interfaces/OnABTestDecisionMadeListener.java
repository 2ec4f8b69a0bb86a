package com.mileren.newton.interfaces;

import com.mileren.newton.SimpleObject;

/**
 * An interface used as callback of a AB testing request
 */
public interface OnABTestDecisionMadeListener {
    /**
     * A callback which returns the results of an AB test request
     *
     * @param decisionTag the  tag's value of the variant test
     * @param decisionValue the variant test as object to send as data parameters

     */

	public void made(String decisionTag, SimpleObject decisionValue);
}
