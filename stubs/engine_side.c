/*
 * Stand-in for the native media engine (see README.md): the natives of the engine side
 * (com.daltadex.wseclient) that the built jobs call. LeJNI's decode, time, render-window and
 * render-entity natives, RenderKernel's encoded-frame, size and error natives, and the capture
 * natives of WseCameraCapture and WseCamera2Capture. Each records what it receives, per handle
 * (per layer for an encoded-frame sink), and prints a line for the first frame, for changes and
 * events, and every 100th frame.
 */
#include "standin.h"

#include <pthread.h>
#include <time.h>

#define SI_SLOTS 16

/* What the stand-in keeps for one handle (a decoder, sink, window, render entity or camera). */
typedef struct {
    int used;
    jlong key;
    long long count;
    long long bytes;
    long long events;
    int width, height, format, rotation;
    jobject ref;
} si_rec;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static si_rec g_decoders[SI_SLOTS], g_sinks[SI_SLOTS], g_windows[SI_SLOTS], g_entities[SI_SLOTS],
        g_cameras[SI_SLOTS], g_textures[SI_SLOTS];

/* The record for key, made on first use; the last slot is reused when the table is full. */
static si_rec *si_rec_for(si_rec *table, jlong key)
{
    int i;
    for (i = 0; i < SI_SLOTS - 1 && table[i].used; i++) {
        if (table[i].key == key)
            return &table[i];
    }
    if (!table[i].used || table[i].key != key) {
        memset(&table[i], 0, sizeof table[i]);
        table[i].used = 1;
        table[i].key = key;
    }
    return &table[i];
}

/* Counts a frame of the given size and format; returns 1 when it is worth a line. */
static int si_count_frame(si_rec *r, long long bytes, int width, int height, int format, int rotation)
{
    int changed = r->count > 0 && (r->width != width || r->height != height || r->format != format
            || r->rotation != rotation);
    r->count++;
    r->bytes += bytes;
    r->width = width;
    r->height = height;
    r->format = format;
    r->rotation = rotation;
    return r->count == 1 || changed || r->count % 100 == 0;
}

static long long si_byte_sum(const jbyte *data, long long n)
{
    long long sum = 0;
    for (long long i = 0; i < n; i++)
        sum += (unsigned char)data[i];
    return sum;
}

/* The bytes remaining in a ByteBuffer (direct or not), and with sum given, their sum. */
static long long si_buffer(JNIEnv *env, jobject buf, long long *sum)
{
    if (!buf)
        return 0;
    jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jint pos = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bc, "position", "()I"));
    jint n = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bc, "remaining", "()I"));
    if (sum) {
        jbyte *p = (*env)->GetDirectBufferAddress(env, buf);
        if (p) {
            *sum = si_byte_sum(p + pos, n);
        } else {
            jbyteArray a = (jbyteArray)(*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, bc, "array", "()[B"));
            jint off = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bc, "arrayOffset", "()I"));
            jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
            *sum = si_byte_sum(bytes + off + pos, n);
            (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
            (*env)->DeleteLocalRef(env, a);
        }
    }
    (*env)->DeleteLocalRef(env, bc);
    return n;
}

/* ---- LeJNI: decode and time ---- */

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_LeJNI_onHWDecoded(JNIEnv *env, jclass cls,
        jlong vp, jint width, jint height, jlong frame)
{
    pthread_mutex_lock(&g_lock);
    si_rec *r = si_rec_for(g_decoders, vp);
    int show = si_count_frame(r, 0, width, height, 0, 0);
    long long count = r->count;
    pthread_mutex_unlock(&g_lock);
    if (show)
        si_print(env, "decoder %lld: decoded frame %lld, %dx%d at %lld ms", (long long)vp, count, width,
                height, (long long)frame);
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_LeJNI_requestIDR(JNIEnv *env, jclass cls, jlong vp)
{
    pthread_mutex_lock(&g_lock);
    si_rec *r = si_rec_for(g_decoders, vp);
    long long requests = ++r->events;
    pthread_mutex_unlock(&g_lock);
    si_print(env, "decoder %lld asks for a key frame (request %lld)", (long long)vp, requests);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wseclient_LeJNI_nativeTime(JNIEnv *env, jclass cls)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ---- LeJNI: render windows (GLWindowsServer clients) and textures ---- */

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_LeJNI_RenderWindowCreate(JNIEnv *env, jclass cls, jlong client)
{
    pthread_mutex_lock(&g_lock);
    si_rec *r = si_rec_for(g_windows, client);
    r->count = 0;
    pthread_mutex_unlock(&g_lock);
    si_print(env, "render window %lld created", (long long)client);
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_LeJNI_RenderWindowSizeUpdate(JNIEnv *env, jclass cls,
        jlong client, jint width, jint height)
{
    pthread_mutex_lock(&g_lock);
    si_rec *r = si_rec_for(g_windows, client);
    r->width = width;
    r->height = height;
    pthread_mutex_unlock(&g_lock);
    si_print(env, "render window %lld is %dx%d", (long long)client, width, height);
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_LeJNI_RenderDraw(JNIEnv *env, jclass cls, jlong client)
{
    pthread_mutex_lock(&g_lock);
    si_rec *r = si_rec_for(g_windows, client);
    int show = si_count_frame(r, 0, r->width, r->height, 0, 0);
    long long count = r->count;
    pthread_mutex_unlock(&g_lock);
    if (show)
        si_print(env, "render window %lld: draw %lld", (long long)client, count);
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_LeJNI_RenderWindowDestroy(JNIEnv *env, jclass cls, jlong client)
{
    pthread_mutex_lock(&g_lock);
    long long draws = si_rec_for(g_windows, client)->count;
    pthread_mutex_unlock(&g_lock);
    si_print(env, "render window %lld destroyed after %lld draws", (long long)client, draws);
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_LeJNI_DetachedFromWindow(JNIEnv *env, jclass cls, jlong client)
{
    pthread_mutex_lock(&g_lock);
    si_rec_for(g_windows, client)->used = 0;
    pthread_mutex_unlock(&g_lock);
    si_print(env, "render window %lld detached", (long long)client);
}

/*
 * The engine would upload its frame for this render into textures and return the frame's format.
 * The stand-in holds no pixels of its own, so it counts the request and answers format 0 (no
 * frame), leaving the texture ids as they are.
 */
JNIEXPORT jint JNICALL Java_com_daltadex_wseclient_LeJNI_UpdateTexture(JNIEnv *env, jclass cls,
        jlong render, jintArray textures)
{
    pthread_mutex_lock(&g_lock);
    si_rec *r = si_rec_for(g_textures, render);
    int show = si_count_frame(r, 0, 0, 0, 0, 0);
    long long count = r->count;
    pthread_mutex_unlock(&g_lock);
    if (show)
        si_print(env, "render %lld: texture update %lld, no frame held", (long long)render, count);
    return 0;
}

/* ---- LeJNI: the Java render entity of a native render ---- */

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_LeJNI_setJavaRenderEntity(JNIEnv *env, jclass cls,
        jlong render, jobject entity)
{
    pthread_mutex_lock(&g_lock);
    si_rec *r = si_rec_for(g_entities, render);
    if (r->ref)
        (*env)->DeleteGlobalRef(env, r->ref);
    r->ref = entity ? (*env)->NewGlobalRef(env, entity) : NULL;
    pthread_mutex_unlock(&g_lock);
    si_print(env, "native render %lld: Java render entity %s", (long long)render, entity ? "set" : "cleared");
}

/* ---- RenderKernel: encoded frames, render size, errors ---- */

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_grafika_RenderKernel_onVideoEncoded(JNIEnv *env, jclass cls,
        jlong sink, jobject out)
{
    jclass pc = (*env)->GetObjectClass(env, out);
    jbyteArray data = (jbyteArray)(*env)->GetObjectField(env, out, (*env)->GetFieldID(env, pc, "data", "[B"));
    jint length = (*env)->GetIntField(env, out, (*env)->GetFieldID(env, pc, "length", "I"));
    jint start = (*env)->GetIntField(env, out, (*env)->GetFieldID(env, pc, "startbytecount", "I"));
    jint width = (*env)->GetIntField(env, out, (*env)->GetFieldID(env, pc, "layerwidth", "I"));
    jint height = (*env)->GetIntField(env, out, (*env)->GetFieldID(env, pc, "layerheight", "I"));
    jint frametype = (*env)->GetIntField(env, out, (*env)->GetFieldID(env, pc, "frametype", "I"));
    jint captured = (*env)->GetIntField(env, out, (*env)->GetFieldID(env, pc, "capturedFrames", "I"));
    jboolean lastnal = (*env)->GetBooleanField(env, out, (*env)->GetFieldID(env, pc, "lastnal", "Z"));
    jlong ts = (*env)->GetLongField(env, out, (*env)->GetFieldID(env, pc, "timestamp", "J"));
    int naltype = -1;
    if (data && length > start) {
        jbyte header;
        (*env)->GetByteArrayRegion(env, data, start, 1, &header);
        naltype = header & 0x1F;
    }
    pthread_mutex_lock(&g_lock);
    /* One record per layer (size) of the sink, so that layers taking turns are not size changes. */
    si_rec *r = si_rec_for(g_sinks, sink ^ ((jlong)width << 48 | (jlong)height << 32));
    int show = si_count_frame(r, length, width, height, 0, 0) || (lastnal && frametype == 1);
    long long count = r->count, bytes = r->bytes;
    pthread_mutex_unlock(&g_lock);
    if (show)
        si_print(env, "sink %lld: encoded NAL %lld (type %d, frame type %d%s), %d bytes of %dx%d at %lld, "
                "%lld bytes so far, %d frames captured", (long long)sink, count, naltype, frametype,
                lastnal ? ", last" : "", length, width, height, (long long)ts, bytes, captured);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, pc);
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_grafika_RenderKernel_onRenderSizeChanged(JNIEnv *env, jclass cls,
        jlong process, jint width, jint height)
{
    si_print(env, "video process %lld: render size now %dx%d", (long long)process, width, height);
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_grafika_RenderKernel_notifyGLRenderError(JNIEnv *env, jclass cls,
        jlong capture, jstring what)
{
    const char *w = (*env)->GetStringUTFChars(env, what, NULL);
    si_print(env, "capture %lld: GL render error \"%s\"", (long long)capture, w);
    (*env)->ReleaseStringUTFChars(env, what, w);
}

/* ---- WseCameraCapture and WseCamera2Capture: captured frames and camera errors ---- */

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_WseCameraCapture_updateCaptureData(JNIEnv *env, jclass cls,
        jlong camera, jbyteArray data, jint width, jint height, jint videoType, jint rotation)
{
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    pthread_mutex_lock(&g_lock);
    si_rec *r = si_rec_for(g_cameras, camera);
    int show = si_count_frame(r, n, width, height, videoType, rotation);
    long long count = r->count;
    pthread_mutex_unlock(&g_lock);
    if (show) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        si_print(env, "camera %lld: frame %lld, %dx%d type %d rotation %d, %d bytes, byte sum %lld",
                (long long)camera, count, width, height, videoType, rotation, n, si_byte_sum(bytes, n));
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
}

static void camera_error(JNIEnv *env, jlong camera, const char *what)
{
    si_print(env, "camera %lld: %s", (long long)camera, what);
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_WseCameraCapture_notifyCameraDie(JNIEnv *env, jclass cls, jlong camera)
{
    camera_error(env, camera, "camera died");
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_WseCameraCapture_notifyCameraErrorEvicted(JNIEnv *env, jclass cls,
        jlong camera)
{
    camera_error(env, camera, "camera taken by another client");
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_WseCamera2Capture_notifyCameraDie(JNIEnv *env, jclass cls, jlong camera)
{
    camera_error(env, camera, "camera2 device error");
}

JNIEXPORT void JNICALL Java_com_daltadex_wseclient_WseCamera2Capture_updateCaptureDataByteArray(JNIEnv *env,
        jclass cls, jlong camera, jobject y, jobject u, jobject v, jint width, jint height, jint format,
        jint rotation, jint yPixelStride, jint yRowStride, jint uPixelStride, jint uRowStride,
        jint vPixelStride, jint vRowStride)
{
    long long ny = si_buffer(env, y, NULL), nu = si_buffer(env, u, NULL), nv = si_buffer(env, v, NULL);
    pthread_mutex_lock(&g_lock);
    si_rec *r = si_rec_for(g_cameras, camera);
    int show = si_count_frame(r, ny + nu + nv, width, height, format, rotation);
    long long count = r->count;
    pthread_mutex_unlock(&g_lock);
    if (show) {
        long long ysum = 0;
        si_buffer(env, y, &ysum);
        si_print(env, "camera %lld: frame %lld, %dx%d format %d rotation %d, planes %lld/%lld/%lld bytes "
                "(strides %d,%d %d,%d %d,%d), Y byte sum %lld", (long long)camera, count, width, height, format,
                rotation, ny, nu, nv, yPixelStride, yRowStride, uPixelStride, uRowStride, vPixelStride,
                vRowStride, ysum);
    }
}
