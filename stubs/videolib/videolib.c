/*
 * Stand-in for the app's native encoder library "videolib", which can't be had. It does the work
 * that VideoLib.start asks for with Debian's FFmpeg libraries: frames that VideoLib hands over
 * (AcquireImage, imgByteBuffer, ReleaseImage) are scaled with libswscale, encoded to H.264 by
 * libavcodec and sent by libavformat's RTP output to the url given.
 */
#include <jni.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/opt.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>

static int intField(JNIEnv *env, jobject self, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    int value = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, name, "I"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

static float floatField(JNIEnv *env, jobject self, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    float value = (*env)->GetFloatField(env, self, (*env)->GetFieldID(env, cls, name, "F"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

/* Sends every packet the encoder has ready; a NULL frame flushes it. */
static void encode(AVCodecContext *enc, AVFormatContext *out, AVFrame *frame, AVPacket *pkt)
{
    if (avcodec_send_frame(enc, frame) < 0)
        return;
    while (avcodec_receive_packet(enc, pkt) == 0) {
        av_packet_rescale_ts(pkt, enc->time_base, out->streams[0]->time_base);
        pkt->stream_index = 0;
        av_interleaved_write_frame(out, pkt);
    }
}

/* Returns 1 when the loop ended normally, 0 when the output or the encoder could not be opened. */
JNIEXPORT jlong JNICALL Java_com_welvovik_android_screencapserviceimagegrabber_VideoLib_start(
        JNIEnv *env, jobject self, jstring jurl, jlong unused, jint frameRate)
{
    /* PixelFormat indexes VideoLib.PIXEL_FORMATS: RGBA, BGRA, ARGB, ABGR. */
    static const enum AVPixelFormat sources[] = { AV_PIX_FMT_RGBA, AV_PIX_FMT_BGRA, AV_PIX_FMT_ARGB, AV_PIX_FMT_ABGR };
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID acquire = (*env)->GetMethodID(env, cls, "AcquireImage", "()V");
    jmethodID release = (*env)->GetMethodID(env, cls, "ReleaseImage", "()V");
    jfieldID bufferField = (*env)->GetFieldID(env, cls, "imgByteBuffer", "Ljava/nio/ByteBuffer;");
    int format = intField(env, self, "PixelFormat");
    int swsAlgorithm = intField(env, self, "swsAlgorithm");
    int loopUsleep = intField(env, self, "loopUsleep");
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_H264);
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    AVFormatContext *out = NULL;
    AVCodecContext *enc = NULL;
    AVStream *stream;
    AVFrame *frame;
    AVPacket *pkt;
    struct SwsContext *sws = NULL;
    int64_t pts = 0;
    int64_t next = 0;
    jlong result = 0;

    avformat_network_init();
    if (codec == NULL || avformat_alloc_output_context2(&out, NULL, "rtp", url) < 0)
        goto done;
    enc = avcodec_alloc_context3(codec);
    enc->width = intField(env, self, "encWidth");
    enc->height = intField(env, self, "encHeight");
    enc->time_base = (AVRational){ 1, frameRate };
    enc->framerate = (AVRational){ frameRate, 1 };
    enc->pix_fmt = AV_PIX_FMT_YUV420P;
    enc->bit_rate = intField(env, self, "para_bit_rate");
    enc->me_cmp = intField(env, self, "para_me_cmp");
    enc->me_subpel_quality = intField(env, self, "para_me_subpel_quality");
    enc->me_range = intField(env, self, "para_me_range");
    enc->gop_size = intField(env, self, "para_gop_size");
    enc->keyint_min = intField(env, self, "para_keyint_min");
    enc->i_quant_factor = floatField(env, self, "para_i_quant_factor");
    enc->qcompress = floatField(env, self, "para_qcompress");
    enc->qmin = intField(env, self, "para_qmin");
    enc->qmax = intField(env, self, "para_qmax");
    enc->max_qdiff = intField(env, self, "para_max_qdiff");
    enc->max_b_frames = intField(env, self, "para_max_b_frames");
    enc->refs = intField(env, self, "para_refs");
    enc->trellis = intField(env, self, "para_trellis");
    av_opt_set_int(enc->priv_data, "sc_threshold", intField(env, self, "para_scenechange_threshold"), 0);
    av_opt_set_int(enc->priv_data, "b_strategy", intField(env, self, "para_b_frame_strategy"), 0);
    av_opt_set_int(enc->priv_data, "direct-pred", intField(env, self, "para_directpred"), 0);
    av_opt_set_int(enc->priv_data, "weightp", intField(env, self, "para_weighted_p_pred"), 0);
    /* A live screen: every frame goes out at once. */
    av_opt_set(enc->priv_data, "tune", "zerolatency", 0);
    if (avcodec_open2(enc, codec, NULL) < 0)
        goto done;
    stream = avformat_new_stream(out, NULL);
    avcodec_parameters_from_context(stream->codecpar, enc);
    stream->time_base = enc->time_base;
    if (avio_open(&out->pb, url, AVIO_FLAG_WRITE) < 0)
        goto done;
    if (avformat_write_header(out, NULL) < 0) {
        avio_closep(&out->pb);
        goto done;
    }
    frame = av_frame_alloc();
    frame->format = enc->pix_fmt;
    frame->width = enc->width;
    frame->height = enc->height;
    av_frame_get_buffer(frame, 0);
    pkt = av_packet_alloc();

    while (intField(env, self, "isContinue") == 1 && intField(env, self, "isOrientationChanged") == 0) {
        (*env)->CallVoidMethod(env, self, acquire);
        jobject buffer = (*env)->GetObjectField(env, self, bufferField);
        /* The frame kept from the last turn is sent again, at frameRate at most. */
        if (buffer != NULL && av_gettime_relative() >= next) {
            next = av_gettime_relative() + 1000000 / frameRate;
            int width = intField(env, self, "imgWidth");
            int height = intField(env, self, "imgHeight");
            const uint8_t *pixels = (*env)->GetDirectBufferAddress(env, buffer);
            const int stride = width * 4;
            if (pixels != NULL && (*env)->GetDirectBufferCapacity(env, buffer) >= (jlong)stride * height) {
                sws = sws_getCachedContext(sws, width, height, sources[format & 3], enc->width, enc->height,
                        AV_PIX_FMT_YUV420P, swsAlgorithm, NULL, NULL, NULL);
                av_frame_make_writable(frame);
                sws_scale(sws, &pixels, &stride, 0, height, frame->data, frame->linesize);
                frame->pts = pts++;
                encode(enc, out, frame, pkt);
            }
        }
        (*env)->DeleteLocalRef(env, buffer);
        (*env)->CallVoidMethod(env, self, release);
        usleep(loopUsleep);
    }
    encode(enc, out, NULL, pkt);
    av_write_trailer(out);
    avio_closep(&out->pb);
    sws_freeContext(sws);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    result = 1;
done:
    avcodec_free_context(&enc);
    avformat_free_context(out);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return result;
}
