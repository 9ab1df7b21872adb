package com.renrino.remote;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The client's view of the remote desktop, type 8: four values in the order RemoteConnection
 * fills them (dpi, quality, width, height).
 */
public class ViewportMessage extends RemoteMessage {

	public int dpi;
	public int quality;
	public int width;
	public int height;

	public ViewportMessage() {
		super(8);
	}

	@Override
	void writePayload(DataOutputStream out) throws IOException {
		// The payload is sixteen bytes of big-endian ints; reordering these writes changes the
		// wire format.
		out.writeInt(dpi);
		out.writeInt(quality);
		out.writeInt(width);
		out.writeInt(height);
	}
}
