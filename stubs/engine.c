/*
 * Stand-in for the native media engine (see README.md): the engine-level natives of
 * NativeMediaSession. The setters record what they are given.
 */
#include "standin.h"

static jlong g_trace_mask = 2;
static char g_dump_path[512];
static int g_audio_mode = -1;

void si_print(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID outId = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, sys, outId);
    jclass ps = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
    char prefixed[1100];
    snprintf(prefixed, sizeof prefixed, "[engine stand-in] %s", line);
    jstring text = (*env)->NewStringUTF(env, prefixed);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, ps);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, sys);
}

JNIEXPORT jstring JNICALL Java_com_daltadex_wme_NativeMediaSession_getVersion(JNIEnv *env, jclass cls)
{
    char version[128];
    snprintf(version, sizeof version, "wme engine stand-in 1.0 (trace mask %lld)", (long long)g_trace_mask);
    return (*env)->NewStringUTF(env, version);
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_setTraceMask(JNIEnv *env, jclass cls, jlong mask)
{
    g_trace_mask = mask;
    si_print(env, "trace mask set to %lld", (long long)mask);
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_initMiniDump(JNIEnv *env, jclass cls, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(g_dump_path, sizeof g_dump_path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    si_print(env, "minidumps go to %s", g_dump_path);
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_setDeviceInformation(JNIEnv *env, jclass cls,
        jlong ref, jfloat density, jstring cpus)
{
    const char *c = (*env)->GetStringUTFChars(env, cpus, NULL);
    si_print(env, "device information: %.0f, %s", density, c);
    (*env)->ReleaseStringUTFChars(env, cpus, c);
}

JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_setAudioModeEx(JNIEnv *env, jclass cls, jint mode)
{
    g_audio_mode = mode;
    si_print(env, "audio mode set to %d", mode);
    return 0;
}
