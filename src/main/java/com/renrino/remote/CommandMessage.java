package com.renrino.remote;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A text command (a two-letter prefix and its payload) in UTF-8, type 3 as the server's commands.
 */
public class CommandMessage extends RemoteMessage {

	public String text;

	public CommandMessage() {
		super(3);
	}

	@Override
	void writePayload(DataOutputStream out) throws IOException {
		// No length prefix or terminator is written; the two-byte frame length written by send
		// marks where the text ends.
		out.write(text.getBytes("UTF-8"));
	}
}
