package com.facebook;

/**
 * Stand-in for the Facebook SDK's sign-in session. Facebook sign-in is not rebuilt here, so no one
 * is ever signed in and there is no active session.
 */
public final class Session
{
	/** What a session's state changes are reported to; the stand-in's never change. */
	public interface StatusCallback
	{
	}

	private Session()
	{
	}

	public static Session getActiveSession()
	{
		return null;
	}
}
