/*
 * Stand-in for the native media engine (see README.md): the natives of the engine side
 * (com.daltadex.wseclient) that the built jobs call. LeJNI's decode, time, render-window and
 * render-entity natives, RenderKernel's encoded-frame, size and error natives, and the capture
 * natives of WseCameraCapture and WseCamera2Capture. Each records what it receives, per handle
 * (per layer for an encoded-frame sink), and prints a line for the first frame, for changes and
 * events, and every 100th frame. The last captured frame is held, as Y, U and V planes, for
 * LeJNI.UpdateTexture to upload through GLES20.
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

/* ---- The engine's frame for a render: the last captured frame, copied as Y, U and V planes ---- */

/* A plane of a captured frame as it arrives: n bytes from p, read with its pixel and row strides. */
typedef struct {
    const unsigned char *p;
    long long n;
    int ps, rs;
} si_plane;

/* The held frame: Y (width x height), then U and V ((width+1)/2 x (height+1)/2 each); width 0 when none. */
static struct {
    int width, height;
    unsigned char *planes;
} g_held;

/* Copies a w x h plane into dst, packed; 0 when its bytes fall short of what the strides reach. */
static int si_copy_plane(unsigned char *dst, si_plane src, int w, int h)
{
    if (src.ps < 1 || src.rs < 0 || (long long)(h - 1) * src.rs + (long long)(w - 1) * src.ps >= src.n)
        return 0;
    for (int row = 0; row < h; row++)
        for (int col = 0; col < w; col++)
            *dst++ = src.p[(long long)row * src.rs + (long long)col * src.ps];
    return 1;
}

/* Holds a captured frame (called with g_lock held); a frame whose planes cannot be read is not held. */
static void si_hold_frame(int width, int height, si_plane y, si_plane u, si_plane v)
{
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    unsigned char *planes = width > 0 && height > 0 ? realloc(g_held.planes, (size_t)width * height + 2 * cw * ch) : NULL;
    if (planes)
        g_held.planes = planes;
    g_held.width = planes && si_copy_plane(planes, y, width, height) && si_copy_plane(planes + width * height, u, cw, ch)
            && si_copy_plane(planes + width * height + cw * ch, v, cw, ch) ? width : 0;
    g_held.height = height;
}

/* A plane from a Camera2 image: its direct ByteBuffer, from its position on (n bytes remaining). */
static si_plane si_direct_plane(JNIEnv *env, jobject buf, long long n, int ps, int rs)
{
    si_plane plane = {buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL, n, ps, rs};
    if (plane.p) {
        jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
        plane.p += (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bc, "position", "()I"));
        (*env)->DeleteLocalRef(env, bc);
    }
    return plane;
}

#define GL_TEXTURE_2D 0x0DE1
#define GL_UNPACK_ALIGNMENT 0x0CF5
#define GL_TEXTURE_MAG_FILTER 0x2800
#define GL_TEXTURE_MIN_FILTER 0x2801
#define GL_TEXTURE_WRAP_S 0x2802
#define GL_TEXTURE_WRAP_T 0x2803
#define GL_LINEAR 0x2601
#define GL_CLAMP_TO_EDGE 0x812F
#define GL_LUMINANCE 0x1909
#define GL_UNSIGNED_BYTE 0x1401

/* Uploads the held frame's planes into textures ids[0..2] through android.opengl.GLES20, first
 * generating the three textures when ids[0] is 0 (called with g_lock held). */
static void si_upload_held(JNIEnv *env, jint *ids)
{
    jclass gl = (*env)->FindClass(env, "android/opengl/GLES20");
    jmethodID bind = (*env)->GetStaticMethodID(env, gl, "glBindTexture", "(II)V");
    jmethodID param = (*env)->GetStaticMethodID(env, gl, "glTexParameteri", "(III)V");
    jmethodID image = (*env)->GetStaticMethodID(env, gl, "glTexImage2D", "(IIIIIIIILjava/nio/Buffer;)V");
    if (!ids[0]) {
        jintArray made = (*env)->NewIntArray(env, 3);
        (*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glGenTextures", "(I[II)V"), 3, made, 0);
        (*env)->GetIntArrayRegion(env, made, 0, 3, ids);
        (*env)->DeleteLocalRef(env, made);
    }
    (*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glPixelStorei", "(II)V"),
            GL_UNPACK_ALIGNMENT, 1);
    int cw = (g_held.width + 1) / 2, ch = (g_held.height + 1) / 2;
    int w[3] = {g_held.width, cw, cw}, h[3] = {g_held.height, ch, ch};
    unsigned char *plane = g_held.planes;
    for (int i = 0; i < 3; plane += (size_t)w[i] * h[i], i++) {
        (*env)->CallStaticVoidMethod(env, gl, bind, GL_TEXTURE_2D, ids[i]);
        (*env)->CallStaticVoidMethod(env, gl, param, GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        (*env)->CallStaticVoidMethod(env, gl, param, GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        (*env)->CallStaticVoidMethod(env, gl, param, GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        (*env)->CallStaticVoidMethod(env, gl, param, GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        jobject pixels = (*env)->NewDirectByteBuffer(env, plane, (jlong)w[i] * h[i]);
        (*env)->CallStaticVoidMethod(env, gl, image, GL_TEXTURE_2D, 0, GL_LUMINANCE, w[i], h[i], 0, GL_LUMINANCE,
                GL_UNSIGNED_BYTE, pixels);
        (*env)->DeleteLocalRef(env, pixels);
    }
    (*env)->CallStaticVoidMethod(env, gl, bind, GL_TEXTURE_2D, 0);
    (*env)->DeleteLocalRef(env, gl);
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
 * The engine's frame for this render is the last captured frame the stand-in holds. Its Y, U and V
 * planes go into three textures through GLES20 (made on first use, their ids written into the
 * array), and the answer is format 1, the YUV planes GLRenderEntity.drawTexture draws with its YUV
 * shader. With no frame held the answer is format 0 and the ids stay as they are.
 */
JNIEXPORT jint JNICALL Java_com_daltadex_wseclient_LeJNI_UpdateTexture(JNIEnv *env, jclass cls,
        jlong render, jintArray textures)
{
    jint ids[3] = {0, 0, 0};
    pthread_mutex_lock(&g_lock);
    int format = g_held.width > 0 && textures && (*env)->GetArrayLength(env, textures) >= 3;
    if (format) {
        (*env)->GetIntArrayRegion(env, textures, 0, 3, ids);
        si_upload_held(env, ids);
        (*env)->SetIntArrayRegion(env, textures, 0, 3, ids);
    }
    int width = format ? g_held.width : 0, height = format ? g_held.height : 0;
    si_rec *r = si_rec_for(g_textures, render);
    int show = si_count_frame(r, 0, width, height, format, 0);
    long long count = r->count;
    pthread_mutex_unlock(&g_lock);
    if (show && format)
        si_print(env, "render %lld: texture update %lld, the held %dx%d frame as Y/U/V textures %d, %d, %d: "
                "format 1", (long long)render, count, width, height, ids[0], ids[1], ids[2]);
    else if (show)
        si_print(env, "render %lld: texture update %lld, no frame held: format 0", (long long)render, count);
    return format;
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
    jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    const unsigned char *p = (const unsigned char *)bytes;
    long long ysize = (long long)width * height;
    int cw = (width + 1) / 2, ch = (height + 1) / 2;
    pthread_mutex_lock(&g_lock);
    if (videoType == 17) {
        /* NV21: Y rows, then rows of V and U interleaved. */
        si_hold_frame(width, height, (si_plane){p, n, 1, width}, (si_plane){p + ysize + 1, n - ysize - 1, 2, 2 * cw},
                (si_plane){p + ysize, n - ysize, 2, 2 * cw});
    } else if (videoType == 0x32315659) {
        /* YV12: Y, then V and U, each with rows 16-byte aligned. */
        int ys = (width + 15) & ~15, cs = (ys / 2 + 15) & ~15;
        long long vstart = (long long)ys * height, ustart = vstart + (long long)cs * ch;
        si_hold_frame(width, height, (si_plane){p, n, 1, ys}, (si_plane){p + ustart, n - ustart, 1, cs},
                (si_plane){p + vstart, n - vstart, 1, cs});
    } else {
        g_held.width = 0;
    }
    int held = g_held.width > 0;
    si_rec *r = si_rec_for(g_cameras, camera);
    int show = si_count_frame(r, n, width, height, videoType, rotation);
    long long count = r->count;
    pthread_mutex_unlock(&g_lock);
    if (show)
        si_print(env, "camera %lld: frame %lld, %dx%d type %d rotation %d, %d bytes, byte sum %lld, %s",
                (long long)camera, count, width, height, videoType, rotation, n, si_byte_sum(bytes, n),
                held ? "held for the renders" : "not held");
    if (bytes)
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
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
    si_plane yp = si_direct_plane(env, y, ny, yPixelStride, yRowStride), up = si_direct_plane(env, u, nu,
            uPixelStride, uRowStride), vp = si_direct_plane(env, v, nv, vPixelStride, vRowStride);
    pthread_mutex_lock(&g_lock);
    si_hold_frame(width, height, yp, up, vp);
    int held = g_held.width > 0;
    si_rec *r = si_rec_for(g_cameras, camera);
    int show = si_count_frame(r, ny + nu + nv, width, height, format, rotation);
    long long count = r->count;
    pthread_mutex_unlock(&g_lock);
    if (show) {
        long long ysum = 0;
        si_buffer(env, y, &ysum);
        si_print(env, "camera %lld: frame %lld, %dx%d format %d rotation %d, planes %lld/%lld/%lld bytes "
                "(strides %d,%d %d,%d %d,%d), Y byte sum %lld, %s", (long long)camera, count, width, height, format,
                rotation, ny, nu, nv, yPixelStride, yRowStride, uPixelStride, uRowStride, vPixelStride,
                vRowStride, ysum, held ? "held for the renders" : "not held");
    }
}
