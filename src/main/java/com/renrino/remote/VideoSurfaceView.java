/*
 * Draws three-plane video frames with OpenGL ES 2.0. Another thread hands frames in through
 * setFrame, which stores the latest one and requests a render; onDrawFrame then uploads its planes
 * into single-channel textures and draws a full-view quad through a shader program read from raw
 * resources. The textures are created once per GL surface at a fixed 2048 size, and a ratio
 * uniform tells the shader how much of them holds real pixels. The offset and scale fields move
 * and size the viewport inside the view.
 */
package com.renrino.remote;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.renrino.vpn.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer{
  int program;
  private int positionAttrib;
  private int ratioUniform;

  int[] textures;
  int[] samplerUniforms;
  Frame frame;
  private boolean paused;
  public boolean glError;

  private int texWidth,texHeight;

  public VideoSurfaceView(Context context) {
    super(context);
    
    // A value of -1 marks a texture not yet created; onDrawFrame creates each one on first use,
    // and onSurfaceCreated resets them because a new GL context has none of the old textures.
    textures = new int[3];
    samplerUniforms = new int[3];
        
    // Create an OpenGL ES 2.0 context.
    setEGLContextClientVersion(2);
    setRenderer(this);
    // Frames are drawn only when requestRender is called, which setFrame does for every new frame.
    setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    textures[0]=-1;
    textures[1]=-1;
    textures[2]=-1;
  }

  /**
   * Returns the whole resource as text with a newline after each line, or null if reading fails;
   * the reader is closed either way.
   */
  public static String readRawResource(Context context, int resId) {
      final InputStream inputStream = 
              context.getResources().openRawResource(resId);
      final InputStreamReader inputStreamReader = 
              new InputStreamReader(inputStream);
      final BufferedReader bufferedReader =
              new BufferedReader(inputStreamReader);

      String nextLine;
      final StringBuilder body = new StringBuilder();

      try (bufferedReader) {
          while ((nextLine = bufferedReader.readLine()) != null) {
              body.append(nextLine);
              body.append('\n');
          }
      } catch (IOException e) {
          return null;
      }

      return body.toString();
  }
  
  /**
   * Two triangles that cover clip space from -1 to 1, given as six separate vertices.
   */
  final float[] vertices = {
		  1.0f, -1.0f, 0.0f,
		  1.0f,  1.0f, 0.0f,
		  -1.0f,  1.0f, 0.0f,

		  -1.0f,  1.0f, 0.0f,
		  -1.0f, -1.0f, 0.0f,
		  1.0f, -1.0f, 0.0f
  };

  private FloatBuffer vertexBuffer;
  
  private final int coordsPerVertex = 3;
  private final int vertexCount = vertices.length / 3;
  /**
   * 3 floats times 4 bytes gives 12 bytes from one vertex to the next.
   */
  private final int stride = coordsPerVertex * Float.BYTES;
  
  /**
   * Viewport offset in pixels and scale relative to the view size, applied in onDrawFrame; offset
   * 0 and scale 1 fill the view.
   */
  public double offsetX=0,offsetY=0;
  public double scaleX=1,scaleY=1;
  
  /**
   * Rounds up to a power of two between 2 and 2048, so 600 gives 1024; anything above 2048 also
   * gives 2048.
   */
  int nextPowerOfTwo(int i){
	  if(i<=2)return 2;
	  if(i<=4)return 4;
	  if(i<=8)return 8;
	  if(i<=16)return 16;
	  if(i<=32)return 32;
	  if(i<=64)return 64;
	  if(i<=128)return 128;
	  if(i<=256)return 256;
	  if(i<=512)return 512;
	  if(i<=1024)return 1024;
	  if(i<=2048)return 2048;
	  return 2048;
  }

  private int renderbuffer;
  void createRenderbuffer(){
      // create a render buffer
      IntBuffer r = IntBuffer.allocate(1);
      glGenRenderbuffers(1, r);
      renderbuffer = r.get(0);
      glBindRenderbuffer(GL_RENDERBUFFER, renderbuffer);
      glRenderbufferStorage(GL_RENDERBUFFER, GL_RGB565, 1150,1150);
  }
  
  void createFramebuffer(){
      // create a frame buffer
      IntBuffer r = IntBuffer.allocate(1);
      glGenFramebuffers(1, r);
  }
    
  void createProgram()
  {
      int vertexShader = compileShader(R.raw.yuvrgb_vertex_shader, GL_VERTEX_SHADER);
      int fragmentShader = compileShader(R.raw.yuvrgb_frag_shader_slow, GL_FRAGMENT_SHADER);

      program = glCreateProgram();
      glAttachShader(program, vertexShader);
      glAttachShader(program, fragmentShader);
      glLinkProgram(program);

      IntBuffer linkStatus = IntBuffer.allocate(1);
      glGetProgramiv(program, GL_LINK_STATUS, linkStatus);
      // A failed link, like a failed compile, logs the driver's message and ends the whole
      // process.
      if (linkStatus.get(0) == 0)
      {
      	RemoteUtils.log("program linking fail - %s", glGetProgramInfoLog(program));
      	System.exit(-1);
      }
      
      positionAttrib = glGetAttribLocation(program, "Position");
      // setupVertices must run after this, since it points the vertex data at positionAttrib.
      glEnableVertexAttribArray(positionAttrib);
      
      // Texture units 0 to 2 are assigned to these samplers when each texture is first created.
      samplerUniforms[0] = glGetUniformLocation(program, "tex0");
      samplerUniforms[1] = glGetUniformLocation(program, "tex1");
      samplerUniforms[2] = glGetUniformLocation(program, "tex2");
      ratioUniform = glGetUniformLocation(program, "ratio");

  }
  
  int compileShader(int resource, int type){
      int shader = glCreateShader(type);
      glShaderSource(shader, readRawResource(getContext(), resource));
      glCompileShader(shader);

      IntBuffer compileStatus = IntBuffer.allocate(1);
      glGetShaderiv(shader, GL_COMPILE_STATUS, compileStatus);
      if (compileStatus.get(0) == 0)
      {
      	RemoteUtils.log("Shader compile fail - %s", glGetShaderInfoLog(shader));
      	System.exit(-1);
      }
  	return shader;
  }
  
  /**
   * Creates a linearly filtered, edge-clamped texture of w by h; an error still pending before the
   * upload is only logged, while one after the upload also sets glError.
   */
  int createTexture(ByteBuffer pixels,int w,int h){
  	IntBuffer textures = IntBuffer.allocate(1);
  	glGenTextures(1, textures);
  	int texture = textures.get(0);
  	
  	glBindTexture(GL_TEXTURE_2D, texture);
  	
    int err;
    err=glGetError();
    
    if(err!=GL_NO_ERROR){
    	RemoteUtils.log("GLError");
    }
    
  	glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_LINEAR);
  	glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_LINEAR);
  	glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_S,GL_CLAMP_TO_EDGE);
  	glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_T,GL_CLAMP_TO_EDGE);

  	// GL_ALPHA keeps one byte per texel, so pixels must hold w times h bytes.
  	glTexImage2D(GL_TEXTURE_2D, 0, GL_ALPHA, w, h, 0, GL_ALPHA, GL_UNSIGNED_BYTE, pixels);
  	
    err=glGetError();
    
    if(err!=GL_NO_ERROR){
    	glError=true;
    	RemoteUtils.log("GLError");
    }
    
    return texture;
  }
  
  void setupVertices(){
	    // A direct buffer in native byte order is used because GL reads the vertex data outside
	    // the Java heap.
	    vertexBuffer = ByteBuffer.allocateDirect(vertices.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
	    vertexBuffer.position(0);
	    vertexBuffer.put(vertices);
	    vertexBuffer.position(0);

	    // GL reads this client-side buffer at each draw call, so it is kept in a field instead of
	    // a local.
	    glVertexAttribPointer(positionAttrib, coordsPerVertex, GL_FLOAT, false, stride, vertexBuffer);
  }
  
  public void release(){
	  RemoteUtils.log("glsurface dealloc");
	  
	  // Only detaches the view from its parent if it has one; no GL objects are deleted here.
	  ViewGroup parent = (ViewGroup)this.getParent();
	  if(parent != null){
	      parent.removeView(this);
		  	  
	  }
  }
  
  public void resume(){
	  paused=false;
  }
  
  public void pause(){
	  paused=true;
  }
  
  /**
   * Hands over the stored frame and clears it, so a frame is taken at most once; returns null if
   * none is stored.
   */
  public Frame takeFrame(){
	  synchronized (this) {
		  Frame f=frame;
		  frame=null;
		  return f;
	  }
  }
  
  /**
   * Replaces the frame to draw, requests a render, and returns the frame it replaced, or null if
   * there was none.
   */
  public Frame setFrame(Frame frame){
	  synchronized (this) {
		  Frame oldFrame=null;
		  if(this.frame!=null){
			  oldFrame=this.frame;
		  }
		  
		this.frame=frame;
		this.requestRender();
		return oldFrame;
	  }
  }

  	@Override
  	public synchronized void onDrawFrame(GL10 unused) {
  		// The frame is read but not cleared, so it is redrawn until replaced; nothing is drawn
  		// while paused or before the first frame.
  		Frame f=frame;
  		if(f==null)return;
  		if(paused)return;
  		
  		double translatedWidth=getWidth()*scaleX;
  		double translatedHeight=getHeight()*scaleY;

  		// Centres the scaled viewport and then shifts it: a 1000-pixel-wide view at scaleX 0.5
  		// gives width 500 starting at 250 plus offsetX.
  		glViewport((int)(offsetX+(getWidth()-translatedWidth)/2), (int)(offsetY+(getHeight()-translatedHeight)/2), (int)translatedWidth, (int)translatedHeight);
        glUseProgram(program);
        glClear(GL_COLOR_BUFFER_BIT);
        
        int err;
        
        glActiveTexture(GL_TEXTURE0);
        if(textures[0]==-1){
            RemoteUtils.log("glsurface ondrawframe width:"+translatedWidth+",height:"+translatedHeight);
            RemoteUtils.log("glsurface video widthxheight - %dx%d",f.width,f.height);
            // The size is fixed at 2048 by 2048 whatever the frame size, so the same textures
            // serve every later frame.
            texWidth=nextPowerOfTwo(2048);
            texHeight=nextPowerOfTwo(2048);
           ByteBuffer buf=ByteBuffer.allocate(texWidth*texHeight);
            textures[0] = createTexture(buf,texWidth,texHeight);
            glBindTexture(GL_TEXTURE_2D, textures[0]);
            // The texture is bound only here on creation; later frames rely on each unit keeping
            // its binding for glTexSubImage2D.
            glUniform1i(samplerUniforms[0], 0);
        }
        
        // Tells the shader what fraction of the texture holds the picture: a 1280 by 720 frame
        // gives 1279/2048 and 719/2048.
        glUniform2f(ratioUniform,(f.width-1.0f)/texWidth,(f.height-1.0f)/texHeight);
        // lineSizes[0] columns are uploaded, so any row padding past the width goes in too and is
        // cut off by the ratio.
        glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, f.lineSizes[0], f.height, GL_ALPHA, GL_UNSIGNED_BYTE, ByteBuffer.wrap(f.planes[0]));
        err=glGetError();
        
        if(err!=GL_NO_ERROR){
        	glError=true;
        	RemoteUtils.log("GLError");
        }
        
        glActiveTexture(GL_TEXTURE1);
        if(textures[1]==-1){
            ByteBuffer buf=ByteBuffer.allocate((texWidth*texHeight)/4);
            textures[1] = createTexture(buf,texWidth/2,texHeight/2);
     	    glBindTexture(GL_TEXTURE_2D, textures[1]);
            glUniform1i(samplerUniforms[1], 1);
        }
        // The other two planes have half the rows, rounded up, so a 719-row frame uploads 360.
        glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, f.lineSizes[1], (f.height+1)/2, GL_ALPHA, GL_UNSIGNED_BYTE, ByteBuffer.wrap(f.planes[1]));
        err=glGetError();
        
        if(err!=GL_NO_ERROR){
        	glError=true;
        	RemoteUtils.log("GLError");
        }
        
        glActiveTexture(GL_TEXTURE2);
        if(textures[2]==-1){
            ByteBuffer buf=ByteBuffer.allocate((texWidth*texHeight)/4);
            textures[2] = createTexture(buf,texWidth/2,texHeight/2);
     	    glBindTexture(GL_TEXTURE_2D, textures[2]);
            glUniform1i(samplerUniforms[2], 2);
        }
        glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, f.lineSizes[2], (f.height+1)/2, GL_ALPHA, GL_UNSIGNED_BYTE, ByteBuffer.wrap(f.planes[2]));
        err=glGetError();
        
        if(err!=GL_NO_ERROR){
        	glError=true;
        	RemoteUtils.log("GLError");
        }
        
        // Checks whichever framebuffer is bound, which is the view's own surface unless another
        // one has been bound.
        int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        if(status != GL_FRAMEBUFFER_COMPLETE) {
        	glError=true;
        	RemoteUtils.log("GLError");
        }

        glDrawArrays(GL_TRIANGLES, 0, vertexCount);
        err=glGetError();
        
        if(err!=GL_NO_ERROR){
        	glError=true;
        	RemoteUtils.log("GLError");
        }
    }

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		RemoteUtils.log("Surface changed");
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		RemoteUtils.log("Surface created");
		textures[0]=-1;
		textures[1]=-1;
		textures[2]=-1;
		
		createRenderbuffer();
		createFramebuffer();
		createProgram();
		setupVertices();
		
	    glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Rows are read with no padding, since line sizes need not be multiples of 4.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
	}
}
