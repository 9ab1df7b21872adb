package com.renrino.remote;

/**
 * Supplies the optional frame filter and frees host resources after the decoder stops.
 */
public interface PlaybackHost {

	/**
	 * May return null; frames are then recycled without filtering.
	 */
	public VideoSurfaceView getFrameFilter();
	
	public void release();
	
}
