package com.renrino.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/**
 * Messages to the server are framed as the server's packets: a type byte, a two-byte big-endian
 * length of the payload in bytes, and the payload.
 */
public class RemoteFramingTest {

	@Test
	public void messagesAreFramedWithTypeAndLength() throws Exception {
		ByteChunkQueue queue = new ByteChunkQueue();

		// A command longer than 255 bytes, in UTF-8
		CommandMessage command = new CommandMessage();
		char[] text = new char[299];
		Arrays.fill(text, 'x');
		text[0] = '\u00e9';
		command.text = new String(text);
		command.send(queue);
		byte[] packet = queue.take();
		// 299 characters, with é taking two bytes in UTF-8, give 300 payload bytes plus 3 header
		// bytes; 300 = 0x012C, hence the length bytes 1, 44.
		assertEquals(303, packet.length);
		assertArrayEquals(new byte[] { 3, 1, 44, (byte) 0xc3, (byte) 0xa9, 'x' }, Arrays.copyOf(packet, 6));

		KeyMessage key = new KeyMessage();
		key.keyCode = 0xff0d;
		key.pressed = true;
		key.send(queue);
		// The key code goes as four big-endian bytes, then the pressed flag.
		assertArrayEquals(new byte[] { 7, 0, 5, 0, 0, (byte) 0xff, 0x0d, 1 }, queue.take());

		MouseMessage mouse = new MouseMessage();
		mouse.x = 300;
		mouse.y = 2;
		mouse.button = 1;
		mouse.send(queue);
		// x = 300 is 1, 44; y and the button follow.
		assertArrayEquals(new byte[] { 5, 0, 9, 0, 0, 1, 44, 0, 0, 0, 2, 1 }, queue.take());

		ViewportMessage viewport = new ViewportMessage();
		viewport.dpi = 7;
		viewport.quality = 10;
		viewport.width = 1024;
		viewport.height = 600;
		viewport.send(queue);
		// 600 = 2 × 256 + 88.
		assertArrayEquals(new byte[] { 8, 0, 16, 0, 0, 0, 7, 0, 0, 0, 10, 0, 0, 4, 0, 0, 0, 2, 88 }, queue.take());

		// Relay data: the connection id, then only length bytes of the buffer
		ProxyDataMessage relay = new ProxyDataMessage();
		relay.connectionId = 258;
		relay.data = new byte[] { 'a', 'b', 'c' };
		relay.length = 2;
		relay.send(queue);
		// 258 = 0x0102, and the length is 6: four id bytes plus two data bytes.
		assertArrayEquals(new byte[] { 6, 0, 6, 0, 0, 1, 2, 'a', 'b' }, queue.take());

		new ControlMessage().send(queue);
		assertArrayEquals(new byte[] { 9, 0, 0 }, queue.take());
	}

	@Test
	public void queuedChunksGoOutTogetherUntilTheEndMarker() {
		ByteChunkQueue queue = new ByteChunkQueue();
		queue.put(new byte[] { 1, 2 });
		queue.put(new byte[] { 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, queue.take());
		queue.put(new byte[] { 4 });
		queue.put(new byte[0]);
		// Once the empty end marker is queued, take gives an empty array even though {4} is still
		// waiting.
		assertEquals(0, queue.take().length);
	}
}
