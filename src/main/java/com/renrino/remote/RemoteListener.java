package com.renrino.remote;

/**
 * Events of a {@link RemoteConnection}: the connection is starting, the stream started, the
 * session ended with a reason, the three and two finger taps, and each command from the server.
 */
public interface RemoteListener {

	public void onReady();

	/**
	 * Session callbacks receive the connection they concern; onReady and onServerCommand receive
	 * none.
	 */
	public void onConnected(RemoteConnection connection);

	public void onSessionEnded(RemoteConnection connection, String reason);

	public void onThreeFingerTap(RemoteConnection connection);

	public void onTwoFingerTap(RemoteConnection connection);

	public void onServerCommand(String message);

}
