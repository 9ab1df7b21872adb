package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' hit builders: the parameters of one hit, with its custom
 * dimensions ("cd" and the index), for an event, a screen view or a timing.
 */
public class HitBuilders
{
	abstract static class HitBuilder<T extends HitBuilder<T>>
	{
		final Map<String, String> params = new HashMap<String, String>();

		HitBuilder(String hitType)
		{
			// Keys here lack the SDK's leading '&' (the SDK builds "&t", "&ec", "&cd1"), so
			// readers must use these bare names.
			params.put("t", hitType);
		}

		/** Sets the custom dimension at the given index. */
		@SuppressWarnings("unchecked")
		public T setCustomDimension(int index, String dimension)
		{
			params.put("cd" + index, dimension);
			return (T) this;
		}

		/** Builds the hit. */
		public Map<String, String> build()
		{
			return new HashMap<String, String>(params);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder>
	{
		public EventBuilder()
		{
			super("event");
		}

		public EventBuilder setCategory(String category)
		{
			params.put("ec", category);
			return this;
		}

		public EventBuilder setAction(String action)
		{
			params.put("ea", action);
			return this;
		}

		public EventBuilder setLabel(String label)
		{
			params.put("el", label);
			return this;
		}

		public EventBuilder setValue(long value)
		{
			params.put("ev", String.valueOf(value));
			return this;
		}
	}

	/** A screen view; the app sends it to carry a user dimension. */
	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder>
	{
		public ScreenViewBuilder()
		{
			super("screenview");
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder>
	{
		public TimingBuilder()
		{
			super("timing");
		}

		public TimingBuilder setCategory(String category)
		{
			params.put("utc", category);
			return this;
		}

		public TimingBuilder setVariable(String variable)
		{
			params.put("utv", variable);
			return this;
		}

		public TimingBuilder setLabel(String label)
		{
			params.put("utl", label);
			return this;
		}

		/** Sets the time in milliseconds. */
		public TimingBuilder setValue(long time)
		{
			params.put("utt", String.valueOf(time));
			return this;
		}
	}
}
