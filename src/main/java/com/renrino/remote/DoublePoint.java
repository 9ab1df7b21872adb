/*
 * Holds a mutable pair of double coordinates, x and y.
 */
package com.renrino.remote;

public class DoublePoint {

    public DoublePoint(double x,double y){
    	this.x=x;
    	this.y=y;
    }

	public double x,y;
}
