/*
 * Runs one remote streaming session inside a layout: it fetches a JSON profile over HTTP, opens a
 * TCP socket to the host it names, sends a text request header, then reads typed, length-prefixed
 * packets and hands them to the audio player, movie decoder, proxy manager or listener. Outgoing
 * messages are queued in sendQueue and written by a separate thread; an empty byte array in the
 * queue makes that thread stop. Touches pan and zoom the video surface locally, become mouse and
 * key messages, or become remote scroll and zoom commands once the local view reaches a frame
 * edge. start must be called first, because initialize creates the queue, views and proxy manager
 * that every other method uses; disconnect tears the session down on the handler's thread.
 */
package com.renrino.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrino.appviewer.controller.BrowserSettingsController;
import com.renrino.appviewer.controller.GestureListener;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.appviewer.utils.CommonUtils.EventAction;
import com.renrino.appviewer.utils.CommonUtils.EventCategory;
import com.renrino.appviewer.utils.CommonUtils.SettingNames;
import com.renrino.vpn.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The class is its own pinch, key and touch listener; initialize registers it on the input view it
 * creates.
 */
@SuppressLint("Recycle")
public class RemoteConnection extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener,
		View.OnKeyListener, View.OnTouchListener, PlaybackHost {
	/**
	 * Format string whose placeholders are filled in order: premium and k, k2 as integers, id, dt
	 * and host as strings, rnd as a floating point number.
	 */
	static String profileUrlFormat = CommonUtils.baseUrl
			+ "/AppsProfile?appid=android_photon1&mode=ipad&premium=%d&id=%s&k=%d&k2=%d&dt=%s&rnd=%f&host=%s";

	/**
	 * Created fresh in each initialize and filled by every send method; writeLoop drains it, and
	 * disconnect puts an empty array in and then sets it to null, which is why sendViewport checks
	 * it.
	 */
	protected ByteChunkQueue sendQueue; // Packets waiting to be sent to the
	// server
	protected GestureListener controllerListener; // Listens to touch gestures

	/**
	 * Set under the lock on this at the start of connectToServer so a second call returns at once,
	 * and cleared under the same lock in disconnect so only the first disconnect fires the
	 * session-ended event; writeLoop keeps running only while it is true.
	 */
	boolean connected; // Connected to terminal server
	boolean streamStarted; // Server reported that the stream started
	/**
	 * Set by pause and cleared by resume or shutdown; the background thread started in pause polls
	 * it once a second and closes the socket if it is still set after 30 seconds.
	 */
	boolean terminating; // Connection is closed if the application stays
							// in background
	boolean longPressed; // Finger held long enough for a long press
	private boolean dragging; // Mouse button held while dragging
	private boolean scaling; // Pinch zoom in progress
	boolean moved = false; // Finger moved beyond the tap threshold
	/**
	 * Cleared whenever the decoder is stopped, so getVideoView clamps the pan again when the next
	 * stream arrives.
	 */
	boolean positionInitialized; // First frame already positioned in the
									// view
	double zoom; // Local zoom applied to the displayed video
	/**
	 * -1 means no pinch is in progress; onScale stores scaleFactor here on the first accepted
	 * event of a pinch, and onScaleEnd puts back -1.
	 */
	private double baseScale; // Scale factor when the pinch started
	/**
	 * 1.0 unless the larger side of mainLayout exceeds 1150 pixels, then the ratio that brings it
	 * to 1150; it sizes the remote desktop and converts local pixel leftovers into remote scroll
	 * units.
	 */
	double displayScale; // Scale from the screen to the remote desktop size
	private double scaleFactor; // Total scale requested by pinching
	/**
	 * Part of the pinch scale done by the server; zoom is the part done locally, so within a pinch
	 * scaleFactor equals zoom times scaleDelta.
	 */
	private double scaleDelta; // Zoom sent to the remote side

	/**
	 * Span when the pinch passed the start threshold; pinchRatio is measured against it, so the
	 * ratio starts at exactly 1.
	 */
	float pinchBaseSpan;
	/**
	 * Span at onScaleBegin; onScale ignores the pinch until the span leaves 80% to 120% of this
	 * value.
	 */
	float pinchStartSpan;
	float pinchRatio;
	float panX = 0; // Drag X
	float panY = 0; // Drag Y
	/**
	 * Remote scroll not yet sent, in remote pixels; only the integer part is sent and the fraction
	 * stays here, so 0.4 then 0.7 adds to 1.1, sends 1 and keeps 0.1.
	 */
	float pendingDx = 0;
	float pendingDy = 0;
	/**
	 * Seconds; initialize limits the stored setting to 900 through 7200, and resetInactivityTimer
	 * raises anything below 900.
	 */
	private float inactivityTimeout; // Inactivity time out in seconds to
										// disconnect
	private float density = 1.0f;

	private String clipboardText; // Current content of
									// clipboardText
	private boolean visualReady;
	private int movieWidth;
	private int movieHeight;
	/**
	 * 0 pans with one finger and drags after a long press, 1 moves a visible pointer relatively, 2
	 * drags with one finger and pans with two.
	 */
	private int mouseMode; // Mouse Mode value
	/**
	 * sendMouseMove compares against it so a repeat of the same position and button is not sent.
	 */
	private int lastButtonState; // Last button value 0 up 1 down
	/**
	 * Range chosen for the current pinch: 0 not yet chosen, 1 below 1 with the server scaling, 2
	 * from 1 to 2 scaled locally only, 3 above 2 with local zoom fixed at 2 and the server doing
	 * the rest.
	 */
	int scaleMode = 0;
	/**
	 * Up on each down event and down on each up event; reaching 0 marks the end of the gesture,
	 * and the maximum decides between tap, two and three finger tap.
	 */
	int pointerCount = 0; // Number of pointers currently touching the screen
	int maxPointerCount = 0; // Maximum number of pointers touching the
								// screen during the gesture

	Handler handler; // Handler for user interface commands
	OutputStream outputStream; // Output stream to terminal server
	InputStream inputStream; // Input stream from terminal server

	Socket socket; // Connected socket to the terminal server
	ProxyManager proxyManager; // Communication manager to sub receivers
	/**
	 * Calls sendKeepAlive through the handler; connectToServer creates it with 1.0 and a true
	 * third argument, the same form kineticTimer uses for its repeating steps.
	 */
	DelayTimer connectionTimer; // Keep alive timer for the connection
	DelayTimer inactivityTimer; // Inactivity timer time out
	DelayTimer reminderTimer; // Timer started once the reminder is shown
	DelayTimer longPressTimer; // Timer for long press
	DelayTimer kineticTimer; // Timer for kinetic scroll
	/**
	 * One-shot and at most one pending; it sends the integer part of pendingDx and pendingDy one
	 * frame interval after a move pushes them past a whole pixel.
	 */
	DelayTimer panTimer; // Timer sending accumulated pan movements

	View inputView; // A rectangular area for input interaction
	View reminderView; // Reminder display when user is not doing
						// anything

	MovieDecoder movieDecoder; // Movie Decoder
	AudioPlayer audioPlayer; // Audio playback

	/**
	 * Pixels per second left over from a fling; each kinetic step moves by one thirtieth of it and
	 * then divides it by 1.03.
	 */
	DoublePoint panVelocity; // Velocity of the kinetic pan

	ScaleGestureDetector scaleDetector;
	public VideoSurfaceView glView; // Texture displaying frames
	ImageView cursorView;
	Thread sendThread;
	/**
	 * Only the first pointer is tracked; each move computes dx as previousTouch minus
	 * currentTouch.
	 */
	MotionEvent.PointerCoords currentTouch = new MotionEvent.PointerCoords();
	MotionEvent.PointerCoords firstTouch = new MotionEvent.PointerCoords(); // X, Y of first touch
	/**
	 * Stays at (0, 0); after every gesture outside mouse mode 1 a button-up is sent there.
	 */
	private MotionEvent.PointerCoords originCoords = new MotionEvent.PointerCoords();
	MotionEvent.PointerCoords previousTouch = new MotionEvent.PointerCoords(); // Previous touch position
	/**
	 * Last position sent to the server, in view pixels; showCursor draws the cursor image from it.
	 */
	private MotionEvent.PointerCoords cursorCoords = new MotionEvent.PointerCoords();
	Thread connectThread;
	/**
	 * Cleared on the first touch, fed only with moves made while not pinching, and read when the
	 * last finger lifts to start a kinetic pan.
	 */
	VelocityTracker velocityTracker = VelocityTracker.obtain();

	/**
	 * Starts at 0, so the first pan move sees a huge elapsed time and a speed too low to trigger
	 * the axis lock.
	 */
	long lastMoveTime; // Time of the last pan movement

	public RemoteConnection(Context context) {
		super(context);
	}

	public RemoteConnection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemoteConnection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run before any other use because it creates the send queue, proxy manager and reminder
	 * hook; the input view and cursor view are added only once, while the queue, proxy manager and
	 * zoom state are reset every call. The scale from mainLayout is worked out here: for 2560x1600
	 * the width gives 1150 / 2560 = 0.449, the height would give 0.719, and the smaller 0.449 is
	 * kept so 2560x1600 maps to 1150x718.
	 */
	private void initialize(Context context, GestureListener listener) {
		density = getContext().getResources().getDisplayMetrics().density;
		originCoords.x = 0;
		originCoords.y = 0;
		controllerListener = listener;
		// View.getHandler is null until the view is attached to a window, and disconnect does
		// nothing without a handler.
		if (handler == null)
			handler = getHandler();
		// A surface left from an earlier session gives back its frame and is released before a new
		// stream creates another.
		if (glView != null) {
			VideoSurfaceView view = glView;
			glView = null;
			if (view != null) {
				view.takeFrame();
				view.release();
			}
		}
		visualReady = false;
		sendQueue = new ByteChunkQueue();
		if (inputView == null) {
			inputView = new View(context);
			inputView.setFocusableInTouchMode(true);
			inputView.setFocusable(true);
			inputView.setOnTouchListener(this);
			inputView.setOnKeyListener(this);
			scaleDetector = new ScaleGestureDetector(context, this);
			// Index 0 puts the input view at the bottom of the drawing order; getVideoView later
			// inserts the surface at 0 beneath it, so touches still reach this view before the
			// video.
			addView(inputView, 0);
		}
		proxyManager = new ProxyManager(handler, this);
		if (cursorView == null) {
			cursorView = new ImageView(context);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			cursorView.setLayoutParams(layoutParams);
			cursorView.setImageResource(R.drawable.circle);
			addView(cursorView);
		}
		cursorView.setAlpha(0f);
		cursorView.setVisibility(View.VISIBLE);

		// The reminder must be part of this layout; resetInactivityTimer at the end of initialize
		// already calls setVisibility on it.
		reminderView = findViewById(R.id.reminder_view);
		// Touching the reminder view counts as activity
		reminderView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				resetInactivityTimer();
				return true;
			}
		});
		reminderView.setVisibility(View.GONE);

		zoom = 1.0;
		scaleFactor = 1.0;
		scaleDelta = 1.0;
		baseScale = -1;
		streamStarted = false;
		View mainView = getRootView().findViewById(R.id.mainLayout);
		// When mainLayout has not been laid out yet its size is 0 and the scale stays 1.0.
		displayScale = 1.0;
		// Keep the remote desktop within 1150 pixels on each side, keeping
		// the same ratio
		if (mainView.getWidth() > 1150)
			displayScale = 1150.00 / mainView.getWidth();
		if (mainView.getHeight() > 1150) {
			if (displayScale > 1150.00 / mainView.getHeight())
				displayScale = 1150.00 / mainView.getHeight();
		}
		inactivityTimeout = 15 * 60;
		cursorCoords.x = getWidth() / 2;
		cursorCoords.y = getHeight() / 2;
		pendingDx = pendingDy = 0;
		// A stored setting of 600 seconds becomes 900 and one of 9000 becomes 7200; without the
		// setting the timeout is 15 minutes.
		if (CommonUtils.hasSetting(SettingNames.AppsvInactive)) {
			inactivityTimeout = CommonUtils.getFloatSetting(
					SettingNames.AppsvInactive, 15 * 60);
			if (inactivityTimeout < 15 * 60)
				inactivityTimeout = 15 * 60;
			if (inactivityTimeout > 2 * 60 * 60)
				inactivityTimeout = 2 * 60 * 60;
		}
		resetInactivityTimer();
		RemoteUtils.log("Inactive time out =" + inactivityTimeout);
	}

	/**
	 * Codes below 256 go through keyTable, codes 0xF700 to 0xF7FF through keySymbols by their low
	 * byte, and any other code is sent as it is, unlike sendKey which sets bit 24 on those.
	 */
	void sendKeyChar(char key, boolean down) {
		int code = key;
		if (movieDecoder != null)
			movieDecoder.onUserInteraction();
		KeyMessage message = new KeyMessage();
		message.pressed = down;
		if (code < 256) {
			code = KeyMessage.keyTable[code & 255];
		} else if ((code & 0xff00) == 0xf700) {
			code = KeyMessage.keySymbols[code & 255];
		}
		message.keyCode = code;
		message.send(sendQueue);
	}

	/**
	 * Mode 1 shows the opaque pointer image at cursorCoords and keeps it visible; modes 0 and 2
	 * use the transparent circle that showCursor flashes on a tap. Any other value is only stored.
	 */
	public void setMouseMode(int mode) {
		RemoteUtils.log("Set Mouse Mode: %d", mode);
		mouseMode = mode;
		if (mouseMode == 0) {
			cursorView.setVisibility(View.VISIBLE);
			cursorView.setAlpha(0f);
			cursorView.setImageResource(R.drawable.circle);
		} else if (mouseMode == 1) {
			cursorView.setVisibility(View.VISIBLE);
			cursorView.setAlpha(1f);
			cursorView.setImageResource(R.drawable.pointer);
			showCursor();
		} else if (mouseMode == 2) {
			cursorView.setVisibility(View.VISIBLE);
			cursorView.setAlpha(0f);
			cursorView.setImageResource(R.drawable.circle);
		}
	}

	/**
	 * Dimensions are rounded up to a multiple of 4, so 718 becomes 720 and 1150 becomes 1152;
	 * nothing is sent before connection or after disconnect has dropped the queue.
	 */
	void sendViewport(int dpi, int quality, int width, int height) {
		if (!isConnected())
			return;
		if (sendQueue == null)
			return;
		if (width % 4 != 0)
			width = width + 4 - width % 4;
		if (height % 4 != 0)
			height = height + 4 - height % 4;
		ViewportMessage message = new ViewportMessage();
		message.dpi = dpi;
		message.quality = quality;
		message.width = width;
		message.height = height;
		message.send(sendQueue);
	}

	/**
	 * initialize runs on the calling thread because it creates views; the network work moves to
	 * its own thread, which stays in readLoop for the whole session.
	 */
	public void start(Context context, GestureListener listener) {
		initialize(context, listener);
		setKeepScreenOn(true);
		connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				connectToServer();
			}
		});
		connectThread.start();
	}

	/**
	 * Clamps the caller's point in place, then maps view pixels to frame pixels: offset from the
	 * view centre plus pan, times frame width over view width, divided by zoom, added to the frame
	 * centre plus a fixed +2, +17. View 1000x600, frame 2000x1200, zoom 1, no pan, touch (600,
	 * 300): ratio 2, x = 1000 + 200 + 2 = 1202, y = 600 + 0 + 17 = 617. Both axes use the
	 * horizontal ratio; without a decoder it is 1.
	 */
	void sendMouseMove(MotionEvent.PointerCoords point, int buttonState) {
		MouseMessage message = new MouseMessage();
		if (point.x < 0)
			point.x = 0;
		if (point.y < 0)
			point.y = 0;
		if (point.x >= getWidth())
			point.x = getWidth() - 1;
		if (point.y >= getHeight())
			point.y = getHeight() - 1;
		if (cursorCoords.x != point.x || cursorCoords.y != point.y
				|| lastButtonState != buttonState) {
			cursorCoords.x = point.x;
			cursorCoords.y = point.y;
			double movieX = getWidth();
			double viewX;
			double viewY = getHeight();
			if (movieDecoder == null) {
				viewX = movieX;
			} else {
				viewX = movieDecoder.getWidth();
				viewY = movieDecoder.getHeight();
			}
			double xInFrame = viewX / movieX;
			double xOffsetInView = (cursorCoords.x - getWidth() / 2 + panX)
					* xInFrame / zoom;
			double yOffsetInView = xInFrame
					* (cursorCoords.y - getHeight() / 2 + panY) / zoom;
			lastButtonState = buttonState;
			message.button = (byte) buttonState;
			double offsetX = +2; // Fine adjustment
			double offsetY = +17; // Fine adjustment
			message.x = (int) (viewX / 2 + xOffsetInView + offsetX);
			message.y = (int) (viewY / 2 + yOffsetInView + offsetY);
			message.send(sendQueue);
		}
	}

	public void setEventListener(RemoteListener remoteListener) {
		this.eventListener = remoteListener;
	}

	/**
	 * The id must be a decimal integer string, as readLoop produces with String.valueOf; otherwise
	 * parseInt throws NumberFormatException.
	 */
	public void sendProxyPacket(String id, byte[] buffer, int length) {
		ProxyDataMessage message = new ProxyDataMessage();
		message.connectionId = Integer.parseInt(id);
		message.data = buffer;
		message.length = length;
		message.send(sendQueue);
	}

	/**
	 * Same table lookups as sendKeyChar; any other code is sent with bit 24 set, so 0x20AC becomes
	 * 0x10020AC. onKey turns the arrow keys into 0xF700 to 0xF703, which reach keySymbols.
	 */
	public void sendKey(char key, boolean down) {
		if (movieDecoder != null)
			movieDecoder.onUserInteraction();
		KeyMessage message = new KeyMessage();
		message.pressed = down;
		int keyCode = 0;
		if (key < 256)
			keyCode = KeyMessage.keyTable[key & 0xff];
		else if ((key & 0xff00) == 0xf700)
			keyCode = KeyMessage.keySymbols[key & 0xff];
		else
			keyCode = key | 0x1000000;
		message.keyCode = keyCode;
		message.send(sendQueue);
	}

	/**
	 * Ids 1 to 4 pick up, down, left and right; for any other id keyCode stays as KeyMessage sets
	 * it. A press and a release are queued back to back.
	 */
	public void sendSpecialKey(int id) {
		KeyMessage message = new KeyMessage();
		switch (id) {
		case 1:
			message.keyCode = KeyMessage.keyUp;
			break;
		case 2:
			message.keyCode = KeyMessage.keyDown;
			break;
		case 3:
			message.keyCode = KeyMessage.keyLeft;
			break;
		case 4:
			message.keyCode = KeyMessage.keyRight;
			break;
		}
		message.pressed = true;
		message.send(sendQueue);
		message.pressed = false;
		message.send(sendQueue);
	}

	/**
	 * Sends "rc", pauses decoding and audio and starts a thread that checks terminating once a
	 * second. If resume or shutdown clears it within 30 seconds the thread ends quietly; otherwise
	 * it closes the socket, readLoop then throws and connectToServer calls disconnect.
	 */
	public void pause() {
		if (glView != null)
			glView.pause();
		if (isConnected()) {
			sendCommand("rc");
			terminating = true;
			if (movieDecoder != null)
				movieDecoder.pause();
			if (audioPlayer != null)
				audioPlayer.pause();
			new Thread(new Runnable() {
				public void run() {
					RemoteUtils.log("background terminate thread started");
					// Give 30 seconds to application to come back
					for (int i = 0; i < 30; i++) {
						try {
							Thread.sleep(1000);
							if (!terminating) {
								RemoteUtils.log("background terminate thread aborted");
								return;
							}
						} catch (InterruptedException e) {
						}
					}
					try {
						RemoteUtils.log("Terminate connection in background");
						if (socket != null)
							socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Clearing terminating here is what stops the pause thread from closing the socket.
	 */
	public void resume() {
		if (isConnected()) {
			clearClipboard();
			terminating = false;
			if (movieDecoder != null)
				movieDecoder.resume();
			if (audioPlayer != null)
				audioPlayer.resume();
		}
		if (glView != null)
			glView.resume();
	}

	/**
	 * All teardown runs as a posted task, so it happens on the handler's thread after the caller
	 * returns, and nothing happens before initialize has found a handler. Only the task that finds
	 * connected true closes the socket and reports the end; later calls still release the
	 * remaining resources.
	 */
	public void disconnect(final String reason) {
		if (handler == null)
			return;
		handler.post(new Runnable() {
			public void run() {
				boolean fireEvent = false;
				synchronized (RemoteConnection.this) {
					if (connected) {
						connected = false;
						fireEvent = true;
						setKeepScreenOn(false);
					}
				}
				if (fireEvent) {
					try {
						if (socket != null)
							socket.close();
						socket = null;
					} catch (Exception e) {
					}
				}
				if (sendQueue != null) {
					// The empty array wakes writeLoop from take and makes it return, so the wait
					// below can end.
					sendQueue.put(new byte[0]);
					sendQueue = null;
				}
				// Polls every 10 ms on the handler's thread until the connect and send threads
				// finish; the connect thread ends once the closed socket makes readLoop throw.
				if (connectThread != null) {
					while (connectThread.isAlive()) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
				}
				if (sendThread != null) {
					while (sendThread.isAlive()) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
				}
				connectThread = null;
				sendThread = null;
				if (connectionTimer != null) {
					connectionTimer.cancel();
					connectionTimer = null;
				}
				if (inactivityTimer != null) {
					inactivityTimer.cancel();
					inactivityTimer = null;
				}
				if (reminderTimer != null) {
					reminderTimer.cancel();
					reminderTimer = null;
				}
				if (inactivityTimer != null) {
					inactivityTimer.cancel();
					inactivityTimer = null;
				}
				if (kineticTimer != null) {
					kineticTimer.cancel();
					kineticTimer = null;
				}
				if (movieDecoder != null) {
					movieDecoder.stop();
					positionInitialized = false;
					movieDecoder = null;
					RemoteUtils.log("threads stopped 2");
				}
				if (audioPlayer != null) {
					audioPlayer.release();
					audioPlayer = null;
				}
				if (glView != null) {
					VideoSurfaceView ref = glView;
					glView = null;
					if (ref != null) {
						ref.takeFrame();
						ref.release();
					}
				}
				cursorView.setAlpha(0f);
				inputStream = null;
				outputStream = null;
				// A null reason ends the session without notifying the listener.
				if (fireEvent) {
					if (eventListener != null && reason != null)
						eventListener.onSessionEnded(RemoteConnection.this, reason);
				}
			}
		});
	}

	public void sendCommand(String text) {
		CommandMessage message = new CommandMessage();
		message.text = text;
		message.send(sendQueue);
	}

	/**
	 * Returns null off the UI thread, without a decoder, when this view is hidden or before it has
	 * a size. The surface is created or rescaled when missing, after a GL error or when the frame
	 * size changes; scaleY corrects the aspect, so a 1000x500 view (2.0) showing 1280x720 (1.778)
	 * at zoom 1 gets scaleY 1.125.
	 */
	@Override
	public synchronized VideoSurfaceView getVideoView() {
		Looper looper = Looper.myLooper();
		Looper mainLooper = Looper.getMainLooper();
		if (looper != mainLooper) {
			RemoteUtils.log("getGLView can only be called from uithread");
			return null;
		}
		if (movieDecoder == null) {
			RemoteUtils.log("movieDecoder null");
			return null;
		}
		if (getVisibility() != View.VISIBLE)
			return null;
		if (glView == null || glView.glError
				|| movieDecoder.getWidth() != movieWidth
				|| movieDecoder.getHeight() != movieHeight) {
			if (getWidth() == 0 || getHeight() == 0)
				return null;
			if (glView == null) {
				RemoteUtils.log("New gl view surface");
				glView = new VideoSurfaceView(getContext());
				addView(glView, 0);
			}
			glView.offsetX = -panX;
			glView.offsetY = panY;
			movieWidth = movieDecoder.getWidth();
			movieHeight = movieDecoder.getHeight();
			float canvasRatio = (float) getWidth() / (float) getHeight();
			float videoRatio = (float) movieWidth / (float) movieHeight;
			glView.scaleX = zoom;
			glView.scaleY = zoom * canvasRatio / videoRatio;
			RemoteUtils.log("new stream: %dx%d - %dx%d", getWidth(), getHeight(),
					movieWidth, movieHeight);
		}
		// Keep the first frame inside the view bounds, done only once
		if (positionInitialized == false) {
			positionInitialized = true;
			double movieX = getWidth();
			double viewX = getWidth();
			double viewY = getHeight();
			if (movieDecoder == null)
				viewX = movieX;
			else
				try {
					viewX = movieDecoder.getWidth();
					viewY = movieDecoder.getHeight();
					viewY = viewY * movieX / viewX;
				} catch (Exception ex) {
				}
			double zm = zoom;
			viewX = movieX * zm;
			viewY = viewY * zm + 0;
			float dpx = 0;
			float dpy = 0;
			if (movieX / 2 + 0 + panX > viewX / 2)
				dpx = (float) (viewX / 2 - getWidth() / 2 - panX);
			else if (-getWidth() / 2 + 0 + panX < -viewX / 2)
				dpx = (float) (-viewX / 2 + getWidth() / 2 - panX);
			if (getHeight() / 2 + 0 + panY > viewY / 2)
				dpy = (float) (viewY / 2 - getHeight() / 2 - panY);
			else if (-getHeight() / 2 + 0 + panY < -viewY / 2)
				dpy = (float) (-viewY / 2 + getHeight() / 2 - panY);

			panX += dpx;
			panY += dpy;
			glView.offsetX = -panX;
			glView.offsetY = panY;

			float canvasRatio = (float) getWidth() / (float) getHeight();
			float videoRatio = (float) movieWidth / (float) movieHeight;
			glView.scaleX = zoom;
			glView.scaleY = zoom * canvasRatio / videoRatio;
		}
		return glView;
	}

	/**
	 * Hands the frame held by the surface back to the decoder's free pool so it can be filled
	 * again.
	 */
	@Override
	public synchronized void release() {
		if (glView != null) {
			Frame extraFrame = glView.takeFrame();
			if (extraFrame != null) {
				if (movieDecoder != null)
					movieDecoder.freeFrames.put(extraFrame);
			}
		}
	}

	public boolean isStreaming() {
		return streamStarted;
	}

	public void sendPing() {
		sendCommand("pk");
	}

	protected void onInactivityTimeout() {
		disconnect("Connection inactivity timeout");
		reminderView.setVisibility(View.GONE);
	}

	/**
	 * Runs on connectThread: fetches the profile, connects, queues the header, starts the
	 * keep-alive timer and the writer thread, then blocks in readLoop. Every failure ends in
	 * disconnect with a reason, and since connected is already true that call reports the session
	 * end.
	 */
	public void connectToServer() {
		synchronized (this) {
			if (connected)
				return;
			connected = true;
		}
		streamStarted = false;

		String message;

		// eventListener is used without a null check here, so setEventListener must come before
		// start.
		eventListener.onReady();

		String profileUrl = CommonUtils.buildServerUrl((Activity) getContext(), "YES");

		JSONObject profile;
		try {
			URL url = new URL(profileUrl);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setReadTimeout(60000);
			urlConnection.setConnectTimeout(60000);
			BufferedReader jsonIn = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			StringBuilder jsonText = new StringBuilder();
			try {
				while ((message = jsonIn.readLine()) != null) {
					jsonText.append(message);
				}
			} finally {
				jsonIn.close();
			}
			// The response lines are joined without separators and must form one JSON object; it
			// supplies the host and the fields of the request header.
			profile = new JSONObject(jsonText.toString());
		} catch (Exception ex) {
			disconnect("Unable to get profile");
			CommonUtils.trackEvent(EventCategory.Network,
					EventAction.FlashConnectFail,
					"FlashConnectFail 3 - " + ex.getMessage());
			return;
		}
		RemoteUtils.log("Succeeded connection");
		try {
			RemoteUtils.log("The host is:%s", (String) profile.get("h"));
			// Setting 0 uses 8081, 1 uses 80, 2 uses 443, 3 uses 40124, and any other value 443.
			int portPreference = BrowserSettingsController.getFlashPort();
			if (portPreference == 0)
				portPreference = 8081;
			else if (portPreference == 1)
				portPreference = 80;
			else if (portPreference == 2)
				portPreference = 443;
			else if (portPreference == 3)
				portPreference = 40124;
			else
				portPreference = 443;
			// Local setting 0 turns the proxy on, and setting 2 turns interactive off.
			int proxy = RemoteUtils.getFlashLocal() == 0 ? 1 : 0;
			boolean interactive = RemoteUtils.getFlashLocal() != 2;
			String fileIDKey = "";
			String fileID = "";
			String sound = "true";
			String proxyTest = "true";
			String engineVersion = (BrowserSettingsController
					.getFlashEngine() == 0 ? "2" : "3");

			int cdw; // Client desktop width
			int cdh; // Client desktop height
			View mainView = getRootView().findViewById(R.id.mainLayout);
			// The larger side always goes first, so a portrait 1600x2560 layout with scale 0.449
			// asks for 1150x718, the same as landscape.
			if (mainView.getWidth() > mainView.getHeight()) {
				cdw = (int) (mainView.getWidth() * displayScale);
				cdh = (int) (mainView.getHeight() * displayScale);
			} else {
				cdw = (int) (mainView.getHeight() * displayScale);
				cdh = (int) (mainView.getWidth() * displayScale);
			}

			// A "GET" line followed by key:value lines and a blank line; the profile supplies the
			// appid, u, r, t and s values.
			String body = "GET \n"
					+ String.format(
							"appid:%s\nmovieprofile:%s\ntimecap:7500\nunicode:true\ninterleave:true\nmovie:true"
									+ "\nsound:%s\nfileidkey:%s\nfileid:%s\nuserid:%s\nr:%s\nt:%s\nkey:%s"
									+ "\ndid:%s\ndt:%s\nk:%d\nk2:%d\nproxy:%s\nsilence:%s\nconnection:%s\nev:%s"
									+ "\ncdw:%d\ncdh:%d\nsi:%s\nsu:true\n\n", profile.get("appid"),
							getQualityString(), sound, fileIDKey,
							fileID, profile.get("u"), profile.get("r"), profile.get("t"),
							profile.get("s"), CommonUtils.getGuid(),
							RemoteUtils.getDeviceModel(), 0, 0,
							(proxy != 0 ? "true" : "false"), proxyTest,
							"wifi", engineVersion, cdw, cdh,
							(interactive ? "true" : "false"));

			String proxyServer = profile.getString("h");
			socket = new Socket();
			InetSocketAddress socketAddress = new InetSocketAddress(proxyServer,
					portPreference);

			// 512 KiB send and receive buffers; the connect below gives up after 10 seconds.
			int socketBufferSize = (1024 * 1024) / 2;
			socket.setReceiveBufferSize(socketBufferSize);
			socket.setSendBufferSize(socketBufferSize);
			try {
				socket.connect(socketAddress, 10000);
			} catch (Exception ex) {
				if (ex != null)
					CommonUtils.trackEvent(EventCategory.Network,
							EventAction.FlashConnectFail, "FlashConnectFail 5 - " + ex.getMessage());
				CommonUtils.logDebug("Connecting to server Exception:" + ex.getMessage());
				disconnect("Unable to connect to server");
				return;
			}
			// Disabling Nagle's algorithm sends small input messages without waiting to batch
			// them.
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			byte[] buffer = body.getBytes("ASCII");
			// Clearing first makes the header the first bytes written; anything queued earlier is
			// dropped, and the writer thread has not started yet.
			sendQueue.clear();
			sendQueue.put(buffer);
			connectionTimer = new DelayTimer(handler, 1.0, true,
					new Runnable() {
						public void run() {
							sendKeepAlive();
						}
					});
			connectionTimer.start();
			sendThread = new Thread(new Runnable() {
				public void run() {
					writeLoop();
				}
			});
			sendThread.start();
			// readLoop returns only by throwing, which falls into the catch below and disconnects.
			readLoop();
		} catch (Exception ex) {
			if (ex != null) {
				CommonUtils.trackEvent(EventCategory.Network,
						EventAction.FlashConnectFail, "FlashConnectFail 4 - " + ex.getMessage());
				CommonUtils.logDebug("Error connecting to server " + ex.getMessage());
			}
			disconnect("Disconnected from server");
		}
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Bandwidth 4 and 5 map to 3, 6 to 4, 7 to 5 and 8 to 6, while 0 to 3 pass through; when
	 * expired, values above 5 are capped at 5 first. Bandwidth 8 with mode 1 gives "q1-6-ipad", or
	 * "q1-3-ipad" when expired.
	 */
	protected String getQualityString() {
		int quality = RemoteUtils.getFlashBandwidth();
		
		if(CommonUtils.isExpired() && quality > 5)
		{
			quality = 5;
		}

		if (quality == 4)
			quality = 3;
		else if (quality == 5)
			quality = 3;
		else if (quality == 6)
			quality = 4;
		else if (quality == 7)
			quality = 5;
		else if (quality == 8)
			quality = 6;

		int mode = RemoteUtils.getFlashMode();

		return String.format(Locale.US, "q%d-%d-%s", mode, quality,
				"ipad");
	}

	public void sendKeepAlive() {
		ControlMessage msg = new ControlMessage();
		msg.send(sendQueue);
	}

	RemoteListener eventListener;

	/**
	 * Delete becomes 8, forward delete 0xF728, and the four arrow keycodes, which are consecutive,
	 * become 0xF700 to 0xF703. Returning false when not connected, for keys without a character or
	 * for ACTION_MULTIPLE lets the event continue; both down and up events are sent.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		char key = (char) event.getUnicodeChar();
		if (keyCode == KeyEvent.KEYCODE_DEL)
			key = 8;
		else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL)
			key = '\uf728';
		else if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT)
			key = (char) (0xf700 + keyCode - KeyEvent.KEYCODE_DPAD_UP); // up, down, left, right
		if (!connected || key == 0 || event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return false;
		sendKey(key, event.getAction() == KeyEvent.ACTION_DOWN);
		return true;
	}

	/**
	 * Keys handed to this view (the remote keyboard's field keeps the focus) go to the server.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return onKey(inputView, event.getKeyCode(), event) || super.dispatchKeyEvent(event);
	}

	/**
	 * Ends what disconnect leaves running: the close pending after pause and the local access
	 * connections.
	 */
	public void shutdown() {
		// closeAll closes the connections the proxy manager opened for the server.
		terminating = false;
		if (proxyManager != null)
			proxyManager.closeAll();
	}

	/**
	 * disconnect only posts its work, so shutdown runs before the teardown does.
	 */
	public void closeSession() {
		disconnect("Session closed");
		shutdown();
	}

	/**
	 * The pinch is ignored until the span leaves 80% to 120% of the start; then the base span is
	 * reset so the ratio starts at 1. The first ratio other than 1 picks a range, and later events
	 * are clamped inside it, so one pinch never switches between local and remote zoom. Base 1,
	 * ratio 2.5: scaleFactor 2.5, mode 3, zoom 2, scaleDelta 1.25, a 25% change from 1.0 that
	 * sends "zm1.250000".
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float span = detector.getCurrentSpan();
		if (scaling == false) {
			boolean tooBig = span > 1.2f * pinchStartSpan;
			boolean tooSmall = span < 0.8f * pinchStartSpan;
			if (!tooBig && !tooSmall)
				return true;
			scaleMode = 0;
			scaling = true;
			pinchBaseSpan = detector.getCurrentSpan();
		}
		if (baseScale == -1)
			baseScale = scaleFactor;
		pinchRatio = span / pinchBaseSpan;
		// The first accepted event has a ratio of exactly 1 and would only pick a range for no
		// change.
		if (pinchRatio == 1 && scaleMode == 0)
			return true;
		double oldScaleFactor = scaleDelta;
		scaleFactor = baseScale * (1 + (pinchRatio - 1.0f) / 1);
		if (scaleMode == 0) {
			if (scaleFactor > 5)
				scaleFactor = 5;
			if (scaleFactor < 0.5)
				scaleFactor = 0.5;
		} else if (scaleMode == 1) {
			if (scaleFactor > 1)
				scaleFactor = 1;
			else if (scaleFactor < 0.5)
				scaleFactor = 0.5;
		} else if (scaleMode == 2) {
			if (scaleFactor < 1)
				scaleFactor = 1;
			else if (scaleFactor > 2)
				scaleFactor = 2;
		} else if (scaleMode == 3) {
			if (scaleFactor < 2)
				scaleFactor = 2;
			else if (scaleFactor > 5)
				scaleFactor = 5;
		}
		scaleDelta = 1.0;
		if (scaleMode == 0) {
			if (scaleFactor < 1) {
				scaleMode = 1;
				zoom = 1;
				scaleDelta = scaleFactor / zoom;
			} else if (scaleFactor > 2) {
				scaleMode = 3;
				zoom = 2;
				scaleDelta = scaleFactor / zoom;
			} else {
				scaleMode = 2;
				scaleDelta = 1;
				zoom = scaleFactor;
			}
		} else if (scaleMode == 1) {
			zoom = 1;
			scaleDelta = scaleFactor / zoom;
		} else if (scaleMode == 2) {
			scaleDelta = 1;
			zoom = scaleFactor / scaleDelta;
		} else if (scaleMode == 3) {
			zoom = 2;
			scaleDelta = scaleFactor / zoom;
		}
		// Changes within 5% are not sent and the last sent value is kept, so from 1.25 a ratio of
		// 2.55 gives 1.275, a 2% step, and scaleDelta stays 1.25 until the change grows.
		if ((oldScaleFactor - scaleDelta) / oldScaleFactor > 0.05
				|| (oldScaleFactor - scaleDelta) / oldScaleFactor < -0.05) {
			RemoteUtils.log("Remote zoom - %f", scaleDelta);
			sendCommand(String.format(Locale.US, "zm%f", scaleDelta));
		} else {
			scaleDelta = oldScaleFactor;
		}
		// Same edge clamp as in getVideoView, applied after the local zoom changed.
		double movieX = getWidth();
		double viewX = getWidth();
		double viewY = getHeight();
		if (movieDecoder == null)
			viewX = movieX;
		else
			try {
				viewX = movieDecoder.getWidth();
				viewY = movieDecoder.getHeight();
				viewY = viewY * movieX / viewX;
			} catch (Exception ex) {
			}
		double zm = zoom;
		viewX = movieX * zm;
		viewY = viewY * zm + 0;
		float dpx = 0;
		float dpy = 0;
		if (movieX / 2 + 0 + panX > viewX / 2)
			dpx = (float) (viewX / 2 - getWidth() / 2 - panX);
		else if (-getWidth() / 2 + 0 + panX < -viewX / 2)
			dpx = (float) (-viewX / 2 + getWidth() / 2 - panX);
		if (getHeight() / 2 + 0 + panY > viewY / 2)
			dpy = (float) (viewY / 2 - getHeight() / 2 - panY);
		else if (-getHeight() / 2 + 0 + panY < -viewY / 2)
			dpy = (float) (-viewY / 2 + getHeight() / 2 - panY);
		panX += dpx;
		panY += dpy;

		VideoSurfaceView view = getVideoView();
		if (view != null) {
			view.offsetX = -panX;
			view.offsetY = panY;
			float canvasRatio = (float) getWidth() / (float) getHeight();
			float videoRatio = (float) movieWidth / (float) movieHeight;
			view.scaleX = zoom;
			view.scaleY = zoom * canvasRatio / videoRatio;
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		pinchStartSpan = detector.getCurrentSpan();
		return true;
	}

	/**
	 * scaling stays true until the last finger lifts, so fingers left on the screen after a pinch
	 * neither pan nor tap.
	 */
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		baseScale = -1;
		scaleMode = 0;
	}

	/**
	 * panY moves by half the height change, so a keyboard that shrinks the view from 1000 to 600
	 * pixels adds -200; the pan is then clamped, the surface updated and a resize sent, which does
	 * nothing before the stream starts.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		double movieX = getWidth();
		double viewX = getWidth();
		double viewY = getHeight();
		if (movieDecoder == null)
			viewX = movieX;
		else
			try {
				viewX = movieDecoder.getWidth();
				viewY = movieDecoder.getHeight();
				viewY = viewY * movieX / viewX;
			} catch (Exception ex) {
			}
		double zm = zoom;
		viewX = movieX * zm;
		viewY = viewY * zm + 0;
		panY += (float) ((h - oldh) / 2);
		float dpx = 0;
		float dpy = 0;
		if (movieX / 2 + panX > viewX / 2)
			dpx = (float) (viewX / 2 - getWidth() / 2 - panX);
		else if (-getWidth() / 2 + panX < -viewX / 2)
			dpx = (float) (-viewX / 2 + getWidth() / 2 - panX);
		if (getHeight() / 2 + panY > viewY / 2)
			dpy = (float) (viewY / 2 - getHeight() / 2 - panY);
		else if (-getHeight() / 2 + panY < -viewY / 2)
			dpy = (float) (-viewY / 2 + getHeight() / 2 - panY);
		panX += dpx;
		panY += dpy;
		VideoSurfaceView view = getVideoView();
		if (view != null) {
			view.offsetX = -panX;
			view.offsetY = panY;
			float canvasRatio = (float) getWidth() / (float) getHeight();
			float videoRatio = (float) movieWidth / (float) movieHeight;
			view.scaleX = zoom;
			view.scaleY = zoom * canvasRatio / videoRatio;
		}
		sendResize();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!connected)
			return false;
		if (movieDecoder != null)
			movieDecoder.onUserInteraction();
		// The detector sees every event before the switch, so scaling is already set when the move
		// handling below checks it.
		scaleDetector.onTouchEvent(event);
		resetInactivityTimer();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			pointerCount++;
			RemoteUtils.log("touch down");
			if (pointerCount > maxPointerCount)
				maxPointerCount = pointerCount;
			// The first finger records its position and starts a 0.5 second long-press timer;
			// moving more than 10 dp cancels it.
			if (pointerCount == 1) {
				RemoteUtils.log("First touch");
				event.getPointerCoords(0, firstTouch);
				event.getPointerCoords(0, previousTouch);
				event.getPointerCoords(0, currentTouch);
				if (longPressTimer != null) {
					longPressTimer.cancel();
					longPressTimer = null;
				}
				longPressTimer = new DelayTimer(handler, 0.5, false,
						new Runnable() {
							public void run() {
								longPressed = true;
								RemoteUtils.log("Long press");
								longPressTimer = null;
							}
						});
				longPressTimer.start();
				velocityTracker.clear();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP: // Fall through
		case MotionEvent.ACTION_UP:
			pointerCount--;
			RemoteUtils.log("touch up");
			break;
		// A cancelled gesture clears all gesture state and, outside mouse mode 1, releases the
		// button at the origin without treating it as a tap.
		case MotionEvent.ACTION_CANCEL:
			RemoteUtils.log("all touches cancelled");
			pointerCount = 0;
			moved = false;
			maxPointerCount = 0;
			longPressed = false;
			dragging = false;
			scaling = false;
			if (longPressTimer != null) {
				longPressTimer.cancel();
				longPressTimer = null;
			}
			if (mouseMode != 1)
				sendMouseMove(originCoords, 0);
			return true;
		}
		// The gesture is classified from its maximum finger count: three fingers ending within 50
		// dp of the start are a three-finger tap, two unmoved fingers a two-finger tap, one
		// unmoved finger a click at the touch point, or at the cursor in mode 1.
		if (pointerCount == 0) {
			RemoteUtils.log("Last touch event");
			if (scaling == false) {
				if (maxPointerCount == 3) {
					if (firstTouch.x - currentTouch.x > 50 * density
							|| firstTouch.x - currentTouch.x < -50 * density
							|| firstTouch.y - currentTouch.y > 50 * density
							|| firstTouch.y - currentTouch.y < -50 * density)
						CommonUtils.logDebug("Mouse really moved so not a mode change even if it is a 3 finger tap");
					else
						eventListener.onThreeFingerTap(this);
				}
				if (moved == false && maxPointerCount == 2 && eventListener != null) {
					eventListener.onTwoFingerTap(this);
				}
				if (moved == false) {
					if (controllerListener != null)
						controllerListener.onTap(this);
					if (maxPointerCount == 1) {
						if (mouseMode == 1) {
							sendMouseMove(cursorCoords, 1);
							sendMouseMove(cursorCoords, 0);
						} else {
							sendMouseMove(currentTouch, 1);
							sendMouseMove(currentTouch, 0);
						}
						showCursor();
					}
				} else {
					if (controllerListener != null)
						controllerListener.onDragEnd(this);
					// Only pan-type gestures get a fling: one finger without long press in mode 0,
					// or two fingers in modes 1 and 2.
					if ((mouseMode == 0 && longPressed == false)
							|| (maxPointerCount == 2 && mouseMode == 1)
							|| (maxPointerCount == 2 && mouseMode == 2))
					/* only do the kinetic pan if not a drag */
					{
						int maxSpeed;
						int velocityCutoff;
						// Units of 1000 give pixels per second, capped at 100000.
						velocityTracker.computeCurrentVelocity(1000, 100000f);
						double pageVelocityX = velocityTracker.getXVelocity();
						double pageVelocityY = velocityTracker.getYVelocity();
						RemoteUtils.log("velocity:%f,%f", pageVelocityX, pageVelocityY);
						DisplayMetrics met = new DisplayMetrics();
						WindowManager wm = (WindowManager) getContext()
								.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						display.getMetrics(met);
						// Limits are in inches per second scaled by zoom: at 320 dpi and zoom 1
						// the maximum is 1280 and speeds below 160 count as 0.
						maxSpeed = (int) (4f * (float) met.xdpi * zoom);
						velocityCutoff = (int) (0.5f * (float) met.xdpi * zoom);
						/* ignore small velocities */
						if (pageVelocityX > -velocityCutoff
								&& pageVelocityX < velocityCutoff)
							pageVelocityX = 0.0;
						if (pageVelocityY > -velocityCutoff
								&& pageVelocityY < velocityCutoff)
							pageVelocityY = 0.0;
						if (pageVelocityX > maxSpeed
								|| pageVelocityX < -maxSpeed
								|| pageVelocityY > maxSpeed
								|| pageVelocityY < -maxSpeed) {
							// atan2 of x over y measures the angle from the vertical axis, so
							// within 30 degrees of 0 or 180 the fling keeps only its vertical part
							// and between 60 and 120 degrees either way only its horizontal part;
							// the lock applies only when a component exceeds the maximum.
							double angle = Math.atan2(pageVelocityX,
									pageVelocityY) * 180.00 / 3.14159265;
							if (angle < -150 || angle > 150 || angle < 30
									&& angle > -30) {
								/* only vertical panning */
								pageVelocityX = 0.0;
								RemoteUtils.log("panlock vertical");
							} else if (angle > 60 && angle < 120 || angle > -120
									&& angle < -60) {
								/* only horizontal panning */
								pageVelocityY = 0.0;
								RemoteUtils.log("panlock horizontal");
							}
						}
						if (pageVelocityX > maxSpeed)
							pageVelocityX = maxSpeed;
						if (pageVelocityX < -maxSpeed)
							pageVelocityX = -maxSpeed;
						if (pageVelocityY > maxSpeed)
							pageVelocityY = maxSpeed;
						if (pageVelocityY < -maxSpeed)
							pageVelocityY = -maxSpeed;
						if (pageVelocityX != 0.0 || pageVelocityY != 0.0) {
							panVelocity = new DoublePoint(pageVelocityX,
									pageVelocityY);
							// Only kinetic setting 0, also the default, starts the timer.
							int mode = CommonUtils.hasSetting(
									SettingNames.AppsvKinetic) ? CommonUtils
									.getIntSetting(SettingNames.AppsvKinetic, 0)
									: 0;
							if (mode == 0) {
								if (kineticTimer != null) {
									kineticTimer.cancel();
									kineticTimer = null;
								}
								// Steps about 30 times a second, moving velocity over 30 pixels
								// and dividing velocity by 1.03. At 1280 pixels per second the
								// first step is 42.7 pixels, and the step falls below one pixel
								// after about 127 steps, about 4.2 seconds.
								kineticTimer = new DelayTimer(
										handler,
										0.03333333333333333333333333333333,
										true, new Runnable() {
											public void run() {
												float dx = (float) (-panVelocity.x / 30.0);
												float dy = (float) (-panVelocity.y / 30.0);
												/* friction factor */
												panVelocity.x = panVelocity.x
														/ 1.03;
												panVelocity.y = panVelocity.y
														/ 1.03;
												double movieX = getWidth();
												double viewX = getWidth();
												double viewY = getHeight();
												if (movieDecoder == null)
													viewX = movieX;
												else
													try {
														viewX = movieDecoder
																.getWidth();
														viewY = movieDecoder
																.getHeight();
														viewY = viewY * movieX
																/ viewX;
													} catch (Exception ex) {
													}
												double zm = zoom;
												viewX = movieX * zm;
												viewY = viewY * zm + 0;
												float dpx = 0;
												float dpy = 0;
												// The local pan takes what fits before the frame
												// edge, and the leftover becomes remote scroll.
												if (movieX / 2 + 0 + panX + dx > viewX / 2)
													dpx = (float) (viewX / 2
															- getWidth() / 2 - panX);
												else if (-getWidth() / 2
														+ 0 + panX + dx < -viewX / 2)
													dpx = (float) (-viewX / 2
															+ getWidth() / 2 - panX);
												else
													dpx = dx;
												if (getHeight() / 2 + 0 + panY
														+ dy > viewY / 2)
													dpy = (float) (viewY / 2
															- getHeight() / 2 - panY);
												else if (-getHeight() / 2 + 0
														+ panY + dy < -viewY / 2)
													dpy = (float) (-viewY / 2
															+ getHeight() / 2 - panY);
												else
													dpy = dy;
												float leftoverdx = dx - dpx;
												float leftoverdy = dy - dpy;
												panX += dpx;
												panY += dpy;
												VideoSurfaceView view = getVideoView();
												if (view != null) {
													view.offsetX = -panX;
													view.offsetY = panY;
												}
												pendingDx += leftoverdx
														* displayScale / zoom;
												pendingDy += leftoverdy
														* displayScale / zoom;
												if ((int) pendingDx != 0
														|| (int) pendingDy != 0) {
													// With engine 1 the rest of the fling goes to the
													// server as one "ks" command carrying the velocity
													// in remote units, and the local timer stops;
													// otherwise the whole-pixel part is sent as "sb"
													// each step.
													if (BrowserSettingsController
															.getFlashEngine() == 1) {
														if (kineticTimer != null) {
															kineticTimer
																	.cancel();
															kineticTimer = null;
														}
														String message = String
																.format(Locale.US, "ks%f,%f,%f,%f",
																		-panVelocity.x
																				* displayScale
																				/ zoom,
																		-panVelocity.y
																				* displayScale
																				/ zoom,
																		15.0,
																		1.2);
														sendCommand(message);
														pendingDx = 0;
														pendingDy = 0;
													} else {
														int dxi = (int) pendingDx;
														int dyi = (int) pendingDy;
														pendingDx = pendingDx
																- dxi;
														pendingDy = pendingDy
																- dyi;
														String message = String
																.format(Locale.US,
																		"sb%d, %d",
																		dxi, dyi);
														sendCommand(message);
													}
												}
												// Stop once the movement is
												// below one pixel
												if (dx < 1 && dy < 1 && dx > -1
														&& dy > -1) {
													if (kineticTimer != null) {
														kineticTimer.cancel();
														kineticTimer = null;
													}
												}
											}
										});
								kineticTimer.start();
							}
						}
					} else if (dragging) {
						// release mouse button
						sendMouseMove(cursorCoords, 0);
					}
				}
			}
			// Per-gesture state resets after every gesture; outside mouse mode 1 the button is
			// released at the origin.
			maxPointerCount = 0;
			moved = false;
			longPressed = false;
			dragging = false;
			scaling = false;
			if (longPressTimer != null) {
				longPressTimer.cancel();
				longPressTimer = null;
			}
			if (mouseMode != 1)
				sendMouseMove(originCoords, 0);
		} else {
			if (scaling == false) {
				velocityTracker.addMovement(event);
				previousTouch.x = currentTouch.x;
				previousTouch.y = currentTouch.y;
				event.getPointerCoords(0, currentTouch);
				if (moved == false) {
					// A move counts only beyond 10 dp from the first touch, so small jitter still
					// ends as a tap.
					if (firstTouch.x - currentTouch.x > 10 * density
							|| firstTouch.x - currentTouch.x < -10 * density
							|| firstTouch.y - currentTouch.y > 10 * density
							|| firstTouch.y - currentTouch.y < -10 * density) {
						moved = true;
						RemoteUtils.log("Pointer moved");
						if (longPressTimer != null) {
							longPressTimer.cancel();
							longPressTimer = null;
						}
					}
				}
				if (moved == true) {
					// Positive when the finger moves left or up; the pan moves by the same amount
					// so the content follows the finger.
					float dx = previousTouch.x - currentTouch.x;
					float dy = previousTouch.y - currentTouch.y;
					if (((mouseMode == 0 && longPressed == false)
							|| (pointerCount == 2 && mouseMode == 1)
							|| (pointerCount == 2 && mouseMode == 2)) && !dragging) {
						if (controllerListener != null)
							controllerListener.onDrag(this, dx, dy);
						DisplayMetrics met = new DisplayMetrics();
						WindowManager wm = (WindowManager) getContext()
								.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						display.getMetrics(met);
						// Milliseconds since the previous pan event, at least 1; 20 pixels in 10
						// ms gives 2000 pixels per second against a limit of one inch per second
						// times zoom.
						float elapsed = System.currentTimeMillis()
								- lastMoveTime;
						if (elapsed <= 0)
							elapsed = 1;
						int maxSpeed = (int) (1.0f * (float) met.xdpi * zoom);
						lastMoveTime = System.currentTimeMillis();
						float pageVelocityX = (float) (dx / (elapsed / 1000));
						float pageVelocityY = (float) (dy / (elapsed / 1000));
						if (pageVelocityX > maxSpeed
								|| pageVelocityX < -maxSpeed
								|| pageVelocityY > maxSpeed
								|| pageVelocityY < -maxSpeed) {
							double angle = Math.atan2(pageVelocityX,
									pageVelocityY) * 180.00 / 3.14159265;
							if (angle < -150 || angle > 150 || angle < 30
									&& angle > -30) {
								dx = 0;
							} else if (angle > 60 && angle < 120
									|| angle > -120 && angle < -60) {
								dy = 0;
							}
						}
						double movieX = getWidth();
						double viewX = getWidth();
						double viewY = getHeight();
						if (movieDecoder == null)
							viewX = movieX;
						else
							try {
								viewX = movieDecoder.getWidth();
								viewY = movieDecoder.getHeight();
								viewY = viewY * movieX / viewX;
							} catch (Exception ex) {
							}
						double zm = zoom;
						viewX = movieX * zm;
						viewY = viewY * zm + 0;
						float dpx = 0;
						float dpy = 0;
						if (movieX / 2 + 0 + panX + dx > viewX / 2)
							dpx = (float) (viewX / 2 - getWidth() / 2 - panX);
						else if (-getWidth() / 2 + 0 + panX + dx < -viewX / 2)
							dpx = (float) (-viewX / 2 + getWidth() / 2 - panX);
						else
							dpx = dx;
						if (getHeight() / 2 + 0 + panY + dy > viewY / 2)
							dpy = (float) (viewY / 2 - getHeight() / 2 - panY);
						else if (-getHeight() / 2 + 0 + panY + dy < -viewY / 2)
							dpy = (float) (-viewY / 2 + getHeight() / 2 - panY);
						else
							dpy = dy;
						float leftoverdx = dx - dpx;
						float leftoverdy = dy - dpy;
						panX += dpx;
						panY += dpy;
						VideoSurfaceView view = getVideoView();
						if (view != null) {
							view.offsetX = -panX;
							view.offsetY = panY;
						}
						// Movement beyond the local view is scrolled remotely
						pendingDx += leftoverdx * displayScale / zoom;
						pendingDy += leftoverdy * displayScale / zoom;
						// The first pan that leaves a whole pixel starts the timer; later moves
						// only add to the totals it will send.
						if ((int) pendingDx != 0 || (int) pendingDy != 0) {
							if (panTimer == null) {
								// One frame interval of the stream, or 125 ms when the frame rate
								// is unknown; at 30 frames per second the flush comes after about
								// 33 ms.
								int framerate = (this.movieDecoder != null && this.movieDecoder
										.getFrameRate() != 0) ? this.movieDecoder
										.getFrameRate() : 8;
								panTimer = new DelayTimer(
										handler,
										1 / (double) framerate,
										false, new Runnable() {
											public void run() {
												int dxi = (int) pendingDx;
												int dyi = (int) pendingDy;
												pendingDx = pendingDx - dxi;
												pendingDy = pendingDy - dyi;
												if (dxi != 0 || dyi != 0) {
													String message = String
															.format(Locale.US,
																	"sb%d, %d",
																	dxi, dyi);
													sendCommand(message);
												}
												panTimer.cancel();
												panTimer = null;
											}
										});
								panTimer.start();
							}
						}
					} else if ((mouseMode == 1 && pointerCount == 1)
							|| (mouseMode == 2 && pointerCount == 1)
							|| (mouseMode == 0 && longPressed)
							|| dragging) {
						/* press the button and drag the mouse */
						if (dragging == false && (mouseMode != 1 || longPressed)) {
							RemoteUtils.log("Drag started");
							if (mouseMode == 0 || mouseMode == 2) {
								cursorCoords.x = firstTouch.x;
								cursorCoords.y = firstTouch.y;
							}
							sendMouseMove(cursorCoords, 1);
							dragging = true;
						}
						// The cursor moves by the finger's motion and is kept inside the view.
						MotionEvent.PointerCoords mouseMove = new MotionEvent.PointerCoords();
						mouseMove.x = cursorCoords.x - dx;
						mouseMove.y = cursorCoords.y - dy;
						if (mouseMove.x < 0)
							mouseMove.x = 0;
						else if (mouseMove.x > getWidth() - 1)
							mouseMove.x = getWidth() - 1;
						if (mouseMove.y < 0)
							mouseMove.y = 0;
						else if (mouseMove.y > getHeight() - 1)
							mouseMove.y = getHeight() - 1;
						// Keeps the current button, held while dragging and up for a mode 1 hover.
						sendMouseMove(mouseMove, lastButtonState);
						if (mouseMode == 1)
							showCursor();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Each packet is a type byte, a two-byte big-endian length and that many payload bytes, so at
	 * most 65535; bytes 0x04 0x01 0x2C announce 300 bytes of movie data. Any read failure
	 * propagates to connectToServer, which disconnects.
	 */
	void readLoop() throws Exception {
		int bufferSize = 64 * 1024;
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		if (!connected)
			return;
		DataInputStream input = new DataInputStream(new BufferedInputStream(
				socket.getInputStream(), bufferSize));
		try {
			int reports = 0;
			int totalSize = 0;
			while (true) {
				// Read network packet type code
				int type = input.read();
				// Read size first 2 bytes
				int lengthHigh = input.read();
				int lengthLow = input.read();
				// End of stream shows up as -1 from the length reads and ends the session.
				if (lengthHigh < 0 || lengthLow < 0)
					throw new Exception("Connection error while reading");
				int length = (lengthHigh << 8) + lengthLow;
				byte[] buffer = new byte[length];
				input.readFully(buffer);
				switch (type) {
				// The listener is told on the handler's thread; onStreamStarted runs on this
				// reader thread.
				case 1: // stream started
					streamStarted = true;
					if (eventListener != null) {
						handler.post(new Runnable() {
							public void run() {
								eventListener.onConnected(RemoteConnection.this);
							}
						});
					}
					onStreamStarted();
					break;
				case 2: // audio
					// The player is created with the first audio packet, buffering 0.5 seconds
					// unless the setting says otherwise.
					if (audioPlayer == null) {
						audioPlayer = new AudioPlayer();
						audioPlayer.bufferSeconds = CommonUtils.getFloatSetting(
								SettingNames.AUDIO_BUFFER_SIZE_IN_SECS, 0.5f);
						RemoteUtils.log("Audio Buffer in s:%f",
								audioPlayer.bufferSeconds);
						audioPlayer.start();
					}
					audioPlayer.enqueue(buffer);
					break;
				// UTF-8 text with a two-letter prefix: "ve" stops the decoder so the next movie
				// packet starts a new one, "xr" opens a proxy connection from three fields split
				// on ';', "xt" closes one, "mg" shows a dialog, "rm" the reminder, "cb" is dropped
				// and anything else goes to the listener.
				case 3: { // command
					final String message = new String(buffer, 0, length, Charset
							.forName("UTF8"));
					if (message.equals("ve")) {
						synchronized (this) {
							{
								if (movieDecoder != null) {
									movieDecoder.stop();
									positionInitialized = false;
									movieDecoder = null;
								}
							}
						}
					} else if (message.startsWith("xr")) {
						RemoteUtils.log("new connection request");
						// The third field must be an integer, or parseInt throws and the session
						// ends.
						String[] fields = message.substring(2).split(";");
						// endpoint, host, resourceID
						proxyManager.openConnection(fields[0], fields[1],
								Integer.parseInt(fields[2]));
					} else if (message.startsWith("xt")) {
						RemoteUtils.log("server request terminate");
						proxyManager.terminateFromServer(message.substring(2));
					} else if (message.startsWith("mg")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										getContext());
								builder.setMessage(
										message.substring(2)).setCancelable(
										false).setNegativeButton(
										R.string.dismiss,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
								builder.create().show();
							}
						});
					} else if (message.equals("rm")) {
						handler.post(new Runnable() {
							public void run() {
								showReminder();
							}
						});
					} else if (message.startsWith("cb")) {
						// Clipboard updates from the server are ignored
					} else {
						if (eventListener != null) {
							handler.post(new Runnable() {
								public void run() {
									eventListener
											.onServerCommand(message);
								}
							});
						}
					}
					break;
				}
				case 4: // movie data
					// The decoder is created with the first movie packet, using the stored frame
					// and buffer settings; an audio buffer setting, when present, is applied to
					// the running player too.
					if (movieDecoder == null) {
						movieDecoder = new MovieDecoder(handler, this);
						movieDecoder.frameBudget = CommonUtils.getIntSetting(
								SettingNames.MIN_FRAME_BUFFER, 2);
						movieDecoder.bufferTarget = CommonUtils.getFloatSetting(
								SettingNames.MOVIE_BUFFER_IN_SEC, 0.5f);
						if(audioPlayer != null && CommonUtils.hasSetting(SettingNames.AUDIO_BUFFER_SIZE_IN_SECS))
							audioPlayer.bufferSeconds = CommonUtils.getFloatSetting(
									SettingNames.AUDIO_BUFFER_SIZE_IN_SECS, 0);
						
						RemoteUtils.log("Min Frame Buffer:%d  Movie Buffer in s: %f ",
								movieDecoder.frameBudget, movieDecoder.bufferTarget);

						movieDecoder.setHost(this); // Frame receiver
						movieDecoder.startDecoding();
					}
					totalSize += length;
					reports = reports > 1000 ? 0 : reports + 1;
					movieDecoder.queueData(buffer);
					break;
				// The first four bytes are a big-endian connection id and the rest is payload, so
				// 00 00 01 02 addresses connection 258; shorter packets are skipped.
				case 6: // proxy
					RemoteUtils.log("proxy data");
					if (length < 4) {
						RemoteUtils.log("Proxy packet too short - %d", length);
						break;
					}
					int byte0 = buffer[0];
					int byte1 = buffer[1];
					int byte2 = buffer[2];
					int byte3 = buffer[3];
					// Java bytes are signed, so 256 is added to negative values to get 0 to 255
					// before shifting.
					if (byte0 < 0)
						byte0 += 256;
					if (byte1 < 0)
						byte1 += 256;
					if (byte2 < 0)
						byte2 += 256;
					if (byte3 < 0)
						byte3 += 256;
					int connectionId = byte0 << 24 | byte1 << 16 | byte2 << 8
							| byte3;
					byte[] data = new byte[length - 4];
					System.arraycopy(buffer, 4, data, 0, length - 4);
					if (connectionId < 0)
						RemoteUtils.log("not expected");
					proxyManager.sendToProxy(String.valueOf(connectionId), data);
					break;
				default:
					RemoteUtils.log("Unknown message type - %d", type);
					break;
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Blocks on take and writes each chunk; the empty sentinel from disconnect ends it quietly,
	 * while a write failure or loss of connection ends the session through disconnect.
	 */
	void writeLoop() {
		try {
			OutputStream stream = socket.getOutputStream();
			while (connected) {
				byte[] buffer = sendQueue.take();
				if (buffer.length == 0)
					return;
				stream.write(buffer);
			}
			throw new Exception("No longer in connection");
		} catch (Exception ex) {
			disconnect("Sending terminated");
		}
	}

	/**
	 * Sends an empty clipboard only when some non-empty text was stored, then stores an empty
	 * string so it is not sent twice.
	 */
	void clearClipboard() {
		String s = "";
		if (s != null && clipboardText != null
				&& s.compareTo(clipboardText) != 0) {
			clipboardText = "";
			sendCommand(String.format("cb%s", clipboardText));
		}
	}

	/**
	 * Runs once per initialize; the fade-in is posted to the UI thread, while the clipboard and
	 * resize messages are queued from the reader thread.
	 */
	void onStreamStarted() {
		if (visualReady == false) {
			visualReady = true;
			getHandler().post(new Runnable() {
				public void run() {
					setAlpha(0f);
					animate().alpha(1f).setDuration(500);
				}
			});
			clearClipboard();
			sendResize();
		}
	}

	/**
	 * Does nothing before the stream starts. The display size times displayScale gives the remote
	 * desktop: 2560x1600 at 0.449 is 1150x718, sent as 1152x720 after rounding. The pan clamp is
	 * posted because it changes views.
	 */
	void sendResize() {
		if (visualReady == false)
			return;
		DisplayMetrics met = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(met);
		RemoteUtils.log("dpi - %f,  %f", met.xdpi, met.ydpi);
		Point size = new Point();
		display.getSize(size);
		float screenWidth = size.x;
		float screenHeight = size.y;
		RemoteUtils.log("resize - %fx%f", screenWidth, screenHeight);
		int desktopWidth = (int) (screenWidth * displayScale);
		int desktopHeight = (int) (screenHeight * displayScale);
		cursorCoords.x = getWidth() / 2;
		cursorCoords.y = getHeight() / 2;
		handler.post(new Runnable() {
			public void run() {
				showCursor();
				// Recenter when aspect changes
				double movieX = getWidth();
				double viewX = getWidth();
				double viewY = getHeight();
				if (movieDecoder == null)
					viewX = movieX;
				else
					try {
						viewX = movieDecoder.getWidth();
						viewY = movieDecoder.getHeight();
						viewY = viewY * movieX / viewX;
					} catch (Exception ex) {
					}
				double zm = zoom;
				viewX = movieX * zm;
				viewY = viewY * zm + 0;
				float dpx = 0;
				float dpy = 0;
				if (movieX / 2 + 0 + panX > viewX / 2)
					dpx = (float) (viewX / 2 - getWidth() / 2 - panX);
				else if (-getWidth() / 2 + 0 + panX < -viewX / 2)
					dpx = (float) (-viewX / 2 + getWidth() / 2 - panX);
				if (getHeight() / 2 + 0 + panY > viewY / 2)
					dpy = (float) (viewY / 2 - getHeight() / 2 - panY);
				else if (-getHeight() / 2 + 0 + panY < -viewY / 2)
					dpy = (float) (-viewY / 2 + getHeight() / 2 - panY);
				panX += dpx;
				panY += dpy;
				VideoSurfaceView view = getVideoView();
				if (view != null) {
					view.offsetX = -panX;
					view.offsetY = panY;
				}
			}
		});
		sendViewport(7, 10, desktopWidth, desktopHeight);
	}

	/**
	 * The code is neither below 256 nor in the 0xF7xx range, so sendKeyChar sends it unchanged,
	 * pressed and then released.
	 */
	public void sendSemicolon() {
		sendKeyChar('\uff1b', true);
		sendKeyChar('\uff1b', false);
	}

	/**
	 * Called on every touch: hides the reminder, restarts the inactivity countdown and drops any
	 * running reminder countdown.
	 */
	void resetInactivityTimer() {
		reminderView.setVisibility(View.GONE);
		if (inactivityTimeout < 15 * 60)
			inactivityTimeout = 15 * 60;
		if (inactivityTimer != null)
			inactivityTimer.reschedule(inactivityTimeout);
		else {
			inactivityTimer = new DelayTimer(handler, inactivityTimeout, false,
					new Runnable() {
						public void run() {
							showReminder();
						}
					});
			inactivityTimer.start();
		}
		if (reminderTimer != null) {
			reminderTimer.cancel();
			reminderTimer = null;
		}
	}

	/**
	 * Stops the inactivity countdown, shows the reminder and starts a two-minute countdown whose
	 * end sends a ping; a touch meanwhile restarts the inactivity countdown instead.
	 */
	void showReminder() {
		RemoteUtils.log("Time out start reminder");
		if (inactivityTimer != null) {
			inactivityTimer.cancel();
			inactivityTimer = null;
		}
		if (reminderTimer != null) {
			reminderTimer.cancel();
			reminderTimer = null;
		}
		reminderView.setVisibility(View.VISIBLE);
		reminderTimer = new DelayTimer(handler, 2 * 60, false, new Runnable() {
			public void run() {
				onReminderTimeout();
			}
		});
		reminderTimer.start();
	}

	void onReminderTimeout() {
		reminderTimer = null;
		if (inactivityTimer != null) {
			inactivityTimer.cancel();
			inactivityTimer = null;
		}
		sendPing();
	}

	/**
	 * Places the image with left and top padding. Modes 0 and 2 center the circle on the point and
	 * play a 750 ms grow-and-fade before hiding it again; mode 1 puts the pointer's corner on the
	 * point and leaves it showing. Failures, such as a missing image, are only logged.
	 */
	public void showCursor() {
		try {
			MotionEvent.PointerCoords position = new MotionEvent.PointerCoords();
			position.x = cursorCoords.x;
			position.y = cursorCoords.y;
			int dx = mouseMode == 1 ? 0 : -cursorView.getDrawable().getBounds()
					.width() / 2;
			int dy = mouseMode == 1 ? 0 : -cursorView.getDrawable().getBounds()
					.height() / 2;
			position.x += dx;
			position.y += dy;
			cursorView.setPadding((int) position.x, (int) position.y, 0, 0);
			if (mouseMode == 1)
				return;
			cursorView.setAlpha(1f);
			AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
			fadeout.setDuration(750);
			ScaleAnimation bigger = new ScaleAnimation(0.1f, 1f, 0.1f, 1f,
					cursorCoords.x, cursorCoords.y);
			bigger.setDuration(750);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(fadeout);
			set.addAnimation(bigger);
			set.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					cursorView.setAlpha(0f);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			cursorView.startAnimation(set);
		} catch (Exception ex) {
			RemoteUtils.log("EX- %s", ex.getMessage());
		}
	}

	/**
	 * Reapplies zoom and the aspect correction, after the view or frame size changed.
	 */
	public void updateAspect() {
		VideoSurfaceView view = getVideoView();
		if (view != null) {
			float canvasRatio = (float) getWidth() / (float) getHeight();
			float videoRatio = (float) movieWidth / (float) movieHeight;
			view.scaleX = zoom;
			view.scaleY = zoom * canvasRatio / videoRatio;
		}
	}
}
