package com.renrino.remote;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Pointer position on the remote desktop and button state (1 down, 0 up), type 5.
 */
public class MouseMessage extends RemoteMessage {

	public int x;
	public int y;
	public byte button;

	public MouseMessage() {
		super(5);
	}

	@Override
	void writePayload(DataOutputStream out) throws IOException {
		// The payload is nine bytes: x and y as big-endian ints, then the button byte.
		out.writeInt(x);
		out.writeInt(y);
		out.writeByte(button);
	}
}
