package com.facebook.widget;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's share dialogs of the Facebook app, which is not on this
 * machine: none is ever started, so none is pending and no callback is answered.
 */
public final class FacebookDialog
{
	private FacebookDialog()
	{
	}

	/** A dialog started and waiting for its activity result. */
	public static final class PendingCall
	{
		private PendingCall()
		{
		}
	}

	/** What a finished dialog answers. */
	public interface Callback
	{
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}
}
