/*
 * Queues byte chunks between threads and, on take, merges every chunk already waiting into one
 * array, so a reader gets the whole backlog in a single read.
 */
package com.renrino.remote;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class ByteChunkQueue {

	ArrayBlockingQueue<byte[]> chunks=new ArrayBlockingQueue<byte[]>(4096);

	public void put(byte[] chunk){
		while(true){

			try {
				chunks.put(chunk);
				return;
			} catch (InterruptedException e) {
				RemoteUtils.log("Error putting");
			}
		}
	}

	public byte[] take(){
		while(true){

			byte[] b=null;

			try {
				b=chunks.take();
			} catch (InterruptedException e) {
				RemoteUtils.log("Error taking");
				continue;
			}

			// Only one chunk was queued, so it is returned as is without copying.
			if(chunks.isEmpty())return b;

			List<byte[]> bs=new LinkedList<byte[]>();
			chunks.drainTo(bs);

			int totalLength=b.length;

			for(byte[] nB:bs){
				// If any drained chunk has length zero, take returns an empty array and discards b
				// and every other drained chunk.
				if(nB.length==0){
					return new byte[0];
				}
				totalLength+=nB.length;
			}

			byte[] newB=new byte[totalLength];

			System.arraycopy(b, 0, newB, 0, b.length);

			int currOffset=b.length;
			Iterator<byte[]> iter=bs.iterator();
			while(iter.hasNext()){
				byte[] n=iter.next();
				System.arraycopy(n, 0, newB, currOffset, n.length);
				currOffset+=n.length;
			}
			return newB;
		}
	}

	public void clear(){
		chunks.clear();
	}


}
