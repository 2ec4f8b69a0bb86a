/*
 * Callback that delivers a MetaInfo on success or an Exception on failure.
 */
package com.mileren.newton.interfaces;

import com.mileren.newton.MetaInfo;

public interface IMetaInfoCallBack {
	public void onSuccess(MetaInfo metaInfo);
	public void onFailure(Exception exception);
}
