/*
 * Holds one mutable user id, which is null until setUserId is called.
 */
package com.zenmelin.pniwa;

public class UserInfo
{
	private String userId;

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}
}
