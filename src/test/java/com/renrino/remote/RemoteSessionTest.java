package com.renrino.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.renrino.appviewer.controller.BrowserActionListener;
import com.renrino.appviewer.controller.RemoteViewBrowser;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.remote.standin.SessionServer;
import com.renrino.vpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The remote session against the session server stand-in on loopback, driven as
 * BrowserViewController drives RemoteViewBrowser: profile, handshake, the decoded picture and
 * sound, taps, keys and page loads both ways, disconnect and reconnect, and the local access relay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
public class RemoteSessionTest {

	SessionServer server;
	RemoteViewBrowser view;
	final List<String> events = new CopyOnWriteArrayList<String>();
	final AtomicInteger sound = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		server = new SessionServer(40124);
		CommonUtils.baseUrl = server.start();
		CommonUtils.setIntSetting(CommonUtils.SettingNames.FLASH_PORT, 3); // port 40124
		// A device id stored by an earlier start (it is made with MainActivity's preferences)
		CommonUtils.setStringSetting(CommonUtils.SettingNames.avid, "device-1");
		// A quarter-second audio buffer lets sound reach the track soon after connecting.
		CommonUtils.setFloatSetting(CommonUtils.SettingNames.AUDIO_BUFFER_SIZE_IN_SECS, 0.25f);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout main = new RelativeLayout(activity);
		main.setId(R.id.mainLayout);
		view = new RemoteViewBrowser(activity);
		View reminder = new View(activity);
		reminder.setId(R.id.reminder_view);
		view.addView(reminder);
		main.addView(view, new RelativeLayout.LayoutParams(-1, -1));
		activity.setContentView(main);
		// Runs the queued main-thread work so the layout is in place before the view gets the
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		view.setActivity(activity);
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				sound.addAndGet(data.length);
			}
		});
		// Records what reaches the browser controller
		view.setListener((BrowserActionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BrowserActionListener.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String event = method.getName();
						// The method name, then each argument; the view itself prints as "view",
						// so the expected strings do not depend on its toString.
						for (int i = 0; args != null && i < args.length; i++)
							event += " " + (args[i] == view ? "view" : args[i]);
						events.add(event);
						return null;
					}
				}));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sessionCarriesPictureSoundInputAndCommands() throws Exception {
		connect();
		assertEquals("[onSessionStarting, onSessionConnected view]", events.toString());
		assertEquals("true", server.handshake.get("sound"));

		// The picture and sound decoded from the server's stream reach the view and the track
		waitForPictureAndSound();

		// A tap presses and releases the button at the touched point; the picture changes
		int before = server.luma;
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
		byte[] press = next(5);
		// A mouse message is the type byte, x and y as four bytes each, then the button at index
		// 9.
		assertEquals(1, press[9]);
		assertEquals(0, next(5)[9]);
		assertEquals((before + 64) % 256, server.luma);
		waitFor("new picture", pictureIs(server.luma));

		// Keys go as keysyms: a character, backspace, a cursor key
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// Keysyms: 'a' is 97, BackSpace 0xff08, Left 0xff51; the last byte is 1 for press, 0 for
		// release.
		assertEquals("97 1", key(next(7)));
		assertEquals("97 0", key(next(7)));
		assertEquals(0xff08 + " 1", key(next(7)));
		assertEquals(0xff51 + " 1", key(next(7)));

		// A page load is answered with its state, title and a cookie
		events.clear();
		view.loadUrl("http://example.org/page");
		waitFor("page loaded", new Callable<Boolean>() {
			public Boolean call() {
				// Loading, title, cookie and loaded: four events.
				return events.size() == 4;
			}
		});
		assertEquals(Arrays.asList("onRemoteTabLoading view 0 true", "onTitleChanged view example.org",
				"onCookieReceived example.org / visit 1 false false false 0", "onRemoteTabLoading view 0 false"), events);
	}

	@Test
	public void serverCommandsAndGestures() throws Exception {
		connect();
		events.clear();
		// The second cookie has eight fields and is delivered; the first has nine and is not. A go
		// command without a tab index opens tab 0; "ja7" asks a question with id 7.
		for (String command : new String[] { "sk", "hk", "fstrue", "tcTitle;with;semicolons",
				"ckhost;/;name;a;b;false;false;true;0", "ckhost;/a;sid;1;true;false;false;9",
				"gohttp://example.org/a;A page;3", "gohttp://example.org/b;B page", "ja7;Hello;world" })
			server.sendCommand(command);
		waitFor("dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		// Keyboard shown and hidden, a field focused, the title, no cookie of nine fields, a secure
		// cookie, a tab
		assertEquals(Arrays.asList("onShowKeyboard", "onHideKeyboard", "onFullscreenRequested",
				"onTitleChanged view Title;with;semicolons", "onCookieReceived host /a sid 1 false true true 9",
				"onRemoteTabOpened view 3 A page http://example.org/a",
				"onRemoteTabOpened view 0 B page http://example.org/b"),
				events);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Type 3 carries commands; bytes 1 to 8 are the dialog's answer for id 7.
		assertEquals("jr7;true", new String(next(3), 1, 8, "UTF-8"));

		// A two finger tap asks for the keyboard, a three finger tap cycles the mouse mode
		events.clear();
		for (int fingers = 2; fingers <= 3; fingers++) {
			touch(MotionEvent.ACTION_DOWN, 100, 100);
			for (int i = 1; i < fingers; i++)
				touch(MotionEvent.ACTION_POINTER_DOWN, 100, 100);
			for (int i = 1; i < fingers; i++)
				touch(MotionEvent.ACTION_POINTER_UP, 100, 100);
			touch(MotionEvent.ACTION_UP, 100, 100);
		}
		// Only the gestures are compared, not the raw touches.
		events.removeAll(Arrays.asList("onRemoteTouch"));
		assertEquals(Arrays.asList("onKeyboardRequested", "onMouseModeRequested"), events);

		// A flick scrolls the page on; the server reads the numbers with a point in any locale
		Locale locale = Locale.getDefault();
		// A German locale writes decimals with a comma, which the pattern below rejects.
		Locale.setDefault(Locale.GERMANY);
		try {
			long t = SystemClock.uptimeMillis();
			// Six events 10 ms apart, moving up 60 px each: 300 px in 50 ms.
			for (int i = 0; i <= 5; i++)
				((RemoteConnection) view).inputView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0
						? MotionEvent.ACTION_DOWN : i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 200, 500 - 60 * i, 0));
			// 100 ms of main-thread time lets the scroll that follows the flick be sent.
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		} finally {
			Locale.setDefault(locale);
		}
		String command;
		do {
			byte[] message = next(3);
			command = new String(message, 1, message.length - 1, "UTF-8");
		} while (!command.startsWith("ks"));
		// Only the first two numbers depend on the flick; all must use a decimal point.
		assertTrue(command, command.matches("ks-?[0-9.]+,-?[0-9.]+,15\\.000000,1\\.200000"));
	}

	@Test
	public void disconnectAndReconnect() throws Exception {
		connect();
		waitForPictureAndSound();
		view.disconnect("Flash turned off");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view.isConnected());
		assertTrue(events.contains("onSessionStopped view Flash turned off"));
		// Disconnecting drops the picture view.
		assertEquals(null, view.glView);

		events.clear();
		connect();
		assertEquals(2, server.sessions);
		waitFor("picture", pictureIs(server.luma));
	}

	@Test
	public void localAccessRelay() throws Exception {
		ServerSocket local = new ServerSocket(0);
		// Bounded so accept fails the test instead of hanging.
		local.setSoTimeout(20000);
		connect();
		// Opens relay connection 7 to the local socket.
		server.sendCommand("xr7;127.0.0.1;" + local.getLocalPort());
		Socket socket = local.accept();
		// Server to local host
		server.send(6, new byte[] { 0, 0, 0, 7, 'h', 'i' });
		InputStream in = socket.getInputStream();
		assertEquals('h', in.read());
		assertEquals('i', in.read());
		// Local host to server
		OutputStream out = socket.getOutputStream();
		out.write("ok".getBytes());
		// "ok" (111, 107) goes back tagged with connection id 7.
		assertEquals("[0, 0, 0, 7, 111, 107]", Arrays.toString(Arrays.copyOfRange(next(6), 1, 7)));
		// The local host closes: the server is told
		socket.close();
		// Type 3 command "xt7" tells the server that connection 7 closed.
		assertEquals("xt7", new String(next(3), 1, 3));
		local.close();
	}

	void connect() throws Exception {
		view.start(view.getContext(), null);
		waitFor("stream", new Callable<Boolean>() {
			public Boolean call() {
				// Both are needed: streaming alone can come before the connected event.
				return view.isStreaming() && events.contains("onSessionConnected view");
			}
		});
	}

	void waitForPictureAndSound() throws Exception {
		waitFor("picture", pictureIs(server.luma));
		waitFor("sound", new Callable<Boolean>() {
			public Boolean call() {
				return sound.get() > 0;
			}
		});
	}

	Callable<Boolean> pictureIs(final int luma) {
		return new Callable<Boolean>() {
			public Boolean call() {
				VideoSurfaceView surface = view.glView;
				Frame frame = surface != null ? surface.frame : null;
				// Matching luma and neutral chroma 128 at the first sample mark a frame of the
				// server's current picture.
				return frame != null && (frame.planes[0][0] & 0xff) == luma && (frame.planes[1][0] & 0xff) == 128;
			}
		};
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		((RemoteConnection) view).inputView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The next message of this type the server received (type byte, then payload). */
	byte[] next(int type) throws Exception {
		while (true) {
			// Messages of other types are skipped and lost to later calls.
			byte[] message = server.received.poll(10, TimeUnit.SECONDS);
			if (message == null)
				fail("no message of type " + type);
			if (message[0] == type)
				return message;
		}
	}

	static String key(byte[] message) throws Exception {
		// Bytes 1 to 5: the four-byte keysym and the pressed flag.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(message, 1, 5));
		return in.readInt() + " " + in.readByte();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Twenty seconds at most; each turn lets the main looper run posted work.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("no " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
