/*
 * Runs a task on an Android Handler after a delay given in seconds, optionally repeating, and lets
 * a pending run be pushed later. reschedule only records the extra wait; run then posts itself
 * again for that long before running the task, and cancel stops any further run.
 */
package com.renrino.remote;

import android.os.Handler;

public class DelayTimer implements Runnable {

	Handler handler;

	long delay;
	long startTime;
	long scheduledDelay;

	long pendingDelay;
	Runnable task;
	boolean repeat,cancelled;

	public DelayTimer(Handler handler,double delay, boolean repeat,	Runnable task) {
		super();

		this.handler = handler;
		this.delay = (long) (delay * 1000);
		this.task = task;


		this.repeat = repeat;
	}

	public void start() {
		if(handler!=null){
		    startTime = System.currentTimeMillis();
		    scheduledDelay = delay;

			handler.postDelayed(this, delay);
		}
	}

	public void reschedule(double delay) {
	    long elapsed = System.currentTimeMillis() - startTime;
	    // Example: 1000 ms scheduled, 300 ms elapsed, new delay 2 s gives 2000 - 700 = 1300 ms
	    // extra, waited after the original post fires.
	    long extraDelay = (long) (delay * 1000) - (scheduledDelay - elapsed);

	    if (extraDelay <= 0) {
			// We're too late already, return
			return;
	    }
	    pendingDelay = extraDelay;
	}

	public void cancel() {
		cancelled = true;
		if(handler!=null){
			handler.removeCallbacks(this);
		}
	}

	@Override
	public void run() {
		if (cancelled) {
		    return;
		}

		if(pendingDelay!=0){
            startTime = System.currentTimeMillis();
            scheduledDelay = pendingDelay;
            handler.postDelayed(this, pendingDelay);
            pendingDelay = 0;
            return;
        }

		if (!repeat) {
		    cancelled = true;
		}


		task.run();



		if (repeat) {
            startTime = System.currentTimeMillis();
            scheduledDelay = delay;
            handler.postDelayed(this, delay);
		}
	}


}
