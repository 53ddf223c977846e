/*
 * Stand-in for the native media engine (see README.md): the devices of DeviceManager and the
 * Wi-Fi helpers of WifiStatus. The stand-in is the device: it holds a small table of cameras,
 * audio outputs and a microphone, and answers the device natives from it. The Wi-Fi helpers
 * compute from the values they are given.
 */
#include "standin.h"

typedef struct {
    int media;          /* MediaConnection.MediaType value */
    int flow;           /* DeviceManager.FlowType value */
    const char *unique, *display, *extra;
    jlong opened;       /* handle of the open device, 0 when closed */
} si_device;

static si_device g_devices[] = {
    { 1, 0, "camera-1", "Front Camera", "front", 0 },
    { 1, 0, "camera-0", "Back Camera", "back", 0 },
    { 0, 1, "audio-out-speaker", "Speaker", "speaker", 0 },
    { 0, 1, "audio-out-earpiece", "EarPiece", "earpiece", 0 },
    { 0, 0, "audio-in-mic", "Microphone", "builtin", 0 },
};
#define SI_DEVICES ((int)(sizeof g_devices / sizeof g_devices[0]))

static jlong g_next_device_handle = 1;
static int g_engines;
static int g_multi_device;

static int enum_value(JNIEnv *env, jobject e)
{
    jclass cls = (*env)->GetObjectClass(env, e);
    jint v = (*env)->CallIntMethod(env, e, (*env)->GetMethodID(env, cls, "value", "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

/* The index-th device of this media and flow type, or NULL. */
static si_device *find_device(int media, int flow, int index)
{
    for (int i = 0; i < SI_DEVICES; i++)
        if (g_devices[i].media == media && g_devices[i].flow == flow && index-- == 0)
            return &g_devices[i];
    return NULL;
}

static si_device *find_by_name(int flow, const char *name)
{
    for (int i = 0; i < SI_DEVICES; i++)
        if (g_devices[i].flow == flow && strcmp(g_devices[i].unique, name) == 0)
            return &g_devices[i];
    return NULL;
}

static void set_string(JNIEnv *env, jobject obj, jclass cls, const char *field, const char *value)
{
    jstring s = (*env)->NewStringUTF(env, value);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"), s);
    (*env)->DeleteLocalRef(env, s);
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_createMediaEngine(JNIEnv *env, jclass cls)
{
    g_engines++;
    si_print(env, "media engine created (%d in use)", g_engines);
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_releaseMediaEngine(JNIEnv *env, jclass cls)
{
    g_engines--;
    si_print(env, "media engine released (%d in use)", g_engines);
}

JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_getDeviceNum(JNIEnv *env, jclass cls,
        jobject mediaType, jobject flowType)
{
    int media = enum_value(env, mediaType), flow = enum_value(env, flowType), n = 0;
    while (find_device(media, flow, n))
        n++;
    return n;
}

JNIEXPORT jobject JNICALL Java_com_daltadex_wme_NativeMediaSession_getMediaDevice(JNIEnv *env, jclass cls,
        jint index, jobject mediaType, jobject flowType)
{
    si_device *d = find_device(enum_value(env, mediaType), enum_value(env, flowType), index);
    if (!d)
        return NULL;
    jclass devCls = (*env)->FindClass(env, "com/daltadex/wme/DeviceManager$MediaDevice");
    jobject dev = (*env)->NewObject(env, devCls, (*env)->GetMethodID(env, devCls, "<init>", "()V"));
    set_string(env, dev, devCls, "sUniqueName", d->unique);
    set_string(env, dev, devCls, "sDisplayName", d->display);
    set_string(env, dev, devCls, "sExtraInfo", d->extra);
    (*env)->SetObjectField(env, dev, (*env)->GetFieldID(env, devCls, "flowType",
            "Lcom/daltadex/wme/DeviceManager$FlowType;"), flowType);
    (*env)->SetObjectField(env, dev, (*env)->GetFieldID(env, devCls, "mediaType",
            "Lcom/daltadex/wme/MediaConnection$MediaType;"), mediaType);
    (*env)->DeleteLocalRef(env, devCls);
    return dev;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_openDevice(JNIEnv *env, jclass cls,
        jobject flowType, jstring name, jobject render, jobject rawFormat)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    si_device *d = find_by_name(enum_value(env, flowType), n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (!d || d->opened)
        return 0;
    d->opened = g_next_device_handle++;
    char format[96] = "no format";
    if (rawFormat) {
        jclass f = (*env)->GetObjectClass(env, rawFormat);
        snprintf(format, sizeof format, "%d ch, %d Hz, %d bits",
                (*env)->CallIntMethod(env, rawFormat, (*env)->GetMethodID(env, f, "GetChannels", "()I")),
                (*env)->CallIntMethod(env, rawFormat, (*env)->GetMethodID(env, f, "GetSampleRate", "()I")),
                (*env)->CallIntMethod(env, rawFormat, (*env)->GetMethodID(env, f, "GetBitsPerSample", "()I")));
        (*env)->DeleteLocalRef(env, f);
    }
    si_print(env, "device %s (%s) opened as %lld, %s", d->unique, d->display, (long long)d->opened, format);
    return d->opened;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_closeDevice(JNIEnv *env, jclass cls,
        jobject flowType, jstring name, jlong handle)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    si_device *d = find_by_name(enum_value(env, flowType), n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (!d || d->opened != handle)
        return WME_E_INVALIDARG;
    si_print(env, "device %s closed (%lld)", d->unique, (long long)handle);
    d->opened = 0;
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_setAudioMultiDeviceEnabled(JNIEnv *env, jclass cls,
        jboolean enable)
{
    g_multi_device = enable;
    si_print(env, "audio multi-device %s", g_multi_device ? "enabled" : "disabled");
    return WME_S_OK;
}

/* IEEE 802.11 channel numbering: 2.4 GHz channels 1-13 (5 MHz apart) and 14, 5 GHz from 5000 MHz. */
JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_convertFrequencyToChannel(JNIEnv *env, jclass cls,
        jint frequency)
{
    if (frequency == 2484)
        return 14;
    if (frequency >= 2412 && frequency <= 2472)
        return (frequency - 2407) / 5;
    if (frequency >= 5000 && frequency < 5925)
        return (frequency - 5000) / 5;
    return 0;
}

/* WifiStatus: 0 not detected, 1 the 2.4 GHz band, 2 the 5 GHz band, 0xFF unknown. */
JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_checkWifiChannelBand(JNIEnv *env, jclass cls,
        jint frequency)
{
    if (frequency <= 0)
        return 0;
    if (frequency >= 2400 && frequency < 2500)
        return 1;
    if (frequency >= 4900 && frequency < 5925)
        return 2;
    return 0xFF;
}

/* Signal strength in percent: -100 dBm or less is 0, -50 dBm or more is 100, linear between. */
JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_convertRssiToStrength(JNIEnv *env, jclass cls,
        jint rssi)
{
    if (rssi <= -100)
        return 0;
    if (rssi >= -50)
        return 100;
    return 2 * (rssi + 100);
}
