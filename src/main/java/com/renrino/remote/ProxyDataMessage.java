package com.renrino.remote;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Local access relay data to the server, type 6 as the server's relay packets: the four-byte
 * connection id, then length bytes of data.
 */
public class ProxyDataMessage extends RemoteMessage {

	public int connectionId;
	public byte[] data;
	public int length;

	public ProxyDataMessage() {
		super(6);
	}

	@Override
	void writePayload(DataOutputStream out) throws IOException {
		out.writeInt(connectionId);
		// Only the first length bytes are sent, so a larger, reused buffer can be passed along
		// with its filled count.
		out.write(data, 0, length);
	}
}
