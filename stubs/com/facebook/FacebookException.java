package com.facebook;

/**
 * Stand-in for the Facebook SDK's error: why a Facebook request or dialog did not complete.
 */
public class FacebookException extends RuntimeException
{
	public FacebookException(String message)
	{
		super(message);
	}
}
