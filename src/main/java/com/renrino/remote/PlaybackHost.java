package com.renrino.remote;

/**
 * Supplies the optional video view and frees host resources after the decoder stops.
 */
public interface PlaybackHost {

	/**
	 * May return null; frames are then recycled without being shown.
	 */
	public VideoSurfaceView getVideoView();
	
	public void release();
	
}
