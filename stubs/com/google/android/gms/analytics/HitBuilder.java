package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders: the parameters of one hit, with its custom
 * dimensions ("cd" and the index), as the subclasses g, j and k fill them.
 */
abstract class HitBuilder<T extends HitBuilder<T>>
{
	final Map<String, String> params = new HashMap<String, String>();

	HitBuilder(String hitType)
	{
		params.put("t", hitType);
	}

	/** Sets the custom dimension at the given index. */
	@SuppressWarnings("unchecked")
	public T a(int index, String dimension)
	{
		params.put("cd" + index, dimension);
		return (T) this;
	}

	/** Builds the hit. */
	public Map<String, String> a()
	{
		return new HashMap<String, String>(params);
	}
}
