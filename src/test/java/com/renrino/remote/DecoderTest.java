package com.renrino.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The native decoder behind MovieDecoder and AudioPlayer, fed the way RemoteConnection feeds them.
 * The app's start loads the library, so this runs in the configuration of AppStart: a native
 * library binds to one class loader, one Robolectric configuration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class DecoderTest {

	/**
	 * A width of 30 leaves padding in the 32-byte luma stride, and the odd height of 21 rounds the
	 * chroma rows up to 11.
	 */
	static final int W = 30, H = 21;

	/**
	 * Each sample depends on frame, column and row, so a dropped, shifted or swapped byte changes
	 * a value; & 255 keeps it within a byte.
	 */
	static int y(int f, int x, int row) { return (f * 7 + x + row * W) & 255; }
	static int u(int f, int x, int row) { return (f + x * 8 + row) & 255; }
	/**
	 * V mirrors U, so swapping the two chroma planes fails the comparison.
	 */
	static int v(int f, int x, int row) { return 255 - u(f, x, row); }

	PlaybackHost host = new PlaybackHost() {
		public VideoSurfaceView getVideoView() { return null; }
		public void release() { }
	};

	/** Queues the stream in small chunks, as it arrives from the socket. */
	static void feed(byte[] stream, java.util.function.Consumer<byte[]> queue)
	{
		// One frame is 6 + 630 + 2 × 165 = 966 bytes, so 500-byte chunks split headers and planes
		// across calls; the last chunk may be shorter.
		for (int i = 0; i < stream.length; i += 500)
		{
			queue.accept(Arrays.copyOfRange(stream, i, Math.min(stream.length, i + 500)));
		}
	}

	@Test
	public void decodesY4mFramesIntoPlanes() throws Exception
	{
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(("YUV4MPEG2 W" + W + " H" + H + " F25:1 Ip A1:1 C420jpeg\n").getBytes("US-ASCII"));
		for (int f = 0; f < 4; f++)
		{
			s.write("FRAME\n".getBytes("US-ASCII"));
			for (int row = 0; row < H; row++) for (int x = 0; x < W; x++) s.write(y(f, x, row));
			for (int row = 0; row < (H + 1) / 2; row++) for (int x = 0; x < W / 2; x++) s.write(u(f, x, row));
			for (int row = 0; row < (H + 1) / 2; row++) for (int x = 0; x < W / 2; x++) s.write(v(f, x, row));
		}
		MovieDecoder decoder = new MovieDecoder(new Handler(Looper.getMainLooper()), null);
		decoder.setHost(host);
		decoder.startDecoding();
		feed(s.toByteArray(), decoder::queueData);

		for (int f = 0; f < 4; f++)
		{
			Frame frame = decoder.readyFrames.poll(5000);
			assertNotNull("frame " + f, frame);
			// The Y stride is 32 for a width of 30; the chroma planes are 15 wide and, for a height
			// of 21, 11 rows high.
			assertEquals(32, frame.lineSizes[0]);
			for (int row = 0; row < H; row++) for (int x = 0; x < W; x++)
				assertEquals(y(f, x, row), frame.planes[0][row * 32 + x] & 255);
			for (int row = 0; row < (H + 1) / 2; row++) for (int x = 0; x < W / 2; x++)
			{
				assertEquals(u(f, x, row), frame.planes[1][row * 15 + x] & 255);
				assertEquals(v(f, x, row), frame.planes[2][row * 15 + x] & 255);
			}
		}
		assertEquals(25, decoder.getFrameRate());
		decoder.stop();
		assertClosed(decoder.formatContext);
	}

	/** The stream's native objects were freed: the next one made takes the first one's place. */
	static void assertClosed(int formatContext)
	{
		int next = AVInterop.newPacket();
		AVInterop.deletePacket(next);
		assertTrue(next <= formatContext);
	}

	@Test
	public void rejectsStreamItCannotProbe() throws Exception
	{
		MovieDecoder decoder = new MovieDecoder(new Handler(Looper.getMainLooper()), null);
		decoder.startDecoding();
		decoder.queueData("not a movie stream\n".getBytes("US-ASCII"));
		// The empty chunk ends the input, so probing gives up and the decode thread exits.
		decoder.queueData(new byte[0]);
		decoder.decodeThread.join(5000);
		// -1 means no stream was opened.
		assertEquals(-1, decoder.formatContext);
	}

	/** A WAV stream of 22050 Hz stereo 16-bit PCM with an open length, as a live server sends it. */
	static byte[] wav(int size) throws Exception
	{
		ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
		// -1 (0xFFFFFFFF) as the RIFF and data sizes marks a length not known in advance.
		wav.put("RIFF".getBytes("US-ASCII")).putInt(-1).put("WAVEfmt ".getBytes("US-ASCII"));
		// Byte rate 88200 = 22050 Hz × 2 channels × 2 bytes; block align 4 is one stereo sample.
		wav.putInt(16).putShort((short) 1).putShort((short) 2).putInt(22050).putInt(88200).putShort((short) 4).putShort((short) 16);
		wav.put("data".getBytes("US-ASCII")).putInt(-1);
		// size / 4 stereo frames; the samples change with the index, so the comparison also checks
		// their order.
		for (int i = 0; i < size / 4; i++)
		{
			wav.putShort((short) (i * 7)).putShort((short) -i);
		}
		return wav.array();
	}

	/** Queues the stream at the pace the player reads it, as the socket would, until done. */
	static void feed(AudioPlayer player, byte[] stream, java.util.function.BooleanSupplier done) throws Exception
	{
		// Ten seconds at most, so a stalled player ends the loop and the assertions report it.
		long end = System.currentTimeMillis() + 10000;
		for (int i = 0; !done.getAsBoolean() && System.currentTimeMillis() < end; )
		{
			// Topping up only below 8000 queued bytes leaves the player no backlog to drop, so
			// every byte reaches the track.
			if (player.getBufferedBytes() > 8000 || i >= stream.length)
			{
				Thread.sleep(1);
				continue;
			}
			player.enqueue(Arrays.copyOfRange(stream, i, Math.min(stream.length, i + 2000)));
			i += 2000;
		}
	}

	@Test
	public void playsWavStreamThroughTheTrack() throws Exception
	{
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		final AudioPlayer player = new AudioPlayer();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				// Only this player's track: a session of another test may still be playing.
				if (track == player.track)
					played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		player.bufferSeconds = 0.5f;
		player.start();
		// 200000 bytes covers the 64 KB read before opening plus the 100000 bytes the test waits
		// to hear.
		byte[] stream = wav(200000);
		// FFmpeg reads 64 KB of a PCM WAV stream before it opens.
		feed(player, stream, () -> played.size() >= 100000);
		player.release();
		assertClosed(player.formatContext);
		ShadowAudioTrack.removeAudioDataListener(listener);
		byte[] out = played.toByteArray();
		assertTrue(out.length >= 100000);
		// The track gets the PCM unchanged, from byte 44 on.
		assertArrayEquals(Arrays.copyOfRange(stream, 44, 44 + out.length), out);
	}

	@Test(timeout = 30000)
	public void releaseEndsPlayerStillBuffering() throws Exception
	{
		AudioPlayer player = new AudioPlayer();
		// Ten seconds at 88200 bytes per second is 882000 bytes, far beyond the 70000 fed, so the
		// player never leaves buffering.
		player.bufferSeconds = 10;
		player.start();
		// Opened, then waiting for the ten seconds of input it buffers before playing.
		feed(player, wav(70000), () -> player.decodeThread.getState() == Thread.State.TIMED_WAITING);
		player.release();
		assertFalse(player.decodeThread.isAlive());
	}

	@Test(timeout = 30000)
	public void releaseEndsReaderDiscardingBacklog() throws Exception
	{
		AudioPlayer player = new AudioPlayer();
		player.bufferSeconds = 0.5f;
		// Two 12000-byte chunks less the 4096 read leave 19904 bytes queued.
		player.enqueue(new byte[12000]);
		player.readData(4096);
		player.enqueue(new byte[12000]);
		// Over 16000 bytes behind: the reader drops queued chunks down to half a second and waits.
		Thread reader = new Thread(() -> player.readData(4096));
		reader.setDaemon(true);
		reader.start();
		// WAITING means the reader is blocked; release has to wake it.
		while (reader.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		player.release();
		reader.join(5000);
		assertFalse(reader.isAlive());
	}
}
