package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client. There is no Play services here: the
 * device's advertising id is a random id made on first use and kept in this app's private
 * preferences, so it stays the same across runs.
 */
public final class AdvertisingIdClient
{
	private AdvertisingIdClient()
	{
	}

	/**
	 * Unlike the SDK, a call on the main thread does not throw IllegalStateException here.
	 */
	public static Info getAdvertisingIdInfo(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
		String id = preferences.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			preferences.edit().putString("id", id).commit();
		}
		return new Info(id);
	}

	public static final class Info
	{
		private final String id;

		Info(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}
	}
}
