/*
 * Stand-in for the native media engine (see README.md): the media connections of
 * NativeMediaSession and the engine's main thread. Each connection keeps the MediaConnection
 * Java handed it under a non-zero handle; the engine's MainThreadScheduler drives its ticks.
 */
#include "standin.h"

#define SI_MAX_CONNS 64

typedef struct {
    jlong handle;
    jobject conn;       /* global ref to the MediaConnection */
    int stopped;
} si_conn;

static si_conn g_conns[SI_MAX_CONNS];
static jlong g_next_handle = 1;
static jobject g_scheduler;     /* global ref to the engine's MainThreadScheduler */
static char g_ssid[256];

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
    (*env)->DeleteGlobalRef(env, c->conn);
    memset(c, 0, sizeof *c);
    si_print(env, "media connection %lld destroyed", (long long)ref);
    return WME_S_OK;
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_setCurrentSSID(JNIEnv *env, jclass cls, jstring ssid)
{
    const char *s = (*env)->GetStringUTFChars(env, ssid, NULL);
    if (strcmp(s, g_ssid) != 0) {
        snprintf(g_ssid, sizeof g_ssid, "%s", s);
        si_print(env, "current SSID: %s", g_ssid);
    }
    (*env)->ReleaseStringUTFChars(env, ssid, s);
}
