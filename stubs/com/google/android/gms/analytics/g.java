package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' event hit builder under its short (obfuscated) name.
 */
public class g extends HitBuilder<g>
{
	public g()
	{
		super("event");
	}

	/** Sets the category. */
	public g a(String category)
	{
		params.put("ec", category);
		return this;
	}

	/** Sets the action. */
	public g b(String action)
	{
		params.put("ea", action);
		return this;
	}

	/** Sets the label. */
	public g c(String label)
	{
		params.put("el", label);
		return this;
	}

	/** Sets the value. */
	public g a(long value)
	{
		params.put("ev", String.valueOf(value));
		return this;
	}
}
