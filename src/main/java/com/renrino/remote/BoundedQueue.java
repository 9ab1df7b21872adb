/*
 * Wraps a 4096-slot blocking queue so that put and take block until they succeed, logging and
 * retrying on interruption, while poll and pollNow return null when nothing arrives.
 */
package com.renrino.remote;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BoundedQueue<E>{

	ArrayBlockingQueue<E> queue=new ArrayBlockingQueue<E>(4096);

	public E take() {

		while(true){
			try {
				// The interrupt is logged and dropped, so the loop simply waits again.
				return queue.take();
			} catch (InterruptedException e) {
				RemoteUtils.log("Error taking");
			}
		}
	}

	public E poll(int waitTimeMs){
		try {
			return queue.poll(waitTimeMs, TimeUnit.MILLISECONDS);
		}catch (InterruptedException e) {
			return null;
		}
	}
	public void put(E object){

		while(true){
			try {
				queue.put(object);
				return;
			} catch (InterruptedException e) {
				RemoteUtils.log("Error putting");
			}
		}

	}

	public E pollNow(){
		return queue.poll();
	}

	public int size(){
		return queue.size();
	}

	public void clear(){
		queue.clear();
	}
}
