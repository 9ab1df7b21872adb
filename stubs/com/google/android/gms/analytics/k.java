package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' timing hit builder under its short (obfuscated) name.
 */
public class k extends HitBuilder<k>
{
	public k()
	{
		super("timing");
	}

	/** Sets the category. */
	public k b(String category)
	{
		params.put("utc", category);
		return this;
	}

	/** Sets the variable. */
	public k a(String variable)
	{
		params.put("utv", variable);
		return this;
	}

	/** Sets the label. */
	public k c(String label)
	{
		params.put("utl", label);
		return this;
	}

	/** Sets the time in milliseconds. */
	public k a(long time)
	{
		params.put("utt", String.valueOf(time));
		return this;
	}
}
