package com.renrino.remote;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message to the server, framed as the server's packets are: a type byte, a two-byte length
 * and the payload.
 */
abstract class RemoteMessage {

	final int type;

	RemoteMessage(int type) {
		this.type = type;
	}

	abstract void writePayload(DataOutputStream out) throws IOException;

	/**
	 * Queues the framed message; with no queue (no session) it is dropped.
	 */
	public void send(ByteChunkQueue queue) {
		if (queue == null)
			return;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(type);
			// A placeholder length, patched below once the payload size is known.
			out.writeShort(0);
			writePayload(out);
		} catch (IOException e) {
		}
		byte[] packet = bytes.toByteArray();
		// The three header bytes are not counted. For example, a KeyMessage has length 5, written
		// as 0x00 0x05. Only the low 16 bits are kept.
		int length = packet.length - 3;
		packet[1] = (byte) (length >> 8);
		packet[2] = (byte) length;
		queue.put(packet);
	}
}
