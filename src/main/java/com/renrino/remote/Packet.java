/*
 * Owns one native packet handle: allocated on construction, duplicated before decoding, freed by
 * release.
 */
package com.renrino.remote;

public class Packet {

	public Packet() {
		
		handle  = AVInterop.newPacket();
		duplicated		= false;
		
	}
	
	int handle;
	
	boolean duplicated;
	
	public void duplicate()
	{
		AVInterop.av_dup_packet(handle);
		duplicated	= true;
	}
	
	public void release()
	{		
		AVInterop.deletePacket(handle);		
	}

}
