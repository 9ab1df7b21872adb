package com.renrino.appviewer;

import java.io.Serializable;

/**
 * A cookie received from the remote session, kept by name per domain in the controller's cookie
 * store and saved with it.
 */
public class CookieObject implements Serializable {

	/**
	 * The serialVersionUID is fixed so that stores saved earlier still deserialize as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String name;
	public String value;
	public String domain;
	public String host;
	public String path;
	public boolean httpOnly;
	public boolean secure;
	public String expires;
	public boolean hasExpire;

	public CookieObject(String name, String value, String domain, String host, String path, boolean httpOnly, boolean secure, String expires, boolean hasExpire) {
		this.name = name;
		this.value = value;
		this.domain = domain;
		this.host = host;
		this.path = path;
		this.httpOnly = httpOnly;
		this.secure = secure;
		this.expires = expires;
		this.hasExpire = hasExpire;
	}
}
