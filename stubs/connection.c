/*
 * Stand-in for the native media engine (see README.md): the media connections, SDP and tracks of
 * NativeMediaSession, and the engine's main thread. Each connection keeps the MediaConnection
 * Java handed it under a non-zero handle; each added media gets a track record under its own
 * handle, which keeps the render windows, external renders and video effects attached to it. The
 * engine's MainThreadScheduler drives its ticks, which report negotiated media as
 * connected.
 */
#include "standin.h"
#include <stddef.h>

#define SI_MAX_CONNS 64
#define SI_MAX_TRACKS 256
#define SI_MAX_CSIS 8
#define SI_MAX_SUBS 32
#define WME_E_INVALIDSTATUS 0x46004102L
#define WME_E_NOTFOUND 0x46004103L
#define SI_MAX_ATTACHED 16

/* MediaConnection.SdpStatus codes. */
enum { SDP_DEFAULT = 0, SDP_OFFER_RECEIVED = 1, SDP_OFFER_CREATED = 2, SDP_NEGOTIATED = 3 };

typedef struct {
    int mid, vid, policy, quality, priority, grouping, duplicate, csi;
    int max_fs, max_fps, bitrate, max_dpb, max_mbps;
} si_sub;

typedef struct {
    jlong handle;
    jobject conn;       /* global ref to the MediaConnection */
    int stopped;
    int sdp_status, sdp_version;
    jlong call_id, logging_interval;
    int logging, next_vid;
    si_sub subs[SI_MAX_SUBS];
    int nsubs;
    jlong observed_csi;
    char observed_id[128];
} si_conn;

/* What an app attaches to a track: render windows, external renders and video effects. */
enum { AT_WINDOW = 1, AT_RENDER, AT_AUDIO_RENDER, AT_EFFECT };

typedef struct {
    jlong handle;
    jobject obj;        /* global ref */
    int kind, type;
} si_attached;

typedef struct {
    jlong handle, conn;
    int type, mid, direction, remote_direction;
    char resolution[32];
    int started, muted, volume, avatar_w, avatar_h, keyframes_lost;
    int pending_connected;
    jlong csis[SI_MAX_CSIS];
    int ncsis;
    jlong vid;
    char capture_device[128], audio_out[128], screen_id[128], render_mode[16];
    si_attached attached[SI_MAX_ATTACHED];
} si_track;

static si_conn g_conns[SI_MAX_CONNS];
static si_track g_tracks[SI_MAX_TRACKS];
static jlong g_next_handle = 1;
static jobject g_scheduler;     /* global ref to the engine's MainThreadScheduler */
static char g_ssid[256];
static const char *g_kinds[] = { "audio", "video", "application" };

static si_conn *find_conn(jlong handle)
{
    for (int i = 0; handle != 0 && i < SI_MAX_CONNS; i++)
        if (g_conns[i].handle == handle)
            return &g_conns[i];
    return NULL;
}

jobject si_find_connection(jlong handle)
{
    si_conn *c = find_conn(handle);
    return c ? c->conn : NULL;
}

static si_track *find_track(jlong handle)
{
    for (int i = 0; handle != 0 && i < SI_MAX_TRACKS; i++)
        if (g_tracks[i].handle == handle)
            return &g_tracks[i];
    return NULL;
}

static si_track *find_media(jlong conn, int mid)
{
    for (int i = 0; i < SI_MAX_TRACKS; i++)
        if (g_tracks[i].handle && g_tracks[i].conn == conn && g_tracks[i].mid == mid)
            return &g_tracks[i];
    return NULL;
}

/* Drops a track record with what was attached to it. */
static void release_track(JNIEnv *env, si_track *t)
{
    for (int i = 0; i < SI_MAX_ATTACHED; i++)
        if (t->attached[i].obj)
            (*env)->DeleteGlobalRef(env, t->attached[i].obj);
    memset(t, 0, sizeof *t);
}

/* Calls a method of a kept MediaConnection, such as its private callbacks. */
static void call_conn(JNIEnv *env, jobject conn, const char *name, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    jclass cls = (*env)->GetObjectClass(env, conn);
    (*env)->CallVoidMethodV(env, conn, (*env)->GetMethodID(env, cls, name, sig), ap);
    (*env)->DeleteLocalRef(env, cls);
    va_end(ap);
}

/* Asks the engine's MainThreadScheduler for a run of onNativeRun. */
static void schedule_run(JNIEnv *env)
{
    if (!g_scheduler)
        return;
    jclass cls = (*env)->GetObjectClass(env, g_scheduler);
    jmethodID schedule = (*env)->GetMethodID(env, cls, "schedule", "(J)V");
    (*env)->CallVoidMethod(env, g_scheduler, schedule, (jlong)0);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_startThreadManager(JNIEnv *env, jclass cls)
{
    if (g_scheduler)
        return;
    jclass sched = (*env)->FindClass(env, "com/daltadex/wme/MainThreadScheduler");
    jmethodID ctor = (*env)->GetMethodID(env, sched, "<init>", "()V");
    jobject obj = (*env)->NewObject(env, sched, ctor);
    g_scheduler = (*env)->NewGlobalRef(env, obj);
    (*env)->DeleteLocalRef(env, obj);
    (*env)->DeleteLocalRef(env, sched);
    si_print(env, "thread manager started: main-thread scheduler created");
    schedule_run(env);
}

/* The engine's tick, run on the scheduler's looper. */
JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_onNativeRun(JNIEnv *env, jclass cls)
{
    for (int i = 0; i < SI_MAX_TRACKS; i++) {
        si_track *t = &g_tracks[i];
        si_conn *c = find_conn(t->conn);
        if (!t->handle || !t->pending_connected || !c)
            continue;
        t->pending_connected = 0;
        call_conn(env, c->conn, "onSessionStatus", "(III)V", t->mid, t->type, 2 /* Connected */);
    }
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_createMediaConnection(JNIEnv *env, jclass cls,
        jobject mediaConn)
{
    for (int i = 0; i < SI_MAX_CONNS; i++) {
        if (g_conns[i].handle)
            continue;
        memset(&g_conns[i], 0, sizeof g_conns[i]);
        g_conns[i].handle = g_next_handle++;
        g_conns[i].conn = (*env)->NewGlobalRef(env, mediaConn);
        si_print(env, "media connection %lld created", (long long)g_conns[i].handle);
        return g_conns[i].handle;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_stopMediaConnection(JNIEnv *env, jclass cls, jlong ref)
{
    si_conn *c = find_conn(ref);
    if (!c)
        return;
    c->stopped = 1;
    si_print(env, "media connection %lld stopped", (long long)ref);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_destroyMediaConnection(JNIEnv *env, jclass cls,
        jlong ref)
{
    si_conn *c = find_conn(ref);
    if (!c)
        return WME_E_INVALIDARG;
    for (int i = 0; i < SI_MAX_TRACKS; i++)
        if (g_tracks[i].conn == ref)
            release_track(env, &g_tracks[i]);
    (*env)->DeleteGlobalRef(env, c->conn);
    memset(c, 0, sizeof *c);
    si_print(env, "media connection %lld destroyed", (long long)ref);
    return WME_S_OK;
}

/* Copies a Java string into a record's field. */
static void keep_string(JNIEnv *env, jstring from, char *to, size_t size)
{
    const char *s = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, from, s);
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_setCurrentSSID(JNIEnv *env, jclass cls, jstring ssid)
{
    char s[sizeof g_ssid];
    keep_string(env, ssid, s, sizeof s);
    if (strcmp(s, g_ssid) != 0) {
        memcpy(g_ssid, s, sizeof g_ssid);
        si_print(env, "current SSID: %s", g_ssid);
    }
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_addMedia(JNIEnv *env, jclass cls, jlong connRef,
        jint type, jint direction, jint mid, jstring name)
{
    si_conn *c = find_conn(connRef);
    if (!c)
        return WME_E_INVALIDARG;
    for (int i = 0; i < SI_MAX_TRACKS; i++) {
        si_track *t = &g_tracks[i];
        if (t->handle)
            continue;
        memset(t, 0, sizeof *t);
        t->handle = g_next_handle++;
        t->conn = connRef;
        t->type = type;
        t->direction = direction;
        t->mid = mid;
        t->volume = -1;
        t->vid = -1;
        if (name)
            keep_string(env, name, t->resolution, sizeof t->resolution);
        si_print(env, "connection %lld: media mid %d (type %d, direction %d, %s) is track %lld",
                 (long long)connRef, mid, type, direction, t->resolution, (long long)t->handle);
        jclass trackCls = (*env)->FindClass(env, "com/daltadex/wme/MediaTrack");
        jobject track = (*env)->NewObject(env, trackCls, (*env)->GetMethodID(env, trackCls, "<init>", "(JIIJ)V"),
                                          t->handle, type, direction, connRef);
        call_conn(env, c->conn, "onMediaReady", "(IIILcom/daltadex/wme/MediaTrack;)V", mid, direction, type, track);
        (*env)->DeleteLocalRef(env, track);
        (*env)->DeleteLocalRef(env, trackCls);
        return WME_S_OK;
    }
    return WME_E_FAIL;
}

/* Java passes (direction, mid) here. */
JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_updateMedia(JNIEnv *env, jclass cls, jlong ref,
        jint direction, jint mid)
{
    si_track *t = find_conn(ref) ? find_media(ref, mid) : NULL;
    if (!t)
        return find_conn(ref) ? WME_E_NOTFOUND : WME_E_INVALIDARG;
    t->direction = direction;
    si_print(env, "connection %lld: media mid %d now has direction %d", (long long)ref, mid, direction);
    return WME_S_OK;
}

/* SendOnly (1) and RecvOnly (2) seen from the other side. */
static int swap_direction(int d)
{
    return ((d & 1) << 1) | ((d & 2) >> 1);
}

/* Writes the SDP text of a connection, one m= line per added media, and hands it to onSDPReady. */
static void sdp_ready(JNIEnv *env, si_conn *c, int sdpType)
{
    char sdp[8192];
    size_t n = snprintf(sdp, sizeof sdp, "v=0\no=- %lld %d IN IP4 127.0.0.1\ns=-\nt=0 0\n",
                        (long long)c->handle, ++c->sdp_version);
    static const char *dirs[] = { "inactive", "sendonly", "recvonly", "sendrecv" };
    for (int i = 0; i < SI_MAX_TRACKS && n < sizeof sdp - 128; i++) {
        si_track *t = &g_tracks[i];
        if (!t->handle || t->conn != c->handle)
            continue;
        int dir = sdpType == 2 ? t->direction & swap_direction(t->remote_direction) : t->direction;
        n += snprintf(sdp + n, sizeof sdp - n, "m=%s 9 RTP/AVP %d\na=mid:%d\na=%s\n",
                      t->type >= 0 && t->type < 3 ? g_kinds[t->type] : "unknown", 96 + t->mid, t->mid, dirs[dir & 3]);
    }
    si_print(env, "connection %lld: %s %d written", (long long)c->handle, sdpType == 1 ? "offer" : "answer",
             c->sdp_version);
    jstring text = (*env)->NewStringUTF(env, sdp);
    call_conn(env, c->conn, "onSDPReady", "(ILjava/lang/String;)V", sdpType, text);
    (*env)->DeleteLocalRef(env, text);
}

/* Negotiated media are reported connected at the engine's next tick. */
static void negotiated(JNIEnv *env, si_conn *c)
{
    c->sdp_status = SDP_NEGOTIATED;
    for (int i = 0; i < SI_MAX_TRACKS; i++)
        if (g_tracks[i].handle && g_tracks[i].conn == c->handle)
            g_tracks[i].pending_connected = 1;
    schedule_run(env);
}

/* An offer (1) or answer (2) from a connection in the SDP status it needs (-1: any). */
static jlong write_sdp(JNIEnv *env, jlong ref, int needs, int sdpType)
{
    si_conn *c = find_conn(ref);
    if (!c)
        return WME_E_INVALIDARG;
    if (needs >= 0 && c->sdp_status != needs)
        return WME_E_INVALIDSTATUS;
    c->sdp_status = SDP_OFFER_CREATED;
    sdp_ready(env, c, sdpType);
    if (sdpType == 2)
        negotiated(env, c);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_createOffer(JNIEnv *env, jclass cls, jlong connRef)
{
    return write_sdp(env, connRef, -1, 1);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_createAnswer(JNIEnv *env, jclass cls, jlong connRef)
{
    return write_sdp(env, connRef, SDP_OFFER_RECEIVED, 2);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_startSDPRenegotiation(JNIEnv *env, jclass cls,
        jlong ref)
{
    return write_sdp(env, ref, SDP_NEGOTIATED, 1);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_getSDPStatus(JNIEnv *env, jclass cls, jlong ref)
{
    si_conn *c = find_conn(ref);
    return c ? c->sdp_status : WME_E_INVALIDARG;
}

typedef struct {
    int type, direction, mid, multistream, ncsis;
    jlong csis[SI_MAX_CSIS];
} si_section;

/* Java passes the SDP type (Offer 1, Answer 2) as the second argument. */
JNIEXPORT jobjectArray JNICALL Java_com_daltadex_wme_NativeMediaSession_setReceivedSDP(JNIEnv *env, jclass cls,
        jlong ref, jint sdpType, jstring sdpInfo)
{
    si_conn *c = find_conn(ref);
    if (!c)
        return NULL;
    si_section sec[64];
    int nsec = 0;
    const char *text = (*env)->GetStringUTFChars(env, sdpInfo, NULL);
    for (const char *line = text; *line; line += strcspn(line, "\n"), line += *line == '\n') {
        int len = strcspn(line, "\r\n");
        long long v;
        if (strncmp(line, "o=", 2) == 0 && sscanf(line, "o=%*s %lld", &v) == 1) {
            c->call_id = v;
        } else if (strncmp(line, "m=", 2) == 0 && nsec < 64) {
            si_section *s = &sec[nsec];
            memset(s, 0, sizeof *s);
            s->type = 3;
            for (int k = 0; k < 3; k++)
                if (strncmp(line + 2, g_kinds[k], strlen(g_kinds[k])) == 0 && line[2 + strlen(g_kinds[k])] == ' ')
                    s->type = k;
            s->direction = 3;
            s->mid = nsec++;
        } else if (nsec == 0) {
            continue;
        } else if (sscanf(line, "a=mid:%lld", &v) == 1) {
            sec[nsec - 1].mid = (int)v;
        } else if (len == 10 && strncmp(line, "a=inactive", 10) == 0) {
            sec[nsec - 1].direction = 0;
        } else if (len == 10 && strncmp(line, "a=sendonly", 10) == 0) {
            sec[nsec - 1].direction = 1;
        } else if (len == 10 && strncmp(line, "a=recvonly", 10) == 0) {
            sec[nsec - 1].direction = 2;
        } else if (strncmp(line, "a=sprop-source", 14) == 0) {
            sec[nsec - 1].multistream = 1;
        } else if (sscanf(line, "a=csi:%lld", &v) == 1 && sec[nsec - 1].ncsis < SI_MAX_CSIS) {
            sec[nsec - 1].csis[sec[nsec - 1].ncsis++] = v;
        }
    }
    (*env)->ReleaseStringUTFChars(env, sdpInfo, text);

    jclass infoCls = (*env)->FindClass(env, "com/daltadex/wme/WmeSdpParsedInfo");
    jmethodID ctor = (*env)->GetMethodID(env, infoCls, "<init>", "()V");
    jmethodID setType = (*env)->GetMethodID(env, infoCls, "setMediaType", "(I)V");
    jmethodID setDir = (*env)->GetMethodID(env, infoCls, "setRemoteNegotiatedDirection", "(I)V");
    jfieldID midId = (*env)->GetFieldID(env, infoCls, "mid", "J");
    jfieldID multiId = (*env)->GetFieldID(env, infoCls, "isMultistream", "Z");
    jobjectArray infos = (*env)->NewObjectArray(env, nsec, infoCls, NULL);
    for (int i = 0; i < nsec; i++) {
        si_track *t = find_media(ref, sec[i].mid);
        if (t) {
            t->remote_direction = sec[i].direction;
            t->ncsis = sec[i].ncsis;
            memcpy(t->csis, sec[i].csis, sizeof t->csis);
        }
        jobject info = (*env)->NewObject(env, infoCls, ctor);
        (*env)->CallVoidMethod(env, info, setType, sec[i].type);
        (*env)->CallVoidMethod(env, info, setDir, sec[i].direction);
        (*env)->SetLongField(env, info, midId, sec[i].mid);
        (*env)->SetBooleanField(env, info, multiId, sec[i].multistream);
        (*env)->SetObjectArrayElement(env, infos, i, info);
        (*env)->DeleteLocalRef(env, info);
    }
    (*env)->DeleteLocalRef(env, infoCls);
    si_print(env, "connection %lld: received %s with %d media", (long long)ref, sdpType == 1 ? "offer" : "answer", nsec);
    if (sdpType == 1)
        c->sdp_status = SDP_OFFER_RECEIVED;
    else
        negotiated(env, c);
    return infos;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_getMediaConnectionCallID(JNIEnv *env, jclass cls,
        jlong ref)
{
    si_conn *c = find_conn(ref);
    return c ? c->call_id : WME_E_INVALIDARG;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_startMediaLogging(JNIEnv *env, jclass cls,
        jlong connRef, jlong interval)
{
    si_conn *c = find_conn(connRef);
    if (!c)
        return WME_E_INVALIDARG;
    c->logging = 1;
    c->logging_interval = interval;
    si_print(env, "connection %lld: media logging every %lld ms", (long long)connRef, (long long)interval);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_stopMediaLogging(JNIEnv *env, jclass cls,
        jlong connRef)
{
    si_conn *c = find_conn(connRef);
    if (!c)
        return WME_E_INVALIDARG;
    if (!c->logging)
        return WME_E_INVALIDSTATUS;
    c->logging = 0;
    si_print(env, "connection %lld: media logging stopped", (long long)connRef);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_startTrack(JNIEnv *env, jclass cls, jlong trackRef,
        jboolean bMuted, jint type, jint direction, jlong pConn)
{
    si_track *t = find_track(trackRef);
    if (!t)
        return WME_E_INVALIDARG;
    t->started = 1;
    t->muted = bMuted;
    si_print(env, "track %lld started%s", (long long)trackRef, bMuted ? " muted" : "");
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_stopTrack(JNIEnv *env, jclass cls, jlong ref,
        jint type, jint direction, jlong pConn)
{
    si_track *t = find_track(ref);
    if (!t)
        return WME_E_INVALIDARG;
    t->started = 0;
    si_print(env, "track %lld stopped", (long long)ref);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_destroyTrack(JNIEnv *env, jclass cls, jlong ref)
{
    si_track *t = find_track(ref);
    if (!t)
        return WME_E_INVALIDARG;
    release_track(env, t);
    si_print(env, "track %lld destroyed", (long long)ref);
    return WME_S_OK;
}

static jlong set_muted(JNIEnv *env, jlong ref, int muted)
{
    si_track *t = find_track(ref);
    if (!t)
        return WME_E_INVALIDARG;
    t->muted = muted;
    si_print(env, "track %lld %s", (long long)ref, muted ? "muted" : "unmuted");
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_muteTrack(JNIEnv *env, jclass cls, jlong ref)
{
    return set_muted(env, ref, 1);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_unmuteTrack(JNIEnv *env, jclass cls, jlong ref)
{
    return set_muted(env, ref, 0);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_muteWithAvatar(JNIEnv *env, jclass cls,
        jlong trackRef, jboolean mute, jobject bitmap)
{
    si_track *t = find_track(trackRef);
    if (!t)
        return WME_E_INVALIDARG;
    t->muted = mute;
    t->avatar_w = t->avatar_h = 0;
    if (bitmap) {
        jclass bmp = (*env)->GetObjectClass(env, bitmap);
        t->avatar_w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmp, "getWidth", "()I"));
        t->avatar_h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bmp, "getHeight", "()I"));
        (*env)->DeleteLocalRef(env, bmp);
    }
    si_print(env, "track %lld %s with a %dx%d avatar", (long long)trackRef, mute ? "muted" : "unmuted",
             t->avatar_w, t->avatar_h);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_setTrackVolume(JNIEnv *env, jclass cls,
        jlong trackRef, jint volume)
{
    si_track *t = find_track(trackRef);
    if (!t)
        return WME_E_INVALIDARG;
    t->volume = volume;
    si_print(env, "track %lld volume %d", (long long)trackRef, volume);
    return WME_S_OK;
}

JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_getTrackVolume(JNIEnv *env, jclass cls, jlong trackRef)
{
    si_track *t = find_track(trackRef);
    return t ? t->volume : (jint)WME_E_INVALIDARG;
}

/* MediaConnection.MediaStatus: Available once started, else ERR_TEMP_UNAVAIL_NO_MEDIA (50). */
JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_getMediaStatus(JNIEnv *env, jclass cls, jlong trackRef)
{
    si_track *t = find_track(trackRef);
    if (!t)
        return (jint)WME_E_INVALIDARG;
    return t->started ? 0 : 50;
}

/* Keeps a Java string in a text field of a track record. */
static jlong keep_track_string(JNIEnv *env, jlong ref, jstring from, size_t field, const char *what)
{
    si_track *t = find_track(ref);
    if (!t)
        return WME_E_INVALIDARG;
    keep_string(env, from, (char *)t + field, sizeof t->capture_device);
    si_print(env, "track %lld %s %s", (long long)ref, what, (char *)t + field);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_setCaptureDevice(JNIEnv *env, jclass cls,
        jlong trackRef, jstring name)
{
    return keep_track_string(env, trackRef, name, offsetof(si_track, capture_device), "captures from");
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_setAudioOutType(JNIEnv *env, jclass cls,
        jlong trackRef, jstring name)
{
    return keep_track_string(env, trackRef, name, offsetof(si_track, audio_out), "plays out to");
}

/* The engine knows the modes Fill, LetterBox and CropFill. */
JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_setRenderMode(JNIEnv *env, jclass cls,
        jlong trackRef, jstring mode)
{
    si_track *t = find_track(trackRef);
    char m[16];
    if (!t)
        return WME_E_INVALIDARG;
    keep_string(env, mode, m, sizeof m);
    if (strcmp(m, "Fill") && strcmp(m, "LetterBox") && strcmp(m, "CropFill"))
        return WME_E_INVALIDARG;
    snprintf(t->render_mode, sizeof t->render_mode, "%s", m);
    si_print(env, "track %lld render mode %s", (long long)trackRef, m);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_AudioDeviceNotification(JNIEnv *env, jclass cls,
        jlong trackRef, jstring type, jint deviceValue, jint moreValue)
{
    char n[64];
    if (!find_track(trackRef))
        return WME_E_INVALIDARG;
    keep_string(env, type, n, sizeof n);
    si_print(env, "track %lld audio device notification %s (%d, %d)", (long long)trackRef, n, deviceValue, moreValue);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_SetScreenSharingID(JNIEnv *env, jclass cls,
        jlong ref, jstring id)
{
    return keep_track_string(env, ref, id, offsetof(si_track, screen_id), "shares screen");
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_forceKeyFrameLost(JNIEnv *env, jclass cls, jlong ref)
{
    si_track *t = find_track(ref);
    if (!t)
        return WME_E_INVALIDARG;
    si_print(env, "track %lld: key frame lost (%d so far)", (long long)ref, ++t->keyframes_lost);
    return WME_S_OK;
}

/* Remote video: subscriptions get the connection's next video id. */
static jint add_sub(JNIEnv *env, jlong ref, si_sub *s)
{
    si_conn *c = find_conn(ref);
    if (!c)
        return (jint)WME_E_INVALIDARG;
    if (!find_media(ref, s->mid))
        return (jint)WME_E_NOTFOUND;
    if (c->nsubs == SI_MAX_SUBS)
        return (jint)WME_E_FAIL;
    s->vid = c->next_vid++;
    c->subs[c->nsubs++] = *s;
    si_print(env, "connection %lld: mid %d subscribed as vid %d (csi %d)", (long long)ref, s->mid, s->vid, s->csi);
    return s->vid;
}

JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_subscribe(JNIEnv *env, jclass cls, jlong ref,
        jint mid, jint policy, jint quality, jint priority, jint grouping, jboolean dup, jint csi)
{
    si_sub s = { .mid = mid, .policy = policy, .quality = quality, .priority = priority, .grouping = grouping,
                 .duplicate = dup, .csi = csi };
    return add_sub(env, ref, &s);
}

/* Java passes (maxFS, maxFPS, bitrate, maxDPB, maxMBPS, priority, grouping) after the policy. */
JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_subscribe2(JNIEnv *env, jclass cls, jlong ref,
        jint mid, jint policy, jint maxFS, jint maxFPS, jint bitrate, jint maxDPB, jint maxMBPS, jint priority,
        jint grouping, jboolean dup, jint csi)
{
    si_sub s = { .mid = mid, .policy = policy, .max_fs = maxFS, .max_fps = maxFPS, .bitrate = bitrate,
                 .max_dpb = maxDPB, .max_mbps = maxMBPS, .priority = priority, .grouping = grouping,
                 .duplicate = dup, .csi = csi };
    return add_sub(env, ref, &s);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_unsubscribe(JNIEnv *env, jclass cls, jlong ref,
        jint mid, jint vid)
{
    si_conn *c = find_conn(ref);
    if (!c)
        return WME_E_INVALIDARG;
    for (int i = 0; i < c->nsubs; i++) {
        if (c->subs[i].mid != mid || c->subs[i].vid != vid)
            continue;
        c->subs[i] = c->subs[--c->nsubs];
        si_print(env, "connection %lld: mid %d vid %d unsubscribed", (long long)ref, mid, vid);
        return WME_S_OK;
    }
    return WME_E_NOTFOUND;
}

/* A track's first video request gives it a video id of its own, kept for later requests. */
static jlong request_video(JNIEnv *env, jlong trackRef, si_sub *s)
{
    si_track *t = find_track(trackRef);
    si_conn *c = t ? find_conn(t->conn) : NULL;
    if (!c)
        return WME_E_INVALIDARG;
    if (t->vid < 0)
        t->vid = c->next_vid++;
    si_print(env, "track %lld requests video as vid %lld (quality %d, max fs %d, priority %d)", (long long)trackRef,
             (long long)t->vid, s->quality, s->max_fs, s->priority);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_requestVideo(JNIEnv *env, jclass cls,
        jlong trackRef, jint type, jint priority, jint grouping, jboolean dup)
{
    si_sub s = { .quality = type, .priority = priority, .grouping = grouping, .duplicate = dup };
    return request_video(env, trackRef, &s);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_requestVideo2(JNIEnv *env, jclass cls,
        jlong trackRef, jint maxFS, jint maxFPS, jint bitrate, jint maxDPB, jint maxMBPS, jint priority,
        jint grouping, jboolean dup)
{
    si_sub s = { .quality = -1, .max_fs = maxFS, .max_fps = maxFPS, .bitrate = bitrate, .max_dpb = maxDPB,
                 .max_mbps = maxMBPS, .priority = priority, .grouping = grouping, .duplicate = dup };
    return request_video(env, trackRef, &s);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_requestVideo3(JNIEnv *env, jclass cls,
        jlong trackRef, jint type)
{
    si_sub s = { .quality = type };
    return request_video(env, trackRef, &s);
}

/* The CSIs the received SDP listed for the track's media. */
JNIEXPORT jlongArray JNICALL Java_com_daltadex_wme_NativeMediaSession_getCSI(JNIEnv *env, jclass cls, jlong ref)
{
    si_track *t = find_track(ref);
    if (!t)
        return NULL;
    jlongArray csis = (*env)->NewLongArray(env, t->ncsis);
    (*env)->SetLongArrayRegion(env, csis, 0, t->ncsis, t->csis);
    return csis;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_getVID(JNIEnv *env, jclass cls, jlong ref)
{
    si_track *t = find_track(ref);
    return t ? t->vid : WME_E_INVALIDARG;
}

/* Java passes the other participant's CSI as the second argument. */
JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_addObservedCSI(JNIEnv *env, jclass cls,
        jlong connRef, jlong csi, jstring uniqueId, jint mediaType)
{
    si_conn *c = find_conn(connRef);
    if (!c)
        return WME_E_INVALIDARG;
    c->observed_csi = csi;
    keep_string(env, uniqueId, c->observed_id, sizeof c->observed_id);
    si_print(env, "connection %lld observes csi %lld (%s, type %d)", (long long)connRef, (long long)csi,
             c->observed_id, mediaType);
    return WME_S_OK;
}

/* Renders and effects: each attached object is kept on its track, under a handle of its own. */
static si_attached *find_attached(JNIEnv *env, si_track *t, int kind, jobject obj, jlong handle)
{
    for (int i = 0; t && i < SI_MAX_ATTACHED; i++) {
        si_attached *a = &t->attached[i];
        if (a->kind == kind && (obj ? (*env)->IsSameObject(env, a->obj, obj) : a->handle == handle))
            return a;
    }
    return NULL;
}

static jlong attach(JNIEnv *env, jlong trackRef, int kind, jobject obj, int type)
{
    si_track *t = find_track(trackRef);
    si_attached *a = find_attached(env, t, 0, NULL, 0);
    if (!a)
        return 0;
    a->handle = g_next_handle++;
    a->obj = (*env)->NewGlobalRef(env, obj);
    a->kind = kind;
    a->type = type;
    return a->handle;
}

static jlong detach(JNIEnv *env, jlong trackRef, int kind, jobject obj, jlong handle, const char *what)
{
    si_track *t = find_track(trackRef);
    si_attached *a = find_attached(env, t, kind, obj, handle);
    if (!a)
        return t ? WME_E_NOTFOUND : WME_E_INVALIDARG;
    (*env)->DeleteGlobalRef(env, a->obj);
    si_print(env, "track %lld: %s %lld removed", (long long)trackRef, what, (long long)a->handle);
    memset(a, 0, sizeof *a);
    return WME_S_OK;
}

/* The engine renders into the whole window, and tells the connection the window's size. */
static void render_size(JNIEnv *env, jlong trackRef, jobject view)
{
    si_track *t = find_track(trackRef);
    jclass viewCls = (*env)->GetObjectClass(env, view);
    jint w = (*env)->CallIntMethod(env, view, (*env)->GetMethodID(env, viewCls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, view, (*env)->GetMethodID(env, viewCls, "getHeight", "()I"));
    jclass infoCls = (*env)->FindClass(env, "com/daltadex/wme/MediaConnection$WmeVideoSizeInfo");
    jobject info = (*env)->NewObject(env, infoCls, (*env)->GetMethodID(env, infoCls, "<init>", "()V"));
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, infoCls, "SetWidth", "(I)V"), w);
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, infoCls, "SetHeight", "(I)V"), h);
    si_print(env, "track %lld renders into a %dx%d window", (long long)trackRef, w, h);
    call_conn(env, find_conn(t->conn)->conn, "onRenderSizeChanged", "(IIILcom/daltadex/wme/MediaConnection$WmeVideoSizeInfo;)V",
              t->mid, (jint)t->vid, t->direction, info);
    (*env)->DeleteLocalRef(env, info);
    (*env)->DeleteLocalRef(env, infoCls);
    (*env)->DeleteLocalRef(env, viewCls);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_attachRender(JNIEnv *env, jclass cls,
        jlong trackRef, jobject view)
{
    if (!find_track(trackRef))
        return WME_E_INVALIDARG;
    if (!attach(env, trackRef, AT_WINDOW, view, 0))
        return WME_E_FAIL;
    render_size(env, trackRef, view);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_updateRender(JNIEnv *env, jclass cls,
        jlong trackRef, jobject view)
{
    si_track *t = find_track(trackRef);
    if (!find_attached(env, t, AT_WINDOW, view, 0))
        return t ? WME_E_NOTFOUND : WME_E_INVALIDARG;
    render_size(env, trackRef, view);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_detachRender(JNIEnv *env, jclass cls,
        jlong trackRef, jobject view)
{
    return detach(env, trackRef, AT_WINDOW, view, 0, "render window");
}

/* External renders get the track's media from the engine; the stand-in has none to give them. */
JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_addExternalRender(JNIEnv *env, jclass cls,
        jlong ref, jobject render)
{
    jlong handle = attach(env, ref, AT_RENDER, render, 0);
    if (handle)
        si_print(env, "track %lld: external render %lld added", (long long)ref, (long long)handle);
    return handle;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_removeExternalRender(JNIEnv *env, jclass cls,
        jlong ref, jlong render)
{
    return detach(env, ref, AT_RENDER, NULL, render, "external render");
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_addAudioDataExternalRender(JNIEnv *env, jclass cls,
        jlong ref, jobject render, jint renderType)
{
    jlong handle = attach(env, ref, AT_AUDIO_RENDER, render, renderType);
    if (handle)
        si_print(env, "track %lld: audio data render %lld (type %d) added", (long long)ref, (long long)handle,
                 renderType);
    return handle;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_removeAudioDataExternalRender(JNIEnv *env,
        jclass cls, jlong ref, jlong nativeAddr, jint renderType)
{
    return detach(env, ref, AT_AUDIO_RENDER, NULL, nativeAddr, "audio data render");
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_addVideoEffect(JNIEnv *env, jclass cls, jlong ref,
        jobject effect, jobject bitmap)
{
    jclass effectCls = (*env)->GetObjectClass(env, effect);
    jint type = (*env)->CallIntMethod(env, effect, (*env)->GetMethodID(env, effectCls, "getType", "()I"));
    jint radius = (*env)->CallIntMethod(env, effect, (*env)->GetMethodID(env, effectCls, "getRoundRectRadius", "()I"));
    (*env)->DeleteLocalRef(env, effectCls);
    jlong handle = attach(env, ref, AT_EFFECT, effect, type);
    if (!handle)
        return find_track(ref) ? WME_E_FAIL : WME_E_INVALIDARG;
    si_print(env, "track %lld: video effect %lld (type %d, radius %d%s) added", (long long)ref, (long long)handle,
             type, radius, bitmap ? ", with a bitmap" : "");
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_removeVideoEffect(JNIEnv *env, jclass cls, jlong ref,
        jobject effect)
{
    return detach(env, ref, AT_EFFECT, effect, 0, "video effect");
}
