/*
 * Posts a task to the front of a Handler's queue from its own thread every period seconds, or just
 * once, timing each wait from the previous post.
 */
package com.renrino.remote;

import android.os.Handler;

public class PeriodicPoster implements Runnable{

	Handler handler;
	boolean cancelled;

	long lastTime=System.currentTimeMillis();
	double period;

	Runnable task;

	boolean repeat;

	Thread thread;

	public PeriodicPoster(Handler handler,double period, boolean repeat,Runnable task){
		super();
		this.handler=handler;

		this.period=period;
		this.task=task;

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
				long elapsed=System.currentTimeMillis()-lastTime;
				// Time already spent since the last post is subtracted, so a late wake-up posts at
				// once instead of sleeping a full period.
				long remaining=(long)(period*1000)-elapsed;

				if(remaining>0){
					Thread.sleep(remaining,0);
				}
			}catch (InterruptedException e) {
				break;
			}

			handler.postAtFrontOfQueue(task);

			if(!repeat){
				break;
			}

			lastTime=System.currentTimeMillis();
		}

	}

}
