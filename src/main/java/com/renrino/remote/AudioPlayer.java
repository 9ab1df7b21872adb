package com.renrino.remote;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.renrino.appviewer.utils.CommonUtils;

/**
 * Pulls queued compressed audio through the native demuxer and decoder on its own thread and plays
 * it as 22050 Hz stereo 16-bit PCM, nudging the playback rate to hold the buffered delay near
 * bufferSeconds.
 */
public class AudioPlayer {
	
	/**
	 * Other threads write these (release, pause, resume) and the decode thread reads them, hence
	 * volatile. finished is only ever set to true.
	 */
	private volatile boolean finished,paused,playing;
	
	Thread decodeThread;
	
	private BoundedQueue<byte[]> dataChunks=new BoundedQueue<byte[]>();
	private int samplesWritten=0;
	public float bufferSeconds;
	private int rateState=0; // 0 normal, 1 faster, -1 slower
	
	private int bufferSize;
	/**
	 * Queued input bytes that readData has not yet returned. This count is changed only under the
	 * player's lock.
	 */
	private int bufferedBytes=0;
	
	PcmAudioTrack track;
	int formatContext,codecContext;
	
	/**
	 * Holds what remains of a chunk that readData returned only in part; pendingOffset is the
	 * first byte not yet returned.
	 */
	byte[] pendingData=null;
	int pendingOffset=0;
	
	public AudioPlayer() {
		super();
		bufferSize=PcmAudioTrack.getMinBufferSize(22050,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);
		
		// Floors the buffer at 22050 bytes and rounds it up to a multiple of 16; 22050 % 16 is 2,
		// so it becomes 22064. When already 16-aligned it still adds a full 16.
		if(bufferSize<(22050*1)){
			bufferSize=(22050*1);
			bufferSize=bufferSize+(16 - bufferSize%16);
		}

		track=new PcmAudioTrack(AudioManager.STREAM_MUSIC,
                22050,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);
		
		CommonUtils.logDebug("Native delay - "+track.getLatency());
		
	}
	
	public void start(){
		decodeThread=new Thread(new Runnable() {
			@Override
			public void run() {
				runDecoder();
				// Runs after every return from runDecoder, including the early returns on setup
				// failure.
				AVInterop.avcodec_close(codecContext);
				AVInterop.av_close_input_file(formatContext);
			}
		});
		
		decodeThread.start();
	}
	
	/**
	 * The byte count is raised before the chunk is queued, so getBufferedBytes may briefly count
	 * a chunk readData cannot take yet.
	 */
	public void enqueue(byte[] data){
		synchronized (this) {
			bufferedBytes+=data.length;
		}
		dataChunks.put(data);
	}
	
	/**
	 * Clears pending chunks and queues an empty chunk so a reader blocked in readData wakes and
	 * gets null, then busy-waits until the decode thread has exited.
	 */
	public void release(){
		// Set before the queue is cleared, so a reader that enters readData later sees finished
		// and gets null.
		finished=true;

		dataChunks.clear();
		dataChunks.put(new byte[0]);
	
		if (decodeThread != null){
			while (decodeThread.isAlive()){
				try {
	                Thread.sleep(10);
	            } catch (InterruptedException e) {
	                // thread interrupted, no problem
	            }
			}
		}
		// Reached only after the decode thread has exited, so that thread no longer touches the
		// track.
		track.release();

	}
	
	/**
	 * Runs on the decode thread; any setup failure returns early and release frees the track.
	 */
	public void runDecoder(){
		
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
		RemoteUtils.log("Opening audio file");
		formatContext=AVInterop.avformat_open_input(this);
		
		if(formatContext == -1){
			RemoteUtils.log("invalid audio file");
			return;
		}
		RemoteUtils.log("audio file opened");
		AVInterop.setMaxAnalyzeDuration(formatContext, 0);
		
		// Get information about the file/stream
		if (AVInterop.avformat_find_stream_info(formatContext)<0){
			RemoteUtils.log("cannot find stream");
			return;
		}
		
		RemoteUtils.log("Read stream info");
		
		// Find the first audio stream in the container
		int audioStream = -1;
		
		for (int i=0; i<AVInterop.get_nb_streams(formatContext); i++){
			// 1 is the audio media type
			if(AVInterop.getCodecType(formatContext, i) == 1){
				audioStream=i;
				break;
			}
		}
		
		if(audioStream==-1){
			RemoteUtils.log("cannot find audio stream");
			return;
		}
		
		RemoteUtils.log("Found audio stream");
		
		// Get a pointer to the AVCodecContext for the audio stream
		codecContext=AVInterop.getCodecCtx(formatContext, audioStream);
		int codec = AVInterop.avcodec_find_decoder(codecContext);

		if(codec==0){
			RemoteUtils.log("codec not found");
			return;
		}
		
		RemoteUtils.log("Found audio codec");

		// Open codec
		if(AVInterop.avcodec_open2(codecContext, codec) < 0){
			RemoteUtils.log("cannot open audio codec");
			return;
		}
	
		RemoteUtils.log("Opened audio codec");
		
		AVInterop.setThreadCount(codecContext, 1);

		// Each pass reads one packet; the inner loop feeds it to the decoder until it is consumed,
		// then continues here.
		outer:
		while(true){
			
			// If paused, stop playback but keep reading the stream
			if(paused){

				if(playing){
					track.pause();
					track.flush();
					track.stop();
					playing=false;
					// Reset together with the flush, so the delay computed later counts only
					// frames written after the next play.
					samplesWritten=0;
				}
				
				// While paused, packets are still read and dropped without decoding, so queued
				// input keeps draining instead of building up.
				Packet packet = new Packet();
		
				// Get the stream packet, break out if we've finished
				if (AVInterop.av_read_frame(formatContext, packet.handle)<0) {
					// End of input while paused leaves the loop, and runDecoder then returns.
					track.release();
					RemoteUtils.log("sound packet error");
					RemoteUtils.log("sound thread cancelling");
					RemoteUtils.log("sound thread cancelled");
					break;
				}
	
				packet.duplicate();
				packet.release();
				
				continue;
			}
			
			// If we're not playing, wait until we have enough data buffered before playing
			if(!playing && getBufferedBytes()<(int)(bufferSeconds*(64000F/8F))){
				// release waits for this thread, so the wait ends once it is finished
				if(finished){
					track.release();
					return;
				}
				try {
					Thread.sleep(50);
					CommonUtils.logDebug("waiting for more data");
					continue;
				}catch (InterruptedException e) {
					continue;
				}
			}
	
			// Create the packet
			Packet packet = new Packet();
		
			// Get the stream packet, break out if we've finished
			if (AVInterop.av_read_frame(formatContext, packet.handle)<0) {
				track.pause();
				track.flush();
				track.stop();
				track.release();
				playing=false;
				samplesWritten=0;
				RemoteUtils.log("sound packet error");
				RemoteUtils.log("sound thread cancelling");
				RemoteUtils.log("sound thread cancelled");
				return;
			}
			
			// A finish that happens during the read is caught here, before the packet is decoded.
			if(finished){
				track.pause();
				track.flush();
				track.stop();
				track.release();
				playing=false;
				samplesWritten=0;
				RemoteUtils.log("sound thread cancelling");
				RemoteUtils.log("sound thread cancelled");
				return;
			}
			
			packet.duplicate();
			
			// Remember the packet's original data pointer and size to restore them after decoding
			int data=AVInterop.packetGetData(packet.handle);
			int size=AVInterop.packetGetSize(packet.handle);
			
			// Decode packets until they're all gone
			while(!finished){
				// The returned array starts with four big-endian bytes giving the count of packet
				// bytes consumed, followed by the decoded PCM.
				byte[] samples = AVInterop.avcodec_decode_audio3(codecContext, packet.handle);
							
				// Convert the (big-endian) size to an unsigned int
				int byte0=samples[0]<0?256+samples[0]:samples[0];
				int byte1=samples[1]<0?256+samples[1]:samples[1];
				int byte2=samples[2]<0?256+samples[2]:samples[2];
				int byte3=samples[3]<0?256+samples[3]:samples[3];
				// For example, bytes 00 00 01 A0 give 416. A first byte of 0x80 or more makes the
				// int negative, which the next check handles like zero.
				int length=(((byte0<<8)+byte1<<8)+byte2<<8)+(byte3);
				
				// If we couldn't decode everything, advance the pointer and clear the packet's data buffer reference
				if(length>=0 && length!=0){
					// A block with no PCM after the header writes nothing, but the packet is still
					// advanced.
					if(samples.length>4){
						track.write(samples,4,samples.length-4);
						// Four bytes make one stereo 16-bit sample frame.
						samplesWritten+=(samples.length-4)/4;
						
						// Frames written but not yet played, i.e. audio already inside the track.
						int delay=samplesWritten-track.getPlaybackHeadPosition();
						
						// Track backlog in seconds plus the queued input bytes divided by 11024
						// (2756*2*2), giving total latency in seconds.
						float totalDelay=(delay/22050F)+getBufferedBytes()/2756F/2F/2F;
						
						if(!playing){
							// If play() throws, the track is rebuilt and playing stays false, so
							// the next decoded block retries play().
							try{
								track.play();
								playing=true;
							}catch (Exception e) {
								try {
									CommonUtils.trackEvent(CommonUtils.EventCategory.System, CommonUtils.EventAction.Diagnostics, "SoundPlayerRestart");
									track.pause();
									track.flush();
									track.stop();
									track.release();

									Thread.sleep(500);
									track=new PcmAudioTrack(AudioManager.STREAM_MUSIC,
															22050,
															AudioFormat.CHANNEL_OUT_STEREO,
															AudioFormat.ENCODING_PCM_16BIT,
															bufferSize,
															AudioTrack.MODE_STREAM);
									// The new track's head starts at zero, so the written-frame
									// count restarts with it.
									samplesWritten=0;
									playing=false;
								}catch (Exception ex) {
									CommonUtils.trackEvent(CommonUtils.EventCategory.System, CommonUtils.EventAction.Diagnostics, "SoundPlayerRestartFailed");
									return;
								}
							}
						}else{
							// Hysteresis: rate changes by 400 Hz once the delay drifts 0.25 s from
							// the target and goes back to 22050 only after it crosses the target.
							if(rateState==0){
								if(totalDelay>bufferSeconds+0.25){
									// With bufferSeconds 1.0, a delay above 1.25 s plays at 22450
									// Hz, about 1.8% fast, to drain the backlog; a delay below
									// 0.75 s plays at 21650 Hz.
									track.setPlaybackRate(22050+400);
									CommonUtils.logDebug("Playrate+");
									rateState=1;
								}else if(totalDelay<bufferSeconds-0.25){
									
									track.setPlaybackRate(22050-400);
									CommonUtils.logDebug("Playrate-");
									rateState=-1;
								}
							}else if(rateState==1){
								if(totalDelay<bufferSeconds){
									
									track.setPlaybackRate(22050);
									CommonUtils.logDebug("Playrate0");
									rateState=0;
								}
							}else if(rateState==-1){
								if(totalDelay>bufferSeconds){
									
									track.setPlaybackRate(22050);
									CommonUtils.logDebug("Playrate0");
									rateState=0;
								}
							}
						}
					}
					
					// A partly decoded packet is advanced past the consumed bytes and decoded
					// again; once fully consumed or on a zero count, the loop falls through to
					// release.
					int newLength=AVInterop.packetGetSize(packet.handle)-length;
					
					if(newLength!=0){
						AVInterop.packetSetSize(packet.handle, newLength);
						AVInterop.packetSetData(packet.handle, AVInterop.packetGetData(packet.handle)+length);
						continue;
					}
				}
				
				// Restored before release, so the packet is freed with the pointer and size it was
				// read with rather than the advanced ones.
				AVInterop.packetSetData(packet.handle, data);
				AVInterop.packetSetSize(packet.handle, size);

				packet.release();
				continue outer;
			}
			// Reached only when finished has ended the inner loop.
			if(finished){
				track.pause();
				track.flush();
				track.stop();
				track.release();
				samplesWritten=0;
				playing=false;
				return;
			}
		}
	}
	
	/**
	 * Returns the number of queued input bytes not yet handed to the reader.
	 */
	public int getBufferedBytes(){
		synchronized (this) {
			return bufferedBytes;
		}
	}

	
	public void resume(){
		// playing is left unchanged. Once the decode thread has handled a pause, playing is false,
		// so playback restarts through the buffering wait.
		paused=false;
	}
	
	public void pause(){
		paused=true;
		// The track stops at once on the caller's thread; the decode thread flushes it and resets
		// its own state on its next pass.
		track.stop();
		
	}
	
	 /**
	  * Hands the native reader up to amount bytes; returns null once stopped or on the empty
	  * end-of-stream chunk. Blocks while no data is queued.
	  */
	 public byte[] readData(int amount)
	 {
		 if (finished)return null;

		 //discard extra decoded samples if we have more than one buffer's worth
		 if(bufferedBytes>(16000)){
			 while(bufferedBytes>(int)(bufferSeconds*(64000F/8F))){
				 byte[] discard = dataChunks.take();
				 // The empty end chunk is not put back, so the reader ends here.
				 if(discard.length==0)return null;

				 if(discard!=null){
					 synchronized (this) {
				bufferedBytes-=discard.length;
			}
        		}
        	}
        }
		 
		 // A chunk left over from a partial read is served first, so chunk order is preserved.
		 if(pendingData!=null){

			 //if requested less samples than the current chunk has, split the chunk and return
			 if(pendingData.length-pendingOffset>amount){
				 byte[] returnBuffer=new byte[amount];
				 System.arraycopy(pendingData, pendingOffset, returnBuffer, 0, amount);
				 pendingOffset+=amount;
				 synchronized (this) {
						bufferedBytes-=amount;
					}
				 return returnBuffer;
			}

			 //otherwise, return entire remaining chunk
			 byte[] returnBuffer=new byte[pendingData.length-pendingOffset];
			 System.arraycopy(pendingData, pendingOffset, returnBuffer, 0, pendingData.length-pendingOffset);
			 pendingData=null;
			 pendingOffset=0;
			 synchronized (this) {
					bufferedBytes-=returnBuffer.length;
			}
			 return returnBuffer;
		}

		 // Blocks until a chunk is queued.
		 pendingData=dataChunks.take();

		 // An empty chunk, such as the one release queues, ends the stream. It stays in
		 // pendingData, so a later call returns an empty array instead of blocking.
		 if(pendingData.length==0){
			 return null;
		}

		 if(amount<pendingData.length){
			 byte[] returnBuffer=new byte[amount];
			 System.arraycopy(pendingData, 0, returnBuffer, 0, amount);
			 pendingOffset=amount;
			 synchronized (this) {
					bufferedBytes-=amount;
			}
			 return returnBuffer;
		}

		 // When amount covers the whole chunk, the chunk itself is returned without a copy.
		 byte[] returnBuffer=pendingData;
		 pendingData=null;
		 synchronized (this) {
				bufferedBytes-=returnBuffer.length;
		}
		 return returnBuffer;
	}
	 
	
}
