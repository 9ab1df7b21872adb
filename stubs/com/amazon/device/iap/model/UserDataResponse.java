package com.amazon.device.iap.model;

/**
 * Stand-in for the Amazon in-app purchasing answer to a user data request.
 */
public final class UserDataResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final UserData userData;

	public UserDataResponse(RequestStatus requestStatus, UserData userData)
	{
		this.requestStatus = requestStatus;
		this.userData = userData;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	public UserData getUserData()
	{
		return userData;
	}
}
