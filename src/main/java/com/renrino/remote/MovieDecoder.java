/*
 * Decodes a video stream supplied as byte chunks and presents the pictures on a host view at a
 * rate that keeps about `bufferTarget` seconds of decoded video queued. Input flows from
 * `queueData` into `dataChunks`, out through `readData`, and through native read and decode calls
 * on a background thread. Each picture is copied into a pooled `Frame` moved from `freeFrames` to
 * `readyFrames`. A handler-driven timer calls `presentFrame`, which hands frames to the view and
 * recycles the frame it displaces. The required order is `setHost`, setting `bufferTarget`,
 * `startDecoding`, and finally `stop`, which unblocks and joins the decode thread and then
 * releases the host.
 */
package com.renrino.remote;

import android.os.Handler;

import com.renrino.appviewer.utils.CommonUtils;

public class MovieDecoder  {

	/**
	 * Pool of preallocated frames the decoder may fill. Frames come back here from the view, from
	 * skipping and from a cancelled copy.
	 */
	BoundedQueue<Frame> freeFrames;
	/**
	 * Decoded frames waiting for the display timer; its length divided by `frameRate` is the
	 * buffered time in seconds.
	 */
	BoundedQueue<Frame> readyFrames;
	/**
	 * Raw input chunks for `readData`. A zero-length array is the end marker that makes `readData`
	 * return null.
	 */
	BoundedQueue<byte[]> dataChunks;
	
	private PlaybackHost host;
	/**
	 * Target buffered time in seconds. It sets the pool size, the point where display starts, and
	 * the ±0.2 s band for rate changes. It is not assigned in this class, so it is 0.0 unless set
	 * before `startDecoding`.
	 */
	double bufferTarget;
	Thread decodeThread;
	int width;
	int height;
	private int frameRate;
	private int videoStream;
	/**
	 * Volatile because `stop` writes it on the caller's thread while the decode thread polls it.
	 */
	volatile boolean stopping;
	Handler handler;
	PeriodicPoster displayTimer;
	/**
	 * While set, the decode thread keeps reading and decoding but drops every output picture.
	 */
	volatile boolean paused;	
	
	boolean 	finished		= false;
	/**
	 * Native handles are 0 until `runDecoder` opens them; the decode thread closes them after
	 * `runDecoder` returns.
	 */
	int 		formatContext	= 0;
	int			codecContext	= 0;
	
	int 		decodedFrame 	= 0;
	
	/**
	 * 0 means normal speed. 1 lengthens the display interval by `catchUpRate` so fewer frames are
	 * shown per second and the queue refills. 2 shortens it by the same fraction so the queue
	 * drains. Changing modes requires restarting the timer.
	 */
	int 		playMode 		= 0;

	/**
	 * Scales the frame cap in interactive mode to `frameBudget` / 8 × `frameRate` frames. It stays
	 * 0 unless changed, and then each interactive tick discards all remaining ready frames.
	 */
	int 		frameBudget 	= 0;
	
	double		catchUpRate		= 0.1; // display interval adjustment while catching up or slowing down
	
	/**
	 * Seconds without `onUserInteraction` before interactive mode ends.
	 */
	double		interactionTimeout	= 3.0; //3 secs
	
	/**
	 * Non-null exactly while interactive mode is active; `presentFrame` uses this to choose its
	 * branch.
	 */
	DelayTimer interactionTimer;

	// player tolerance in seconds
	double playerTolerance = 0.2;
	
	/**
	 * The tuning fields get built-in defaults first and are replaced by stored settings only when
	 * present. The settings are read as floats, so stored values carry float precision.
	 */
	public MovieDecoder(Handler handler,RemoteConnection conn) 
	{
	   this.handler			= handler;
	   freeFrames			= new BoundedQueue<Frame>();
	   readyFrames			= new BoundedQueue<Frame>();
	   dataChunks			= new BoundedQueue<byte[]>();
	   finished				= false;
	   formatContext 		= 0;
	   codecContext			= 0;
	   decodedFrame			= 0;
	   playMode				= 0;
	   frameBudget			= 0;
	   catchUpRate			= 0.1;
	   interactionTimeout	= 3.0;
	   playerTolerance		= 0.2;
	   
	   if(CommonUtils.hasSetting(CommonUtils.SettingNames.ADJUSTMENT_RATE))
	   {
		   catchUpRate		= CommonUtils.getFloatSetting(CommonUtils.SettingNames.ADJUSTMENT_RATE,(float)catchUpRate);
	   }
	   
	   if(CommonUtils.hasSetting(CommonUtils.SettingNames.INTERACTION_MODE_TIMEOUT))
	   {
		   interactionTimeout	= CommonUtils.getFloatSetting(CommonUtils.SettingNames.INTERACTION_MODE_TIMEOUT,(float)interactionTimeout);
	   }
	   
	   if(CommonUtils.hasSetting(CommonUtils.SettingNames.PLAYER_TOLERANCE_IN_SECS))
	   {
		   playerTolerance	= CommonUtils.getFloatSetting(CommonUtils.SettingNames.PLAYER_TOLERANCE_IN_SECS,(float)playerTolerance);
	   }
	   
	   RemoteUtils.log("Adjustment Rate:%f    Interaction Mode Timeout:%f    Player Tolerance in secs:%f",catchUpRate,interactionTimeout,playerTolerance);
	}
	
	 public static int getProcessorCount()
	 {
		 return Runtime.getRuntime().availableProcessors();
	 }
	
	public int getWidth() {
		return width;
	}

	 public void setHost(PlaybackHost host)
	 {
		 this.host = host;
	 }
	 
	 /**
	  * The view keeps the frame it is given and returns the one it was holding, which goes back to
	  * the pool. With no view, the frame is recycled straight away, so the decoder never runs out.
	  */
	 public void enqueueFrame(Frame frame)
	 {
		 VideoSurfaceView view = host.getVideoView(); 
		 
		 if (view != null)
		 {
			 Frame replaced = view.setFrame(frame);
			 if(replaced != null)
			 {
				 freeFrames.put(replaced);
			 }
		 }
		 else
		 {
			 freeFrames.put(frame);
		 }
	 }
	 
	 /**
	  * Producer side of `readData`; passing a zero-length array ends decoding the same way `stop`
	  * does.
	  */
	 public void queueData(byte[] data)
	 {
		 dataChunks.put(data);
	 }
	
	 public int getHeight() {
		return height;
	}

	public int getFrameRate() {
		return frameRate;
	}
	    
		 /**
		  * Does nothing while a timer exists or stopping is set. Callers therefore cancel and null
		  * `displayTimer` before calling it to apply a new `playMode`. The interval is 1 /
		  * `frameRate` seconds; at 25 fps with rate 0.1 that is 0.04 s normally, 0.044 s in mode 1
		  * and 0.036 s in mode 2.
		  */
		 void startDisplayTimer(){
	           if(displayTimer != null || stopping){
	                return;
	            }
	           double interval = 1/(double) frameRate;
	           if(playMode == 1)
	           {
	        	   interval *= 1 + catchUpRate;
	           }
	           else if(playMode == 2)
	           {
	        	   interval  *= (1-  catchUpRate);
	           }
	        	   
	            displayTimer = new PeriodicPoster(handler,interval,true,
	                                              new Runnable() {
	                public void run() {
	          
	                    // A tick arriving after `stop` cancels its own timer instead of
	                    // presenting.
	                    if(stopping){
	                        if(displayTimer != null){
	                           displayTimer.cancel();
	                           displayTimer = null;
	                        }
	                    }else{
	                        presentFrame();
	                    }
	                }
	                });
	            RemoteUtils.log("display timer start");
	            displayTimer.start();
	        }
		
	     /**
	      * Runs when the interaction timer expires. It leaves interactive mode and switches to
	      * mode 1 with a restarted, slower timer so the queue can refill. If already in mode 1,
	      * the running timer is kept.
	      */
	     void stopInteractiveMode()
	     {
	    	 if(interactionTimer != null)
	    	 {
	    		 interactionTimer.cancel();
	    		 interactionTimer	= null;
	    		 RemoteUtils.log("End interactive mode");
	    		 if(playMode != 1)
	    		 {
	    			playMode = 1;	
	    			if(displayTimer !=null)
	    		 {
	    			 displayTimer.cancel();
	    			 displayTimer = null;
	    		 }
	    			
	    			 startDisplayTimer(); 

	    		 }
	    	 }
	     }
	     
	     /**
	      * The first call starts interactive mode. Each later call pushes the expiry
	      * `interactionTimeout` seconds ahead of now, so the mode lasts until that long a quiet
	      * spell.
	      */
	     public void onUserInteraction()
	     {	    	 
	    	 if(interactionTimer != null)
	    	 {
	    		 interactionTimer.reschedule(interactionTimeout);
	    	 }
	    	 else
	    	 {
	    		 RemoteUtils.log("Start interactive mode");
	    		interactionTimer	= new DelayTimer(handler,interactionTimeout,false,new Runnable() {
	 	                public void run() {	 	          
	 	                   stopInteractiveMode();
	 	                }
	 	                }); 
  
	    		interactionTimer.start();
	    	 }
	     }
	     
	     /**
	      * The native frame, codec and format handles are freed on the decode thread after
	      * `runDecoder` returns by any path. `stop` can rely on them being closed once the thread
	      * is dead.
	      */
	     public void startDecoding(){
	        
	         decodeThread = new Thread(new Runnable(){
	            public void run(){
	                runDecoder();
	                AVInterop.av_free(decodedFrame);
	                AVInterop.avcodec_close(codecContext);
	                AVInterop.av_close_input_file(formatContext);
	            }
	         });
	        
	         decodeThread.start();
	     }
	    
	     /**
	      * Steps run in this order. Queued frames are dropped, stopping is set, and pending input
	      * is replaced by the empty end marker so a `readData` blocked in `take` returns. Timers
	      * are cancelled, and the caller waits for the decode thread. Only then are leftover
	      * chunks drained and the host released. Calling it from the decode thread would spin
	      * forever, since that thread would never end.
	      */
	     public void stop(){
	    	 RemoteUtils.log("decoder stopping");
	   
	   		 while(readyFrames.size() != 0)
	   		 {
	   		    readyFrames.take();
	   		 }
	   		 while(freeFrames.size() != 0)
	   		 {
	   		    freeFrames.take();
	   		 }
	   		 
	   		stopping = true;
	   		
	   		    dataChunks.clear();
	            dataChunks.put(new byte[0]);
	   		
	   		 RemoteUtils.log("threads stopping");
	   		try
	    		            {  
	    		            	  if(displayTimer != null)
	    		            	  {
	    		           	       displayTimer.cancel();
	    		            	  }
	    		            }
	    		            catch(Exception ex){}		   		
	   		try
		            {  
		            	 if(interactionTimer != null)
		            	 {
		            		 interactionTimer.cancel();
		            	 }
		            }
		            catch(Exception ex){}
		            
		            if(decodeThread != null)
		            {
	            	// Polls every 10 ms rather than joining; an interrupt is swallowed and the
	            	// wait continues.
	            	while(decodeThread.isAlive()){
	                   try{
	                        Thread.sleep(10);
	                    }catch(InterruptedException ex){}
	                }
		            }
	             
	             while(dataChunks.size()!=0)
	             {
	            	 dataChunks.take();
	             }
	             // take all the data chunks. One of the data chunk could be empty which will terminate the thread.
	  	   		 host.release();
	             
	   		   finished	= true;
	    	   RemoteUtils.log("threads stopped");		   		 
	     }
	     
	    /**
	     * Called on each display tick. It shows the oldest ready frame and then adjusts the rate
	     * with hysteresis. For example, at 25 fps with `bufferTarget` 1.0, normal mode switches to
	     * mode 1 below 20 queued frames (0.8 s) and to mode 2 above 30 (1.2 s). Mode 1 returns to
	     * normal at 25 or more, and mode 2 at 25 or fewer.
	     */
	    public void presentFrame(){          
	
	            Frame frame = readyFrames.pollNow();
	              
	            if(frame != null){
	            	
	            	 enqueueFrame(frame);
	            	 
	                // In interactive mode the queue is trimmed to a small cap to cut latency,
	                // normal mode is forced, and the method returns before any rate adjustment.
	                if(interactionTimer != null){
	                	
	                	int frameCount;
	                	
	                	if(getFrameRate() != 0)
	                	{
                           // Example: `frameBudget` 16 at 30 fps gives 16 / 8 × 30 = 60 frames
                           // allowed to stay queued.
                           frameCount = (int) (((float) frameBudget)/8.0 * getFrameRate() );
                      }
	                	else
	                	{
	                		frameCount	= frameBudget;
	                	}
                		
                       for(;;)
                       {
                         int frameCnt = readyFrames.size();
                         if(frameCnt > frameCount){

                             Frame skipped = readyFrames.pollNow();
                             if(skipped != null){
                            	 RemoteUtils.log("skip frame 1");
                                freeFrames.put(skipped);
                             }
                             else
                             {
                            	 break;
                             }
                        }
                        else
                        {
                        	break;
                        }
                        }
	                	
	                  if(playMode != 0){
	                        playMode = 0;
	                        RemoteUtils.log("Enter normal mode");
	                        if(displayTimer != null){
	                            displayTimer.cancel();
	                            displayTimer = null;
	                        }
	                        startDisplayTimer();
	                    }
                        
	                    return;
	                }
	                
	                if(playMode == 0){
	                    double buffered = readyFrames.size()/(double)frameRate;
	              	  
	                    if(buffered <  (bufferTarget -  0.2))
	                    {
	                       // fall behind so we need to speed up
	                    	 RemoteUtils.log("Enter catch up mode");
	                    	 playMode = 1;
		                        if(displayTimer != null){
		                            displayTimer.cancel();
		                            displayTimer = null;
		                        }
		                        startDisplayTimer();
	                    }
	                    else if(buffered > (bufferTarget +  0.2))
	                    {
	                    	 // too far ahead so we need to slow down
	                    	RemoteUtils.log("Enter slow down mode");
	                    	 playMode = 2;
		                        if(displayTimer != null){
		                            displayTimer.cancel();
		                            displayTimer = null;
		                        }
		                        startDisplayTimer();   
	                    }
	                }   
	              else if(playMode == 1)
	              {
	            	    double buffered = readyFrames.size()/(double)frameRate;
	            	    
	            	    if(buffered >= bufferTarget)
	            	    {
	            	    	// we are good
	            	    RemoteUtils.log("Enter normal mode");
	            	    	playMode = 0;
	            	        if(displayTimer != null){
	            	            displayTimer.cancel();
	            	            displayTimer = null;
	            	        }
	            	        startDisplayTimer();
	            	    }
	              }
	              
	              else if(playMode == 2)
	              {
            	    double 	buffered = readyFrames.size()/(double)frameRate;
            	    if(buffered <= bufferTarget)
            	    {
            	    	// we are good	            	    	 
	            	    	RemoteUtils.log("Enter normal mode"); 
            	        	playMode = 0;
		            	        if(displayTimer != null){
		            	            displayTimer.cancel();
		            	            displayTimer = null;
		            	        }
	            	        startDisplayTimer();
	            	    }            	    
	             }

	               // Runs after any mode change. While more than `bufferTarget` + 0.2 s is queued,
	               // the oldest frames are skipped. With 25 fps and target 1.0, 31 frames drop to
	               // 30, where 30 / 25 = 1.2 is no longer above the limit.
	               for(;;)
                   {
	            	double 	buffered = readyFrames.size()/(double)frameRate;
	            	
	             	if(buffered > bufferTarget +  0.2)
                    {	            	    	
				// we need to skip the frames to catch up
	            	double targetFrameCount	= bufferTarget * frameRate;
	            	int targetFrameCountInt = (int) targetFrameCount;	            	   	
	            	
	                 {
	                   int frameCnt = readyFrames.size();
	                   if(frameCnt > targetFrameCountInt){

	                       Frame skipped = readyFrames.pollNow();
	                       if(skipped != null){
	                    	   RemoteUtils.log("skip frame 2");
	                          freeFrames.put(skipped);
	                       }
	                       else
	                       {
	                    	   break;
	                       }
	                  }
	                  else
	                  {
	                  	break;
	                  }
	                 }	            	    	
	              }
	             	else
	             	{
	             		break;
	             	}
	            }	               
	        }
	        else{
	            // An empty queue outside interactive mode stops the timer and resets to normal;
	            // the decode loop restarts display once the buffer reaches `bufferTarget` again.
	            if(interactionTimer == null)
	            {
	            RemoteUtils.log("Video stall. stopping timer");
	            if(displayTimer != null){
	                    displayTimer.cancel();
	                    displayTimer = null;
	                    playMode = 0;
	                }
	            }
	        }
	    }
	    
		/**
		 * Opens the input, finds the first video stream and its decoder, and opens it with a
		 * thread count. It then allocates the frame pool and loops reading, decoding and copying
		 * pictures. Every setup failure logs and returns, after which `startDecoding`'s thread
		 * frees the handles.
		 */
		public void runDecoder(){
		  
			 Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	    		 
	    	RemoteUtils.log("Opening movie file");
		
    	  // The format context is opened on this object rather than a file; -1 marks failure.
    	  formatContext 		= AVInterop.avformat_open_input(this);
    	  
    	  if(this.formatContext == -1)
    	  {
    		  RemoteUtils.log("invalid movie file");
    		  return;
    	  }
    	  else
    	  {
    		  RemoteUtils.log("Movie file opened");
    	  }
    	  
    	  videoStream			= -1;
                 
		  int i;
    	  
	      // An analyze duration of 0 is passed before the stream-info probe.
	      AVInterop.setMaxAnalyzeDuration(formatContext, 0);
	      
	        if(AVInterop.avformat_find_stream_info(formatContext)<0){
	        	RemoteUtils.log("cannot find stream");
	            return;
	        }
	        RemoteUtils.log("Read stream info");	        
	          
	        //Find the first video stream
		  for(i=0; i<AVInterop.get_nb_streams(formatContext); i++){
		     // The first stream whose codec type is 0 is used; later video streams are ignored.
		     if(AVInterop.getCodecType(formatContext, i)==0 ) { //AVMEDIA_TYPE_VIDEO
		         videoStream = i;
		         break;
		     }
		   }
		   
		 if(videoStream==-1){
		   	RemoteUtils.log("cannot find movie stream");
		    return; 
		 }
		 RemoteUtils.log("Found video stream");
		 
		 // Get a pointer to the codec context for the video stream
		 codecContext = AVInterop.getCodecCtx(formatContext, videoStream);
		 
		 frameRate = AVInterop.getFrameRate(formatContext, videoStream);
		
		// Find the decoder for the video stream
		 int codec = AVInterop.avcodec_find_decoder(codecContext);
		 if(codec == 0){
		    RemoteUtils.log("video codec not found");
		    return; 
		 }
		 
		 RemoteUtils.log("Found video codec");
		 
		 // Example: 4 processors give 3 decoder threads, and 1 processor still gives 1.
		 int numCPU= getProcessorCount();

		 // Use one thread less than the CPU count, but at least one
		 if(--numCPU < 1)
			 numCPU =1;
		 
		 AVInterop.setThreadCount(codecContext, numCPU);
		 
		// Open codec
		
		if(AVInterop.avcodec_open2(codecContext, codec)<0){
		 	RemoteUtils.log("cannot open video codec");
		    return;
		 }
		
		 RemoteUtils.log("Opened video codec");		 
	    
	    decodedFrame = AVInterop.avcodec_alloc_frame();  
	        
	       width = AVInterop.getCodecCtxWidth(codecContext);
	       height =	AVInterop.getCodecCtxHeight(codecContext);
	        
	        RemoteUtils.log("Movie width: "+width +" , height: "+height);
	        // Checked before allocating the pool so a `stop` issued during setup ends the thread
	        // early.
	        if(stopping)
	        {
	        	RemoteUtils.log("thread cancelled");
	        	return;
	        }
	       
	        int pixFormat = AVInterop.getPixFormat(codecContext);	          
        // Only pixel format 0 is accepted, the same value `Frame`'s constructor requires.
        if(pixFormat !=0){
            RemoteUtils.log("Invalid pixel format, stream may be corrupted. Pixel format encountered is "+pixFormat);
            return;
        }
        
        // The pool is fixed here. For example, 25 fps and a 1.0 s target give 25 + 12 = 37 frames,
        // which then circulate between the pool, the ready queue and the view.
        int frameCount = (int)(frameRate * bufferTarget) + 12;
        
        for(i = 0;i < frameCount;i ++)
        {
        	Frame frame = new Frame(width,height,pixFormat);
        	
           freeFrames.put(frame);        	         
        }
        
         Packet packet;
          do{
        	// init packet
        	packet = new Packet();
        	
        	// A negative read result ends the thread; the packet is released first so its native
        	// memory is not left behind.
        	int result = AVInterop.av_read_frame(formatContext,packet.handle);
            if(result< 0){
            	RemoteUtils.log("packet error");
            	
            	RemoteUtils.log("thread cancelling");
            	
            	RemoteUtils.log("thread cancelled");
            	packet.release();
            	return;
            }        	

            if(stopping)
            {
            	RemoteUtils.log("thread cancelling");
            	
            	RemoteUtils.log("thread cancelled");
            	packet.release();
            	return;
            }
            
            boolean frameFinished;
            
            // The packet is duplicated before decoding and released right after, so no packet
            // outlives one loop pass.
            packet.duplicate();
             
           frameFinished = AVInterop.avcodec_decode_video2(codecContext, decodedFrame,packet.handle);
          
           packet.release();
           
			 if(AVInterop.frameHasData(decodedFrame) && frameFinished && !paused) {
			    }
			 else 
			    	continue;
          
              // When every frame is in use the picture is dropped rather than waiting, so reading
              // continues. `poll(100)` still bounds the wait if the pool empties in between.
              if(freeFrames.size() == 0)
              {
            	  RemoteUtils.log("drop frame because there is no free frame available");
            	  
            	 continue;
              }
            
              Frame frame = freeFrames.poll(100);
              
              if(frame == null)
              {
            	  continue;
              }
              
              // A frame already taken is returned to the pool before exiting, so the pool keeps
              // its full count.
              if(stopping)
              {
            	  freeFrames.put(frame);
            	  RemoteUtils.log("thread cancelling");
              	
            	  RemoteUtils.log("thread cancelled");
            	  return;
              }
              
 			  // Width, height and format are read again from the codec context for each copy, not
 			  // taken from the cached fields.
 			  AVInterop.av_picture_copy(frame.planes[0],frame.planes[1],frame.planes[2],frame.lineSizes[0],frame.lineSizes[1],frame.lineSizes[2],decodedFrame,
					  AVInterop.getPixFormat(codecContext),
					  AVInterop.getCodecCtxWidth(codecContext),
					  AVInterop.getCodecCtxHeight(codecContext));
              
              readyFrames.put(frame);
              
              if(stopping)
              {
                         RemoteUtils.log("Decoder terminated");
                         return;
              }              
              
              // The timer must be started on the handler's thread, so the call is posted. Several
              // posts may queue before one runs; `startDisplayTimer`'s null check keeps it to one
              // timer.
              if(displayTimer == null && readyFrames.size() / (double) frameRate >= bufferTarget)
              {
            	  handler.post(new Runnable(){
            		  public void run(){
            			  startDisplayTimer();
            		  }
            	  });
              }
	   
          } while(1==1);
          }

	/**
	 * Only affects whether decoded pictures are kept; input is still consumed while paused.
	 */
	public void resume()
	{
		paused = false;
	}
	
	public void pause()
	{
		paused	= true;
	}

	/**
	 * Holds the chunk currently being consumed and the read position within it; both are used only
	 * by `readData`.
	 */
	byte[] pendingData = null;
	int pendingOffset = 0;
	
    /**
     * Returns at most `requestedSize` bytes and never spans two chunks. It returns null once
     * stopping or after taking the empty end marker. Example: a 1000-byte chunk read with requests
     * of 400 yields 400, 400 and then the last 200, after which the pending chunk is cleared.
     */
    public byte[] readData(int requestedSize)
	{
		if(this.stopping)
		{
			return null;
		}
		if(pendingData != null)
		{
		   if(pendingData.length - pendingOffset > requestedSize)
		   {
			   byte[] result = new byte[requestedSize];
			   System.arraycopy(pendingData, pendingOffset, result, 0, requestedSize);
			   pendingOffset	+= requestedSize;
			   return result;
		   }
		   else
		   {
			   byte[] result = new byte[pendingData.length - pendingOffset];
			   System.arraycopy(pendingData, pendingOffset, result, 0, pendingData.length - pendingOffset);
			   pendingData		= null;
			   pendingOffset	= 0;
			   return result;
		   }
		}
		else
		{
			// Blocks until a chunk is queued; `stop` relies on the empty marker to wake this call.
			pendingData = dataChunks.take();
			
			if(pendingData.length == 0)
			{
				return null;
			}
			
			if(requestedSize < pendingData.length)
			{
				   byte[] result = new byte[requestedSize];
				   System.arraycopy(pendingData, 0, result, 0, requestedSize);
				   pendingOffset	= requestedSize;
				   return result;				
			}
			else
			{
				   // A chunk that fits whole is returned as the same array without copying.
				   byte[] result = pendingData;
				   pendingData		= null;				   
				   return result;					
			}
		}
	}
	 
}
