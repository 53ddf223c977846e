/*
 * Stand-in for the native media engine (see README.md): the parameters and statistics of a media
 * connection. setParameters merges the JSON it is given into the store of that connection handle
 * (org.json over JNI), section by section and key by key, nested objects too; getParameters
 * returns the store, which holds every section ("audio", "video", "screen"), empty until set. The
 * statistics are built from that store and from this machine's CPU and memory figures. No media
 * flows through the stand-in, so its packet and frame counts stay 0.
 */
#include "standin.h"

#include <sys/sysinfo.h>
#include <unistd.h>

#define SI_MAX_STORES 64

static struct { jlong handle; jobject params; } g_stores[SI_MAX_STORES];

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    jclass cls = (*env)->GetObjectClass(env, obj);
    jobject r = (*env)->CallObjectMethodV(env, obj, (*env)->GetMethodID(env, cls, name, sig), ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static jobject new_object(JNIEnv *env, const char *class_name)
{
    jclass cls = (*env)->FindClass(env, class_name);
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    return obj;
}

/* The store of a live connection; with create, a new empty one in a slot no live connection uses. */
static jobject params_of(JNIEnv *env, jlong handle, int create)
{
    int slot = -1;
    if (!si_find_connection(handle))
        return NULL;
    for (int i = 0; i < SI_MAX_STORES; i++) {
        if (g_stores[i].handle == handle)
            return g_stores[i].params;
        if (slot < 0 && !si_find_connection(g_stores[i].handle))
            slot = i;
    }
    if (!create || slot < 0)
        return NULL;
    if (g_stores[slot].params)
        (*env)->DeleteGlobalRef(env, g_stores[slot].params);
    jobject params = new_object(env, "org/json/JSONObject");
    const char *sections[] = { "audio", "video", "screen" };    /* every section the engine has */
    for (int i = 0; i < 3; i++)
        call(env, params, "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;",
                (*env)->NewStringUTF(env, sections[i]), new_object(env, "org/json/JSONObject"));
    g_stores[slot].handle = handle;
    g_stores[slot].params = (*env)->NewGlobalRef(env, params);
    return g_stores[slot].params;
}

/* Puts each key of from into into; an object that both hold (a section) is merged key by key. */
static void merge(JNIEnv *env, jobject into, jobject from)
{
    jclass json = (*env)->FindClass(env, "org/json/JSONObject");
    jobject keys = call(env, from, "keys", "()Ljava/util/Iterator;");
    jclass it = (*env)->GetObjectClass(env, keys);
    jmethodID hasNext = (*env)->GetMethodID(env, it, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, it, "next", "()Ljava/lang/Object;");
    while ((*env)->CallBooleanMethod(env, keys, hasNext)) {
        jobject key = (*env)->CallObjectMethod(env, keys, next);
        jobject value = call(env, from, "get", "(Ljava/lang/String;)Ljava/lang/Object;", key);
        jobject section = call(env, into, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;", key);
        if (section && (*env)->IsInstanceOf(env, value, json))
            merge(env, section, value);
        else
            (*env)->DeleteLocalRef(env, call(env, into, "put",
                    "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;", key, value));
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, section);
    }
    (*env)->DeleteLocalRef(env, it);
    (*env)->DeleteLocalRef(env, keys);
    (*env)->DeleteLocalRef(env, json);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_setParameters(JNIEnv *env, jclass cls,
        jlong ref, jlong mid, jstring text)
{
    jobject params = params_of(env, ref, 1);
    if (!params)
        return WME_E_INVALIDARG;
    jclass json = (*env)->FindClass(env, "org/json/JSONObject");
    jobject given = (*env)->NewObject(env, json, (*env)->GetMethodID(env, json, "<init>", "(Ljava/lang/String;)V"),
            text);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return WME_E_INVALIDARG;
    }
    merge(env, params, given);
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    si_print(env, "connection %lld, media %lld: parameters %s", (long long)ref, (long long)mid, t);
    (*env)->ReleaseStringUTFChars(env, text, t);
    return WME_S_OK;
}

JNIEXPORT jstring JNICALL Java_com_daltadex_wme_NativeMediaSession_getParameters(JNIEnv *env, jclass cls,
        jlong ref, jlong mid)
{
    jobject params = params_of(env, ref, 1);
    return params ? call(env, params, "toString", "()Ljava/lang/String;") : (*env)->NewStringUTF(env, "{}");
}

/* Readers of one section of the store; a missing section or key reads as the default. */
static jobject section(JNIEnv *env, jlong ref, const char *name)
{
    jobject params = params_of(env, ref, 0);
    if (!params)
        return NULL;
    jstring key = (*env)->NewStringUTF(env, name);
    jobject sec = call(env, params, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;", key);
    (*env)->DeleteLocalRef(env, key);
    return sec;
}

static jlong opt_long(JNIEnv *env, jobject sec, const char *name, jlong def)
{
    if (!sec)
        return def;
    jclass cls = (*env)->GetObjectClass(env, sec);
    jstring key = (*env)->NewStringUTF(env, name);
    jlong v = (*env)->CallLongMethod(env, sec, (*env)->GetMethodID(env, cls, "optLong", "(Ljava/lang/String;J)J"),
            key, def);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static jboolean opt_bool(JNIEnv *env, jobject sec, const char *name)
{
    if (!sec)
        return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, sec);
    jstring key = (*env)->NewStringUTF(env, name);
    jboolean v = (*env)->CallBooleanMethod(env, sec, (*env)->GetMethodID(env, cls, "optBoolean",
            "(Ljava/lang/String;)Z"), key);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

/* The text of a key, into out ("" when absent). */
static void opt_text(JNIEnv *env, jobject sec, const char *name, char *out, size_t size)
{
    out[0] = 0;
    if (!sec)
        return;
    jstring key = (*env)->NewStringUTF(env, name);
    jstring v = call(env, sec, "optString", "(Ljava/lang/String;)Ljava/lang/String;", key);
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    (*env)->DeleteLocalRef(env, v);
    (*env)->DeleteLocalRef(env, key);
}

/* The codec a section selected, else the one it prefers, as a MediaConfig.WmeCodecType value. */
static int codec_of(JNIEnv *env, jobject sec)
{
    static const struct { const char *name; int id; } codecs[] = {
        { "PCMU", 1 }, { "PCMA", 2 }, { "opus", 4 }, { "G722", 5 }, { "H264", 0x64 }, { "H264-SVC", 0x65 },
    };
    char name[32];
    opt_text(env, sec, "selectedCodec", name, sizeof name);
    if (!name[0])
        opt_text(env, sec, "preferedCodec", name, sizeof name);
    for (size_t i = 0; i < sizeof codecs / sizeof codecs[0]; i++)
        if (strcmp(name, codecs[i].name) == 0)
            return codecs[i].id;
    return 0;
}

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong v)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, name, "J"), v);
    (*env)->DeleteLocalRef(env, cls);
}

static void set_float(JNIEnv *env, jobject obj, const char *name, jfloat v)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, cls, name, "F"), v);
    (*env)->DeleteLocalRef(env, cls);
}

static void set_object(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject v)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig), v);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, v);
}

#define STATS "com/daltadex/wme/MediaStatistics$"

/* Network figures of a section: its FEC level (100 when FEC is off) and the bandwidth it starts at. */
static jobject network_stats(JNIEnv *env, jobject sec)
{
    jobject net = new_object(env, STATS "NetworkStatistics");
    jobject fec = !sec ? NULL : call(env, sec, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;",
            (*env)->NewStringUTF(env, "fecParams"));
    set_long(env, net, "uFECLevel", opt_bool(env, fec, "bEnableFec") ? opt_long(env, fec, "uMaxFecOverhead", 0) : 100);
    set_long(env, net, "uEvaluatedBW", opt_long(env, sec, "uInitBandWidth", 0));
    (*env)->DeleteLocalRef(env, fec);
    return net;
}

/* The connection figures of a section: the media address it was pointed at. */
static jobject connection_stats(JNIEnv *env, jobject sec)
{
    char ip[64];
    jobject conn = new_object(env, STATS "ConnectionStats");
    opt_text(env, sec, "overrideMediaIPAddress", ip, sizeof ip);
    set_object(env, conn, "remoteIp", "Ljava/lang/String;", (*env)->NewStringUTF(env, ip));
    set_long(env, conn, "uRemotePort", opt_long(env, sec, "overrideMediaPort", 0));
    set_long(env, conn, "uLocalPort", opt_long(env, sec, "localPortMin", 0));
    return conn;
}

static jobject audio_stats(JNIEnv *env, jobject sec)
{
    jobject stats = new_object(env, STATS "AudioStats");
    set_long(env, stats, "codecType", codec_of(env, sec));
    set_long(env, stats, "uBitRate", opt_long(env, sec, "uMaxBandwidth", 0));
    return stats;
}

/* Video figures from the first codec entry of a section's encodeCodec or decodeCodec list. */
static jobject video_stats(JNIEnv *env, jobject sec, const char *list, const char *hw)
{
    jobject stats = new_object(env, STATS "VideoStats");
    jobject codecs = sec ? call(env, sec, "optJSONArray", "(Ljava/lang/String;)Lorg/json/JSONArray;",
            (*env)->NewStringUTF(env, list)) : NULL;
    jobject first = codecs ? call(env, codecs, "optJSONObject", "(I)Lorg/json/JSONObject;", 0) : NULL;
    char profile[16];
    opt_text(env, first, "uProfileLevelID", profile, sizeof profile);
    set_long(env, stats, "uProfile", strtol(profile, NULL, 16));
    set_float(env, stats, "fFrameRate", opt_long(env, first, "max-fps", 0));
    set_float(env, stats, "fBitRate", opt_long(env, first, "max-br", 0));
    set_long(env, stats, "uStreamNum", first != NULL);
    jclass cls = (*env)->GetObjectClass(env, stats);
    (*env)->SetBooleanField(env, stats, (*env)->GetFieldID(env, cls, "bHWEnable", "Z"), opt_bool(env, sec, hw));
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, first);
    (*env)->DeleteLocalRef(env, codecs);
    return stats;
}

/* AudioStatistics or VideoStatistics of a connection, from the section of that media. */
static jobject media_statistics(JNIEnv *env, jlong ref, int video)
{
    if (!si_find_connection(ref))
        return NULL;
    jobject sec = section(env, ref, video ? "video" : "audio");
    jobject stats = new_object(env, video ? STATS "VideoStatistics" : STATS "AudioStatistics");
    const char *sig = video ? "L" STATS "VideoStats;" : "L" STATS "AudioStats;";
    set_object(env, stats, "mLocal", sig,
            video ? video_stats(env, sec, "encodeCodec", "bHWEncoder") : audio_stats(env, sec));
    set_object(env, stats, "mRemote", sig,
            video ? video_stats(env, sec, "decodeCodec", "bHWDecoder") : audio_stats(env, sec));
    set_object(env, stats, "mLocalSession", "L" STATS "NetworkStatistics;", network_stats(env, sec));
    set_object(env, stats, "mRemoteSession", "L" STATS "NetworkStatistics;", network_stats(env, sec));
    set_object(env, stats, "mConnection", "L" STATS "ConnectionStats;", connection_stats(env, sec));
    (*env)->DeleteLocalRef(env, sec);
    return stats;
}

JNIEXPORT jobject JNICALL Java_com_daltadex_wme_NativeMediaSession_getAudioStatistics(JNIEnv *env, jclass cls,
        jlong ref, jint mid)
{
    return media_statistics(env, ref, 0);
}

JNIEXPORT jobject JNICALL Java_com_daltadex_wme_NativeMediaSession_getVideoStatistics(JNIEnv *env, jclass cls,
        jlong ref, jint mid)
{
    return media_statistics(env, ref, 1);
}

/* The sharing figures as the engine reports them in JSON, from the "screen" section. */
static int sharing_json(JNIEnv *env, jlong ref, char *out, size_t size)
{
    if (!si_find_connection(ref))
        return 0;
    jobject sec = section(env, ref, "screen");
    char ip[64];
    opt_text(env, sec, "overrideMediaIPAddress", ip, sizeof ip);
    long fps = opt_long(env, sec, "screenMaxCaptureFps", 0), height = opt_long(env, sec, "downSampleMaxHeight", 0);
    long bw = opt_long(env, sec, "uMaxBandwidth", 0);
    const char *net = "\"fLossRatio\":\"0\",\"uJitter\":0,\"uRoundTripTime\":0,\"uBytes\":0,\"uPackets\":0,"
            "\"uFailedIOPackets\":0,\"uBitRate\":0,\"uOOOPackets\":0,\"uDupPackets\":0,\"uLostPackets\":0,"
            "\"uRRtimeWindowMs\":0,\"uFECLevel\":100,\"uFECRecoveredPackets\":0,\"uFECBitRate\":0,"
            "\"fRTPDropRatio\":\"0\",\"fFECResidualLoss\":\"0\",\"uEvaluatedBW\":%lld,\"uFECBW\":0";
    char in[640], outNet[640];
    snprintf(in, sizeof in, net, (long long)opt_long(env, sec, "uInitBandWidth", 0));
    snprintf(outNet, sizeof outNet, net, (long long)bw);
    snprintf(out, size, "{\"common\":{\"screenConn\":{\"uRTPReceived\":0,\"uRTPSent\":0,\"uRTCPReceived\":0,"
            "\"uRTCPSent\":0,\"remoteIp\":\"%s\",\"localIp\":\"\",\"uRemotePort\":%lld,\"uLocalPort\":%lld},"
            "\"screenInNet\":{%s},\"screenOutNet\":{%s}},"
            "\"sharer\":{\"capturer\":{\"average_captured_time\":0,\"total_captured_frames\":0},"
            "\"video\":{\"uWidth\":0,\"uHeight\":%ld,\"uStreamNum\":1,\"fFrameRate\":\"%ld\",\"fBitRate\":\"%ld\","
            "\"fAvgBitRate\":\"0\",\"uIDRReqNum\":0,\"uIDRSentNum\":0,\"fDecoderFrameDropRatio\":\"0\","
            "\"uRenderFrameCount\":0,\"uEncodeFrameCount\":0}},"
            "\"viewer\":{\"video\":{\"uWidth\":0,\"uHeight\":0,\"fFrameRate\":\"0\",\"fBitRate\":\"0\","
            "\"fAvgBitRate\":\"0\",\"uIDRReqNum\":0,\"uIDRRecvNum\":0,\"fDecoderFrameDropRatio\":\"0\","
            "\"uRenderFrameCount\":0,\"uProfile\":0}}}",
            ip, (long long)opt_long(env, sec, "overrideMediaPort", 0), (long long)opt_long(env, sec, "localPortMin", 0),
            in, outNet, height, fps, bw);
    (*env)->DeleteLocalRef(env, sec);
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_daltadex_wme_NativeMediaSession_getSharingStatisticsJSON(JNIEnv *env, jclass cls,
        jlong ref, jint mid)
{
    char json[4096];
    return sharing_json(env, ref, json, sizeof json) ? (*env)->NewStringUTF(env, json) : NULL;
}

/* The engine's object is filled through SharingStatistics.from_json, from the same JSON report. */
JNIEXPORT jobject JNICALL Java_com_daltadex_wme_NativeMediaSession_getSharingStatistics(JNIEnv *env, jclass cls,
        jlong ref, jint mid)
{
    char json[4096];
    if (!sharing_json(env, ref, json, sizeof json))
        return NULL;
    jobject stats = new_object(env, STATS "SharingStatistics");
    jclass sc = (*env)->GetObjectClass(env, stats);
    (*env)->CallVoidMethod(env, stats, (*env)->GetMethodID(env, sc, "from_json", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, json));
    (*env)->DeleteLocalRef(env, sc);
    return stats;
}

/* No frames are played, so no delays are measured. */
JNIEXPORT jobject JNICALL Java_com_daltadex_wme_NativeMediaSession_getSyncStatistics(JNIEnv *env, jclass cls,
        jlong ref, jint mid)
{
    return si_find_connection(ref) ? new_object(env, "com/daltadex/wme/SyncStatistics") : NULL;
}

/* Busy share of a /proc/stat "cpu" line since boot, in percent. */
static float busy(const char *line)
{
    unsigned long long user, nice, sys, idle, iowait, irq, softirq;
    if (sscanf(line, "%*s %llu %llu %llu %llu %llu %llu %llu", &user, &nice, &sys, &idle, &iowait, &irq, &softirq) < 7)
        return 0;
    unsigned long long total = user + nice + sys + idle + iowait + irq + softirq;
    return total ? 100.0f * (total - idle - iowait) / total : 0;
}

JNIEXPORT jobject JNICALL Java_com_daltadex_wme_NativeMediaSession_getCpuUsage(JNIEnv *env, jclass cls, jlong ref)
{
    if (!si_find_connection(ref))
        return NULL;
    jobject cpu = new_object(env, STATS "CpuUsage");
    jclass cc = (*env)->GetObjectClass(env, cpu);
    jfloatArray cores = (*env)->GetObjectField(env, cpu, (*env)->GetFieldID(env, cc, "pfCores", "[F"));
    jint max = (*env)->GetArrayLength(env, cores), n = 0;
    char line[512];
    FILE *f = fopen("/proc/stat", "r");
    while (f && fgets(line, sizeof line, f) && strncmp(line, "cpu", 3) == 0) {
        jfloat usage = busy(line);
        if (line[3] == ' ')
            set_float(env, cpu, "fTotalUsage", usage);
        else if (n < max)
            (*env)->SetFloatArrayRegion(env, cores, n++, 1, &usage);
    }
    if (f)
        fclose(f);
    (*env)->SetIntField(env, cpu, (*env)->GetFieldID(env, cc, "nCores", "I"), n);
    /* The process share: its CPU time over the time since it started, both from /proc. */
    unsigned long long utime = 0, stime = 0, start = 0;
    double up = 0;
    f = fopen("/proc/self/stat", "r");
    if (f && fgets(line, sizeof line, f) && strrchr(line, ')'))
        sscanf(strrchr(line, ')') + 2,
                "%*c %*d %*d %*d %*d %*d %*u %*u %*u %*u %*u %llu %llu %*d %*d %*d %*d %*d %*d %llu",
                &utime, &stime, &start);
    if (f)
        fclose(f);
    f = fopen("/proc/uptime", "r");
    if (f && fscanf(f, "%lf", &up) == 1) {
        long hz = sysconf(_SC_CLK_TCK);
        double alive = up - (double)start / hz;
        if (alive > 0)
            set_float(env, cpu, "fProcessUsage", 100.0 * (utime + stime) / hz / alive);
    }
    if (f)
        fclose(f);
    (*env)->DeleteLocalRef(env, cores);
    (*env)->DeleteLocalRef(env, cc);
    return cpu;
}

JNIEXPORT jobject JNICALL Java_com_daltadex_wme_NativeMediaSession_getMemoryUsage(JNIEnv *env, jclass cls, jlong ref)
{
    struct sysinfo si;
    if (!si_find_connection(ref) || sysinfo(&si) != 0)
        return NULL;
    jobject mem = new_object(env, STATS "MemoryUsage");
    jlong total = (jlong)si.totalram * si.mem_unit, used = total - (jlong)si.freeram * si.mem_unit;
    long pages = 0, resident = 0;
    FILE *f = fopen("/proc/self/statm", "r");
    if (f && fscanf(f, "%ld %ld", &pages, &resident) == 2)
        set_long(env, mem, "uProcessMemroyUsed", (jlong)resident * sysconf(_SC_PAGESIZE));
    if (f)
        fclose(f);
    set_long(env, mem, "uMemoryTotal", total);
    set_long(env, mem, "uMemoryUsed", used);
    set_float(env, mem, "fMemroyUsage", total ? 100.0f * used / total : 0);
    return mem;
}

/* Before any feedback the bandwidth estimate is the initial bandwidth configured for each media. */
JNIEXPORT jobject JNICALL Java_com_daltadex_wme_NativeMediaSession_getNetworkMetrics(JNIEnv *env, jclass cls,
        jlong ref)
{
    if (!si_find_connection(ref))
        return NULL;
    jobject metrics = new_object(env, STATS "AggregateNetworkMetricStats");
    jlong bps = 0;
    const char *media[] = { "audio", "video", "screen" };
    for (int i = 0; i < 3; i++) {
        jobject sec = section(env, ref, media[i]);
        bps += opt_long(env, sec, "uInitBandWidth", 0);
        (*env)->DeleteLocalRef(env, sec);
    }
    jclass mc = (*env)->GetObjectClass(env, metrics);
    jobject estibw = (*env)->GetObjectField(env, metrics,
            (*env)->GetFieldID(env, mc, "estibw", "L" STATS "NetworkMetricStats;"));
    jclass ec = (*env)->GetObjectClass(env, estibw);
    (*env)->SetDoubleField(env, estibw, (*env)->GetFieldID(env, ec, "mean", "D"), bps / 1000.0);
    (*env)->DeleteLocalRef(env, ec);
    (*env)->DeleteLocalRef(env, estibw);
    (*env)->DeleteLocalRef(env, mc);
    return metrics;
}

/* Session metrics: the connection and the parameters it runs with; for SAP, the names of those set. */
static jstring session_metrics(JNIEnv *env, jlong ref, int sap)
{
    if (!si_find_connection(ref))
        return NULL;
    jobject params = params_of(env, ref, 0);
    jobject value = params && sap ? call(env, params, "names", "()Lorg/json/JSONArray;") : params;
    jstring text = value ? call(env, value, "toString", "()Ljava/lang/String;") : NULL;
    const char *t = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    char json[4096];
    snprintf(json, sizeof json, "{\"connection\":%lld,\"%s\":%s}", (long long)ref,
            sap ? "parameterNames" : "parameters", t ? t : sap ? "[]" : "{}");
    if (t)
        (*env)->ReleaseStringUTFChars(env, text, t);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL Java_com_daltadex_wme_NativeMediaSession_getMediaSessionMetrics(JNIEnv *env, jclass cls,
        jlong ref)
{
    return session_metrics(env, ref, 0);
}

JNIEXPORT jstring JNICALL Java_com_daltadex_wme_NativeMediaSession_getMediaSessionMetricsForSAP(JNIEnv *env,
        jclass cls, jlong ref)
{
    return session_metrics(env, ref, 1);
}

/* The index rates the traffic received; with none received it is NetworkUnknown (0). */
JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_getNetworkIndex(JNIEnv *env, jclass cls,
        jlong ref, jint direction)
{
    return si_find_connection(ref) ? 0 : -1;
}

/* The notification settings go into the connection's store, as GlobalConfig.SetNetworkNotificationParam puts them. */
JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_setGlobalNetworkNotificationParam(JNIEnv *env,
        jclass cls, jlong ref, jint status, jint direction, jlong waitMs)
{
    char json[128];
    snprintf(json, sizeof json, "{\"networkStatus\":%d,\"networkDirection\":%d,\"waitMilliseconds\":%lld}",
            status, direction, (long long)waitMs);
    return Java_com_daltadex_wme_NativeMediaSession_setParameters(env, cls, ref, -1, (*env)->NewStringUTF(env, json));
}
