/*
 * Turns a remote connection view into a browser surface by trading short text commands, each
 * starting with a two-letter code, with the server. Outgoing actions (reload, stop, load, tab
 * activation and closing, cookies, garbage collection, media quality) go out through sendCommand.
 * Incoming server messages are matched by code in onServerCommand and passed to a
 * BrowserActionListener, or shown as JavaScript alert, confirm and prompt dialogs whose answers go
 * back as "jr" commands. Each constructor registers the view as its own event listener so the
 * RemoteListener callbacks arrive here, and the listener and activity come from their setters.
 */
package com.renrino.appviewer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.renrino.appviewer.events.BrowserSettingEvent;
import com.renrino.appviewer.events.BrowserSettingListener;
import com.renrino.appviewer.utils.CommonUtils;
import com.renrino.remote.RemoteConnection;
import com.renrino.remote.RemoteListener;
import com.renrino.remote.RemoteUtils;
import com.renrino.vpn.R;

/**
 * Inherits {@link RemoteConnection} in order to implement the 
 * {@link BrowserSettingListener} and {@link RemoteListener} to establish
 * communication with the Remote side.
 * 
 *The constructors serve connectivity through specifying the android.content.Context object and
 *optionally providing attributes and styles via android.util.AttributeSet
 *
 */
public class RemoteViewBrowser extends RemoteConnection implements
		BrowserSettingListener, RemoteListener {
	/**
	 * Receives every decoded event; while null, events are dropped, except in onReady, which calls
	 * it without a check.
	 */
	private BrowserActionListener listener; // Listener to a browser action
	/**
	 * Context for the prompt and connection error dialogs; alert and confirm dialogs use the
	 * view's own context instead.
	 */
	Activity activity;

	public void setListener(BrowserActionListener listener) {
		this.listener = listener;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public RemoteViewBrowser(Context context) {
		super(context);
		// Registering itself routes connection callbacks such as onServerCommand and
		// onSessionEnded to this object; all three constructors do this.
		this.setEventListener(this);
	}

	public RemoteViewBrowser(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setEventListener(this);
	}

	public RemoteViewBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setEventListener(this);
	}

	public void reload() {
		// The first two letters of a command select the action; "rl" asks the server to reload.
		this.sendCommand("rl");
	}

	@Override
	public void setMouseMode(int phoneMouseMode) {
		super.setMouseMode(phoneMouseMode);
	}

	public void stop() {
		this.sendCommand("st");
	}

	public void showKeyboard() {
		if (listener != null) {
			listener.onShowKeyboard();
		}
	}

	public void hideFlashKeyboard() {
		if (listener != null) {
			listener.onHideKeyboard();
		}
	}
	
	@Override
	public void onServerCommand(final String message) {
		if (message != null) {
			// This check stands outside the else-if chain and goes to the inherited
			// controllerListener, not to listener; "rt" matches none of the later codes.
			if (message.equals("rt") && controllerListener != null) {
				controllerListener.onOverScrollBottom(this);
			}

			if (message.startsWith("go")) {
				// A remote tab's page, as url;title;tab id
				String[] tabInfo = message.substring(2).split(";");
				String tabId = "0";
				String title;
				String url;
				if (tabInfo.length >= 3) {
					tabId = tabInfo[tabInfo.length - 1];
					title = tabInfo[tabInfo.length - 2];
					url = "";
					for (int i = 0; i <= tabInfo.length - 3; i++) {
						url += (i > 0 ? ";" : "") + tabInfo[i];
					}
				} else {
					url = tabInfo[0];
					title = tabInfo.length > 1 ? tabInfo[1] : "";
				}
				if (listener != null) {
					listener.onRemoteTabOpened(this, tabId, title, url);
				}
			} else if (message.startsWith("ld")) { 
				// "ld" and "sp" carry only the tab id after the code; "ld" reports loading as true
				// and "sp" as false.
				final String tabId = message.substring(2);
				if (listener != null) {
					listener.onRemoteTabLoading(this, tabId, true);
				}
			} else if (message.startsWith("sp")) { 
				final String tabId = message.substring(2);
				if (listener != null) {
					listener.onRemoteTabLoading(this, tabId, false);
				}
			} else if (message.equals("sk")) {
				if (listener != null) {
					listener.onShowKeyboard();
				}
			} else if (message.equals("hk")) {
				if (listener != null) {
					listener.onHideKeyboard();
				}
			} else if (message.equals("fstrue")) {
				if (listener != null) {
					listener.onFullscreenRequested();
				}
			} else if (message.startsWith("tc")) { // TITLE CHANGED
				if (listener != null) {
					listener.onTitleChanged(this, message.substring(2));
				}
			} else if (message.equals("pk")) {
				// "pk" is handled here by the inherited inactivity timeout, without the listener.
				onInactivityTimeout();
				
			} else if (message.startsWith("jc") || message.startsWith("ja")) { // On
												// alert
                // 0 - ID
                // 1 - Message
                final String[] parts = message.substring(2).split(";", 2);
                if (parts.length == 2) {
                    final String id = parts[0];
                    final String jsMessage = parts[1];

                    // post queues the dialog on the view's message queue, so it is built on the UI
                    // thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
                                    getContext()).setMessage(jsMessage)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											// Dismissing the dialog by cancelling sends the same
											// cancel token as the Cancel button, so the server
											// gets an answer for the id either way.
											RemoteViewBrowser.this.sendCommand("jr" + id + ";__renrino__cancel__");
										}
									})
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // Okay answers "jr<id>;true" for both alerts and
                                            // confirms.
                                            RemoteViewBrowser.this.sendCommand("jr" + id
                                                    + ";true");
                                        }
                                    });
                            // The title follows the code, and only a confirm gets a Cancel button.
                            if (message.startsWith("ja")) {
                                dlgBuilder.setTitle("Alert");
                            }

                            if (message.startsWith("jc")) {
                                dlgBuilder.setTitle("Confirm");
                                dlgBuilder.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            RemoteViewBrowser.this.sendCommand("jr" + id
                                                    + ";__renrino__cancel__"); // Canceled
                                        }
                                });
                            }
                            dlgBuilder.show();
                        }
                    });
                }
            }else if (message.startsWith("jp")) { // onPrompt
                // 0 - ID
                // 1 - message
                // 2 - default value
                final String[] parts = message.substring(2).split(";");
                // A plain split is used here, so a ";" in the message or default text yields more
                // than three parts and no prompt is shown. Example: "jp5;Name?;Bob" gives id "5",
                // message "Name?" and default "Bob"; "jp5;Name?" gives an empty default.
                if (parts.length == 3 || parts.length == 2) {
                    final String id = parts[0];
                    final String jsMessage = parts[1];
                    final String defaultText = parts.length == 3 ? parts[2] : "";

                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Built on activity, so setActivity must have run before a prompt
                            // arrives.
                            final EditText editText = new EditText(activity);
                            editText.setText(defaultText);
                            final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(  activity).setMessage(jsMessage)
                                    .setCancelable(true)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											RemoteViewBrowser.this.sendCommand("jr" + id  + ";__renrino__cancel__"); // Canceled
										}
									})
                                    .setPositiveButton("Okay",  new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // Okay sends the typed text after the id, in the same
                                            // "jr" form used for alerts.
                                            RemoteViewBrowser.this.sendCommand("jr" + id  + ";" + editText.getText().toString()); 
                                        }
                                    })
                                    .setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            RemoteViewBrowser.this.sendCommand("jr" + id  + ";__renrino__cancel__"); 
                                        }
                              });
                            AlertDialog dialog = dlgBuilder.create();
                            // The edit field is placed on the created dialog before show so it
                            // appears inside it.
                            dialog.setView(editText);
                            dialog.show();
                        }
                    });
                }

            } else if (message.startsWith("ck")) { // Cookie
				// 0 - host
				// 1 - path
				// 2 - name
				// 3 - value
				// 4 - isSecure (true/false)
				// 5 - isHttpOnly (true/false)
				// 6 - isSession (true - false)
				// 7 - expires
				RemoteUtils.log("getting cookie - %s", message);
				// Exactly eight fields are required; a ";" inside any field changes the count and
				// the cookie is only logged. Example: "ckh;/;n;v;TRUE;false;true;0" gives host
				// "h", secure true, httpOnly false and session true.
				String[] cookieParts = message.substring(2).split(";");
				if (cookieParts.length != 8) {
					RemoteUtils.log("cookie format is incorrect");
				} else {
					// Each flag compares to "true" ignoring case; any other text counts as false.
					boolean isSecure = cookieParts[4]
							.equalsIgnoreCase("true");
					boolean isHttpOnly = cookieParts[5]
							.equalsIgnoreCase("true");
					boolean isSession = cookieParts[6]
							.equalsIgnoreCase("true");
					String host = cookieParts[0];
					String path = cookieParts[1];
					String name = cookieParts[2];
					String value = cookieParts[3];
					String expiry = cookieParts[7];

					if (listener != null) {
						// The listener gets httpOnly before secure and the negated session flag,
						// so both the order and one meaning differ from the wire fields.
						listener.onCookieReceived(host, path, name, value,
								isHttpOnly, isSecure, !isSession, expiry);
					}
				}
			}
		}
	}

	public void activateTab(final String tabID) {
		if (tabID != null) {
			// A null id sends nothing; otherwise the id follows the "at" code as is.
			this.sendCommand(String.format("at%s", tabID));
		}
	}

	/**
	 * Close tab in browser through the tabID of the open browser
	 * 
	 * @param tabID
	 */
	public void closeTab(final String tabID) {
		if (tabID != null) {
			this.sendCommand(String.format("ct%s", tabID));
		}
	}

	public void loadUrl(String url) {
		if (url != null) {
			// The url follows "go" without escaping; a null url sends nothing.
			this.sendCommand(String.format("go%s", url));
		}
	}

	/**
	 * Send a cookie to the remote side
	 * 
	 * @param host
	 * @param path
	 * @param name
	 * @param value
	 * @param isSecure
	 * @param isHttpOnly
	 * @param isSession
	 * @param expiry
	 */
	public void sendCookie(final String host, final String path,
			final String name, final String value, final boolean isSecure,
			final boolean isHttpOnly, final boolean isSession, final String expiry) {
		try {
			// Outgoing cookies use named key=value pairs, unlike the positional "ck" format
			// received, with flags written as "true" or "false"; any exception is only logged.
			this.sendCommand(String
					.format("schost=%s;path=%s;name=%s;value=%s;issecure=%s;httponly=%s;issession=%s;expiry=%s",
							host, path, name, value, isSecure ? "true"
									: "false", isHttpOnly ? "true" : "false",
							isSession ? "true" : "false", expiry));
		} catch (Exception ex) {
			RemoteUtils.log("sendCookie exception:" + ex.getMessage());
		}
	}

	@Override
	public void pause() {
		super.pause();
	}

	@Override
	public void resume() {
		super.resume();
	}

	/**
	 * Send the "gc" command to the server
	 */
	public void collectGarbage() {
		this.sendCommand("gc");
	}

	/**
	 * @see BrowserSettingListener#onSettingChanged(BrowserSettingEvent)
	 * @see BrowserSettingEvent 
	 */
	@Override
	public void onSettingChanged(BrowserSettingEvent event) {
		if (isConnected() && event != null) {
			RemoteUtils.log(
					"Event Type: " + event.getSetting() + "  Event Value:"
							+ event.getValue());
			// Only the flash bandwidth and flash mode settings send "mp" with the inherited
			// quality string; nothing is sent while disconnected or for other settings.
			if (event.getSetting() == BrowserSettingsController.BrowserSettings.FLASH_BANDWIDTH
					|| event.getSetting() == BrowserSettingsController.BrowserSettings.FLASH_MODE) {
				this.sendCommand(String.format("mp%s", getQualityString()));
			}
		}
	}

	/**
	 * @see RemoteListener Interface
	 */
	@Override
	public void onReady() {
		listener.onSessionStarting();
	}

	/**
	 * @see RemoteListener Interface
	 */
	@Override
	public void onConnected(RemoteConnection conn) {
		if (listener != null) {
			listener.onSessionConnected(this);
		}
	}

	/**
	 * @see RemoteListener#onSessionEnded(RemoteConnection, String)
	 */
	@Override
	public void onSessionEnded(RemoteConnection connection, String message) {
		if (listener != null) {
			listener.onSessionStopped(this, message);
		}
		// The error dialog appears only when the ended connection is not streaming; it is posted
		// through the view's handler, and its button just closes it.
		if (connection != null && !connection.isStreaming()) {
			this.getHandler().post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(activity)
							.setTitle("Error")
							.setMessage(
									"Error connecting to server. Please make sure your have a working internet connection. Please go to settings (Gear Icon) and change the port number and click on lightning bolt button to try again")
							.setPositiveButton(
									CommonUtils.getOverriddenString(R.string.buttondismiss),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}

			});
		}
	}

	/**
	 * @see RemoteListener#onThreeFingerTap(RemoteConnection)
	 */
	@Override
	public void onThreeFingerTap(RemoteConnection connection) {
		if (listener != null) {
			// A three-finger tap asks the listener for mouse mode, and a two-finger tap below asks
			// for the keyboard.
			listener.onMouseModeRequested();
		}
	}

	/**
	 * @see RemoteListener#onTwoFingerTap(RemoteConnection)
	 */
	@Override
	public void onTwoFingerTap(RemoteConnection connection) {
		if (listener != null) {
			listener.onKeyboardRequested();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (listener != null){
			// The listener hears of every touch first; the inherited handler's return value still
			// decides whether the event is consumed.
			listener.onRemoteTouch();
		}
		return super.onTouch(v, event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			// The listener sees the new size after the superclass has handled it.
			listener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
