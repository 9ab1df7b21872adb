package com.amazon.device.iap.model;

import java.util.List;

/**
 * Stand-in for the Amazon in-app purchasing answer to a purchase updates request: the user's
 * receipts, and whether more follow.
 */
public final class PurchaseUpdatesResponse
{
	public enum RequestStatus
	{
		SUCCESSFUL, FAILED
	}

	/**
	 * A String here; Amazon's is a RequestId.
	 */
	private final String requestId;
	private final RequestStatus requestStatus;
	private final UserData userData;
	private final List<Receipt> receipts;
	private final boolean hasMore;

	public PurchaseUpdatesResponse(String requestId, RequestStatus requestStatus, UserData userData, List<Receipt> receipts, boolean hasMore)
	{
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.userData = userData;
		this.receipts = receipts;
		this.hasMore = hasMore;
	}

	public String getRequestId()
	{
		return requestId;
	}

	public RequestStatus getRequestStatus()
	{
		return requestStatus;
	}

	public UserData getUserData()
	{
		return userData;
	}

	public List<Receipt> getReceipts()
	{
		return receipts;
	}

	public boolean hasMore()
	{
		return hasMore;
	}
}
