package com.renrino.remote;

import java.io.DataOutputStream;

/**
 * Keep-alive, type 9 with no payload.
 */
public class ControlMessage extends RemoteMessage {

	public ControlMessage() {
		super(9);
	}

	/**
	 * Nothing is written, so the whole frame is three bytes: type 9 and a zero length.
	 */
	@Override
	void writePayload(DataOutputStream out) {
	}
}
