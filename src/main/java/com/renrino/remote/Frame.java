package com.renrino.remote;

/**
 * Holds the planes of one picture in pixel format 0, with the Y stride rounded up to a multiple of
 * 4.
 */
public class Frame {

	 public byte[][] planes;
	 public int[] lineSizes;
	public int width;
	public int height;
	
	public Frame(int width,int height,int pixFormat)
	{		
		   lineSizes = new int[4];
		
		   planes	= new byte[4][];
		   
			// Any other pixel format ends the whole process.
			if(pixFormat !=0){
	            try {
					throw new Exception("We only support PIX_FMT_YUV420P");
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(-1);
				}
			}
			
			lineSizes[0]	= width;
			
			if((lineSizes[0] % 4) != 0)
			{
				// Example: width 10 gives a Y stride of 12.
				lineSizes[0]	+= 4- (width % 4);
			}
			
			lineSizes[1]	= width/2;
			lineSizes[2]	= width/2;
			
			// Example: width 11 gives chroma strides of 5 + 2 = 7.
			if((width % 2) != 0)
			{
				lineSizes[1]	+= 2;
				lineSizes[2]	+= 2;
			}
			
			planes[0] = new byte[lineSizes[0] * height];   // Y
			
			// The chroma planes have half as many rows as Y; for an odd height the count rounds up.
			planes[1] = new byte[lineSizes[1] * ((height + 1) / 2)];   // Cb
			planes[2] = new byte[lineSizes[2] * ((height + 1) / 2)];   // Cr
			
	    this.width	= width;
	    this.height = height;
	}

}
