package com.renrino.remote;

import android.os.Handler;

/**
 * Sleeping thread that posts the task to the front of the Handler's queue every period seconds.
 */
public class PeriodicPoster implements Runnable{

	Handler h;
	boolean cancelled;

	long lastTime=System.currentTimeMillis();
	double period;

	Runnable task;

	boolean repeat;

	Thread thread;

	public PeriodicPoster(Handler h,double d, boolean repeat,Runnable run){
		super();
		this.h=h;

		this.period=d;
		this.task=run;

		this.repeat=repeat;
	}

	public void start(){
		lastTime=System.currentTimeMillis();

		thread=new Thread(this);
		thread.start();
	}

	public void cancel(){
		cancelled=true;
		try{
			thread.interrupt();
		}catch (Exception e) {
		}
	}

	@Override
	public void run() {

		while(!cancelled){
			try {
				long currTime=System.currentTimeMillis()-lastTime;
				// Measured from the end of the previous post, so the time the Handler spends
				// running the task is not subtracted.
				long timeDiff=(long)(period*1000)-currTime;

				if(timeDiff>0){
					Thread.sleep(timeDiff,0);
				}
			}catch (InterruptedException e) {
				// An interrupt from cancel() ends the loop without a final post.
				break;
			}

			h.postAtFrontOfQueue(task);

			if(!repeat){
				break;
			}

			lastTime=System.currentTimeMillis();
		}

	}

}
