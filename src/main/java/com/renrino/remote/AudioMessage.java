package com.renrino.remote;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Local access relay data to the server, type 6 as the server's relay packets: the four-byte
 * connection id, then length bytes of data.
 */
public class AudioMessage extends RemoteMessage {

	public int offset;
	public byte[] data;
	public int length;

	public AudioMessage() {
		super(6);
	}

	@Override
	void writePayload(DataOutputStream out) throws IOException {
		out.writeInt(offset);
		out.write(data, 0, length);
	}
}
