package com.renrino.remote;

import android.media.AudioTrack;

/**
 * The streaming PCM output AudioPlayer writes decoded samples to.
 */
public class PcmAudioTrack extends AudioTrack {

	public PcmAudioTrack(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode)
	{
		// All arguments pass straight to AudioTrack; this class adds no behaviour.
		super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
	}

}
