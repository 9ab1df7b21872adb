/*
 * Holds JNI bindings to an FFmpeg-style native media library, plus a setup routine that loads it.
 * Native objects such as format contexts, codec contexts, frames and packets cross the boundary as
 * int handles. Callers own these handles and must free them with the matching native call. `setup`
 * must run before any other method, because the natives only exist once `NativeLibLoader` has
 * loaded the libraries.
 */
package com.renrino.remote;

import android.content.Context;

import com.renrino.appviewer.utils.NativeLibLoader;

public class AVInterop {

	public static native void  init();
	public native static int getCodecCtx(int formatctx,int stream);
	public native static int getFrameRate(int formatctx,int stream);
	public native static int getCodecType(int formatctx,int stream);
	public native static int get_nb_streams(int formatctx);
	public native static void setMaxAnalyzeDuration(int formatctx, int amount);
	public native static int avformat_find_stream_info(int formatctx);
	public native static void setThreadCount(int codectx, int threadcount);
	public native static int avcodec_open2(int codectx, int codec);
	public native static int getPixFormat(int codectx);
	public native static int getCodecCtxWidth(int codectx);
	public native static int getCodecCtxHeight(int codectx);
	public native static int avcodec_find_decoder(int codectx);
	public native static int avcodec_alloc_frame();
	/**
	 * Returns whether the packet completed a picture in the given frame; a false result means more
	 * packets are needed.
	 */
	public native static boolean avcodec_decode_video2(int codectx, int frame, int pkt);
	public native static int newPacket();
	public native static void av_dup_packet(int packet);
	public native static void deletePacket(int packet);
	public native static void av_free(int frame);
	public native static byte[] avcodec_decode_audio3(int codectx, int pkt);
	public native static int av_read_frame(int formatcontext, int packet);
	public native static boolean frameHasData (int frame);
	public native static void packetSetData(int packet, int arr);
	public native static void packetSetSize(int packet, int size);
	public native static int packetGetSize(int packet);
	public native static int packetGetData(int packet);
	/**
	 * Takes a Java object instead of a file path; `MovieDecoder` passes itself and treats a result
	 * of -1 as failure.
	 */
	public native static int avformat_open_input(Object callback);
	public native static void avcodec_close(int ctx);
	public native static void av_close_input_file(int formatctx);
	public native static void av_register_all();

	public native static void deletePicture(int picture);
	public native static int newPicture(int width, int height, int pixformat);

	/**
	 * Copies the three planes of the native picture into Java byte arrays using the given row
	 * strides. `Frame` supplies arrays and strides sized for this call.
	 */
	public native static void av_picture_copy(byte[] jdst0,byte[] jdst1,byte[] jdst2,int jdstStride0,int jdstStride1,int jdstStride2,
			int nativeObj,int pixFmt,int width,int height);

	/**
	 * Order matters here: libraries are loaded first, so that `init` resolves to native code.
	 */
	public static void setup(Context context)
    {
		 NativeLibLoader.loadNativeLibraries(context);
		 AVInterop.init();
    }

}
