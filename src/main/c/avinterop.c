/*
 * The avinterop JNI library behind com.renrino.remote.AVInterop: demuxing and decoding over
 * FFmpeg's send/receive API. Native objects reach Java as int handles, indexes into a table of
 * pointers (0 is no object).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/pixdesc.h>
#include <libswresample/swresample.h>

#define IO_BUFFER_SIZE 4096
#define OUT_RATE 22050

static JavaVM *jvm;
static void **handles;
static int handleCount;
static pthread_mutex_t handleLock = PTHREAD_MUTEX_INITIALIZER;

/* The stream source of one format context: the Java object whose readData supplies bytes. */
typedef struct {
	jobject callback;
	jmethodID readData;
} Source;

static int newHandle(void *ptr)
{
	int i;
	if (ptr == NULL)
		return 0;
	pthread_mutex_lock(&handleLock);
	for (i = 1; i < handleCount && handles[i] != NULL; i++)
		;
	if (i >= handleCount) {
		int count = handleCount ? handleCount * 2 : 64;
		handles = realloc(handles, count * sizeof(void *));
		memset(handles + handleCount, 0, (count - handleCount) * sizeof(void *));
		handleCount = count;
	}
	handles[i] = ptr;
	pthread_mutex_unlock(&handleLock);
	return i;
}

static void *get(jint handle)
{
	void *ptr = NULL;
	pthread_mutex_lock(&handleLock);
	if (handle > 0 && handle < handleCount)
		ptr = handles[handle];
	pthread_mutex_unlock(&handleLock);
	return ptr;
}

static void *takeHandle(jint handle)
{
	void *ptr = get(handle);
	pthread_mutex_lock(&handleLock);
	if (ptr != NULL)
		handles[handle] = NULL;
	pthread_mutex_unlock(&handleLock);
	return ptr;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return JNI_VERSION_1_6;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_renrino_remote_AVInterop_##name

JNI(void, init)(JNIEnv *env, jclass cls)
{
	av_log_set_level(AV_LOG_ERROR);
}

JNI(void, av_1register_1all)(JNIEnv *env, jclass cls)
{
	/* Formats and codecs are registered by FFmpeg itself. */
}

/* Reads from the Java callback on the thread that demuxes, which is a Java thread. */
static int readPacket(void *opaque, uint8_t *buf, int size)
{
	Source *source = opaque;
	JNIEnv *env;
	jbyteArray data;
	int length;
	if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return AVERROR_EXTERNAL;
	data = (*env)->CallObjectMethod(env, source->callback, source->readData, size);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return AVERROR_EXTERNAL;
	}
	if (data == NULL)
		return AVERROR_EOF;
	length = (*env)->GetArrayLength(env, data);
	if (length > size)
		length = size;
	(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)buf);
	(*env)->DeleteLocalRef(env, data);
	return length == 0 ? AVERROR_EOF : length;
}

static void freeSource(JNIEnv *env, AVIOContext *pb)
{
	Source *source = pb->opaque;
	(*env)->DeleteGlobalRef(env, source->callback);
	av_free(source);
	av_freep(&pb->buffer);
	avio_context_free(&pb);
}

JNI(jint, avformat_1open_1input)(JNIEnv *env, jclass cls, jobject callback)
{
	AVFormatContext *fmt = avformat_alloc_context();
	Source *source = av_mallocz(sizeof(Source));
	uint8_t *buffer = av_malloc(IO_BUFFER_SIZE);
	AVIOContext *pb;
	source->callback = (*env)->NewGlobalRef(env, callback);
	source->readData = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "readData", "(I)[B");
	pb = avio_alloc_context(buffer, IO_BUFFER_SIZE, 0, source, readPacket, NULL, NULL);
	/* A live stream, probed from its start without seeking. */
	pb->seekable = 0;
	fmt->pb = pb;
	if (avformat_open_input(&fmt, NULL, NULL, NULL) < 0) {
		/* A failed open frees the format context but leaves the custom IO to its owner. */
		freeSource(env, pb);
		return -1;
	}
	return newHandle(fmt);
}

JNI(void, av_1close_1input_1file)(JNIEnv *env, jclass cls, jint handle)
{
	AVFormatContext *fmt = takeHandle(handle);
	AVIOContext *pb;
	if (fmt == NULL)
		return;
	pb = fmt->pb;
	avformat_close_input(&fmt);
	freeSource(env, pb);
}

JNI(void, setMaxAnalyzeDuration)(JNIEnv *env, jclass cls, jint handle, jint amount)
{
	AVFormatContext *fmt = get(handle);
	/*
	 * 0 asks for the least analysis. FFmpeg reads a duration of 0 as its default of five seconds
	 * and probes a stream's codec over many packets, so the least is a microsecond and one read.
	 */
	fmt->max_analyze_duration = amount > 0 ? amount : 1;
	if (amount == 0)
		fmt->probesize = IO_BUFFER_SIZE;
}

JNI(jint, avformat_1find_1stream_1info)(JNIEnv *env, jclass cls, jint handle)
{
	return avformat_find_stream_info(get(handle), NULL);
}

JNI(jint, get_1nb_1streams)(JNIEnv *env, jclass cls, jint handle)
{
	AVFormatContext *fmt = get(handle);
	return fmt->nb_streams;
}

JNI(jint, getCodecType)(JNIEnv *env, jclass cls, jint handle, jint stream)
{
	AVFormatContext *fmt = get(handle);
	return fmt->streams[stream]->codecpar->codec_type;
}

JNI(jint, getFrameRate)(JNIEnv *env, jclass cls, jint handle, jint stream)
{
	AVStream *st = ((AVFormatContext *)get(handle))->streams[stream];
	AVRational rate = st->avg_frame_rate.num ? st->avg_frame_rate : st->r_frame_rate;
	return rate.den ? (jint)(av_q2d(rate) + 0.5) : 0;
}

JNI(jint, getCodecCtx)(JNIEnv *env, jclass cls, jint handle, jint stream)
{
	AVStream *st = ((AVFormatContext *)get(handle))->streams[stream];
	AVCodecContext *ctx = avcodec_alloc_context3(NULL);
	avcodec_parameters_to_context(ctx, st->codecpar);
	ctx->pkt_timebase = st->time_base;
	return newHandle(ctx);
}

JNI(jint, avcodec_1find_1decoder)(JNIEnv *env, jclass cls, jint handle)
{
	AVCodecContext *ctx = get(handle);
	return newHandle((void *)avcodec_find_decoder(ctx->codec_id));
}

JNI(void, setThreadCount)(JNIEnv *env, jclass cls, jint handle, jint count)
{
	AVCodecContext *ctx = get(handle);
	ctx->thread_count = count;
}

JNI(jint, avcodec_1open2)(JNIEnv *env, jclass cls, jint handle, jint codec)
{
	return avcodec_open2(get(handle), get(codec), NULL);
}

JNI(void, avcodec_1close)(JNIEnv *env, jclass cls, jint handle)
{
	AVCodecContext *ctx = takeHandle(handle);
	SwrContext *swr;
	if (ctx == NULL)
		return;
	swr = ctx->opaque;
	swr_free(&swr);
	avcodec_free_context(&ctx);
}

JNI(jint, getPixFormat)(JNIEnv *env, jclass cls, jint handle)
{
	return ((AVCodecContext *)get(handle))->pix_fmt;
}

JNI(jint, getCodecCtxWidth)(JNIEnv *env, jclass cls, jint handle)
{
	return ((AVCodecContext *)get(handle))->width;
}

JNI(jint, getCodecCtxHeight)(JNIEnv *env, jclass cls, jint handle)
{
	return ((AVCodecContext *)get(handle))->height;
}

JNI(jint, avcodec_1alloc_1frame)(JNIEnv *env, jclass cls)
{
	return newHandle(av_frame_alloc());
}

JNI(void, av_1free)(JNIEnv *env, jclass cls, jint handle)
{
	AVFrame *frame = takeHandle(handle);
	av_frame_free(&frame);
}

JNI(jboolean, frameHasData)(JNIEnv *env, jclass cls, jint handle)
{
	return ((AVFrame *)get(handle))->data[0] != NULL;
}

JNI(jint, newPicture)(JNIEnv *env, jclass cls, jint width, jint height, jint pixFormat)
{
	AVFrame *frame = av_frame_alloc();
	frame->width = width;
	frame->height = height;
	frame->format = pixFormat;
	if (av_frame_get_buffer(frame, 0) < 0)
		av_frame_free(&frame);
	return newHandle(frame);
}

JNI(void, deletePicture)(JNIEnv *env, jclass cls, jint handle)
{
	AVFrame *frame = takeHandle(handle);
	av_frame_free(&frame);
}

JNI(jint, newPacket)(JNIEnv *env, jclass cls)
{
	return newHandle(av_packet_alloc());
}

JNI(void, deletePacket)(JNIEnv *env, jclass cls, jint handle)
{
	AVPacket *pkt = takeHandle(handle);
	av_packet_free(&pkt);
}

JNI(void, av_1dup_1packet)(JNIEnv *env, jclass cls, jint handle)
{
	av_packet_make_refcounted(get(handle));
}

JNI(jint, av_1read_1frame)(JNIEnv *env, jclass cls, jint handle, jint packet)
{
	return av_read_frame(get(handle), get(packet));
}

JNI(jint, packetGetSize)(JNIEnv *env, jclass cls, jint handle)
{
	return ((AVPacket *)get(handle))->size;
}

JNI(void, packetSetSize)(JNIEnv *env, jclass cls, jint handle, jint size)
{
	((AVPacket *)get(handle))->size = size;
}

/* Packet data positions reach Java as offsets into the packet's buffer, so Java can add to them. */
JNI(jint, packetGetData)(JNIEnv *env, jclass cls, jint handle)
{
	AVPacket *pkt = get(handle);
	return pkt->buf ? pkt->data - pkt->buf->data : 0;
}

JNI(void, packetSetData)(JNIEnv *env, jclass cls, jint handle, jint offset)
{
	AVPacket *pkt = get(handle);
	if (pkt->buf)
		pkt->data = pkt->buf->data + offset;
}

/* Sends the packet, making room first when the decoder holds a frame; true when a frame came out. */
JNI(jboolean, avcodec_1decode_1video2)(JNIEnv *env, jclass cls, jint codec, jint frame, jint packet)
{
	AVCodecContext *ctx = get(codec);
	AVFrame *out = get(frame);
	AVPacket *pkt = get(packet);
	if (avcodec_send_packet(ctx, pkt) == AVERROR(EAGAIN)) {
		int got = avcodec_receive_frame(ctx, out) == 0;
		avcodec_send_packet(ctx, pkt);
		return got;
	}
	return avcodec_receive_frame(ctx, out) == 0;
}

/*
 * Decodes the packet's audio to 22050 Hz stereo 16-bit PCM. The result starts with the number of
 * packet bytes used, big-endian (negative on error), followed by the samples.
 */
JNI(jbyteArray, avcodec_1decode_1audio3)(JNIEnv *env, jclass cls, jint codec, jint packet)
{
	AVCodecContext *ctx = get(codec);
	AVPacket *pkt = get(packet);
	AVFrame *frame = av_frame_alloc();
	uint8_t *pcm = av_malloc(4);
	int length = pkt->size, pcmSize = 4;
	jbyteArray result;
	if (avcodec_send_packet(ctx, pkt) < 0)
		length = -1;
	while (length >= 0 && avcodec_receive_frame(ctx, frame) == 0) {
		SwrContext *swr = ctx->opaque;
		AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
		int samples;
		uint8_t *dst;
		if (swr == NULL) {
			swr_alloc_set_opts2(&swr, &stereo, AV_SAMPLE_FMT_S16, OUT_RATE, &frame->ch_layout,
					frame->format, frame->sample_rate, 0, NULL);
			swr_init(swr);
			ctx->opaque = swr;
		}
		samples = swr_get_out_samples(swr, frame->nb_samples);
		pcm = av_realloc(pcm, pcmSize + samples * 4);
		dst = pcm + pcmSize;
		samples = swr_convert(swr, &dst, samples, (const uint8_t **)frame->extended_data, frame->nb_samples);
		if (samples > 0)
			pcmSize += samples * 4;
	}
	pcm[0] = length >> 24;
	pcm[1] = length >> 16;
	pcm[2] = length >> 8;
	pcm[3] = length;
	result = (*env)->NewByteArray(env, pcmSize);
	(*env)->SetByteArrayRegion(env, result, 0, pcmSize, (jbyte *)pcm);
	av_free(pcm);
	av_frame_free(&frame);
	return result;
}

/* Copies each plane row by row into the Java arrays, as many rows as both sides hold. */
JNI(void, av_1picture_1copy)(JNIEnv *env, jclass cls, jbyteArray dst0, jbyteArray dst1, jbyteArray dst2,
		jint stride0, jint stride1, jint stride2, jint handle, jint pixFmt, jint width, jint height)
{
	AVFrame *frame = get(handle);
	const AVPixFmtDescriptor *desc = av_pix_fmt_desc_get(pixFmt);
	jbyteArray dst[3] = { dst0, dst1, dst2 };
	jint strides[3] = { stride0, stride1, stride2 };
	int p, y;
	for (p = 0; p < 3 && frame->data[p] != NULL; p++) {
		int w = p ? AV_CEIL_RSHIFT(width, desc->log2_chroma_w) : width;
		int h = p ? AV_CEIL_RSHIFT(height, desc->log2_chroma_h) : height;
		int rows = strides[p] ? (*env)->GetArrayLength(env, dst[p]) / strides[p] : 0;
		if (w > strides[p])
			w = strides[p];
		if (h > rows)
			h = rows;
		for (y = 0; y < h; y++)
			(*env)->SetByteArrayRegion(env, dst[p], y * strides[p], w, (jbyte *)frame->data[p] + y * frame->linesize[p]);
	}
}
