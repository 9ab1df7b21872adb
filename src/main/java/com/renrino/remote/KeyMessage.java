package com.renrino.remote;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A key press or release, type 7, as an X11 keysym. keyTable maps characters below 256 and
 * keySymbols the function key characters U+F700 to U+F7FF (by their low byte) to keysyms.
 */
public class KeyMessage extends RemoteMessage {

	// Cursor keys up, down, right and left (ANSI ESC [A to [D)
	public static final int keyUp = 0xff52;
	public static final int keyDown = 0xff54;
	public static final int keyRight = 0xff53;
	public static final int keyLeft = 0xff51;

	/**
	 * Entries that are never set stay 0, such as the control characters not mapped below.
	 */
	public static final int[] keyTable = new int[256];
	public static final int[] keySymbols = new int[256];

	static {
		// Latin-1 characters are their own keysyms
		for (int i = 32; i < 256; i++)
			keyTable[i] = i;
		keyTable[8] = 0xff08; // BackSpace
		keyTable[9] = 0xff09; // Tab
		keyTable[10] = 0xff0d; // Return
		// Line feed and carriage return both send Return.
		keyTable[13] = 0xff0d;
		keyTable[27] = 0xff1b; // Escape
		keyTable[127] = 0xffff; // Delete
		keySymbols[0x00] = keyUp;
		keySymbols[0x01] = keyDown;
		keySymbols[0x02] = keyLeft;
		keySymbols[0x03] = keyRight;
		// F1 to F35
		for (int i = 0; i < 35; i++)
			keySymbols[0x04 + i] = 0xffbe + i;
		keySymbols[0x27] = 0xff63; // Insert
		keySymbols[0x28] = 0xffff; // Delete
		keySymbols[0x29] = 0xff50; // Home
		keySymbols[0x2b] = 0xff57; // End
		keySymbols[0x2c] = 0xff55; // Page up
		keySymbols[0x2d] = 0xff56; // Page down
	}

	public int keyCode;
	public boolean pressed;

	public KeyMessage() {
		super(7);
	}

	@Override
	void writePayload(DataOutputStream out) throws IOException {
		// The payload is five bytes: the keysym as a big-endian int, then 1 for press or 0 for
		// release.
		out.writeInt(keyCode);
		out.writeByte(pressed ? 1 : 0);
	}
}
