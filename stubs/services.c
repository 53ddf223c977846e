/*
 * Stand-in for the native media engine (see README.md): proximity, STUN trace, trace server and
 * proxy. The starts report back through the Java entry points the engine calls, with results
 * built from the request; nothing here sends a packet. The proxy look-up goes through
 * WmeProxyList, for the last server the engine was handed.
 */
#include "standin.h"

#include <arpa/inet.h>
#include <sys/socket.h>
#include <unistd.h>

static jobject g_proximity;     /* global ref to MediaProximity */
static jlong g_proximity_call;
static int g_ru1, g_rzss;

static jobject g_stun_sink;     /* global ref to StunTrace */
static jlong g_stun_traces;

static jobject g_trace_sink;    /* global ref to TraceServer */
static int g_trace_option, g_port_min, g_port_max, g_trace_running, g_last_usable;

static char g_server[256] = "localhost";
static int g_server_port = 443;

static char g_proxy_user[128];
static int g_has_credentials;

static void keep(JNIEnv *env, jobject *ref, jobject obj)
{
    if (*ref)
        (*env)->DeleteGlobalRef(env, *ref);
    *ref = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* Appends text to a JSON string body, escaping quotes and backslashes and dropping control codes. */
static void json_text(char *out, size_t size, const char *text)
{
    size_t n = strlen(out);
    for (; *text && n + 3 < size; text++) {
        if (*text == '"' || *text == '\\')
            out[n++] = '\\';
        if ((unsigned char)*text >= 0x20)
            out[n++] = *text;
    }
    out[n] = 0;
}

static int is_address(const char *host)
{
    unsigned char buf[16];
    return inet_pton(AF_INET, host, buf) == 1 || inet_pton(AF_INET6, host, buf) == 1;
}

/* Turns a result code into WmeStunTraceResult through the sink's own mapping, then reports. */
static jobject result_enum(JNIEnv *env, jobject sink, const char *mapper, int code)
{
    jclass cls = (*env)->GetObjectClass(env, sink);
    jmethodID m = (*env)->GetMethodID(env, cls, mapper, "(I)Lcom/daltadex/wme/WmeStunTraceResult;");
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->CallObjectMethod(env, sink, m, code);
}

static void deliver_proximity(JNIEnv *env, int type)
{
    char token[64];
    snprintf(token, sizeof token, "call-%lld", (long long)g_proximity_call);
    jclass cls = (*env)->FindClass(env, "com/daltadex/wme/WmeProximityResult");
    jobject result = (*env)->NewObject(env, cls,
            (*env)->GetMethodID(env, cls, "<init>", "(FFFIILjava/lang/String;II)V"),
            0.0f, 0.0f, 0.0f, 0, 0, (*env)->NewStringUTF(env, token), type, 2);
    si_print(env, "proximity result: type %d, token %s", type, token);
    jclass prox = (*env)->GetObjectClass(env, g_proximity);
    (*env)->CallVoidMethod(env, g_proximity, (*env)->GetMethodID(env, prox, "OnProximityResult",
            "(Lcom/daltadex/wme/WmeProximityResult;)V"), result);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_setProximityCallId(JNIEnv *env, jclass cls,
        jobject proximity, jlong callId)
{
    keep(env, &g_proximity, proximity);
    g_proximity_call = callId;
    si_print(env, "proximity call id %lld", (long long)callId);
    return WME_S_OK;
}

/* A start delivers the run's result (WmeProximityType 1 for RU1, 2 for RZSS) for the call id. */
static jlong start_proximity(JNIEnv *env, jobject proximity, int *run, int type)
{
    keep(env, &g_proximity, proximity);
    *run = 1;
    deliver_proximity(env, type);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_startProximityEx(JNIEnv *env, jclass cls,
        jobject proximity)
{
    return start_proximity(env, proximity, &g_ru1, 1);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_startProximityRZSSEx(JNIEnv *env, jclass cls,
        jobject proximity)
{
    return start_proximity(env, proximity, &g_rzss, 2);
}

static jlong stop_proximity(JNIEnv *env, int *run, const char *name)
{
    if (!*run)
        return WME_E_FAIL;
    *run = 0;
    if (!g_ru1 && !g_rzss)
        keep(env, &g_proximity, NULL);
    si_print(env, "proximity %s stopped", name);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_stopProximityEx(JNIEnv *env, jclass cls)
{
    return stop_proximity(env, &g_ru1, "RU1");
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_stopProximityRZSSEx(JNIEnv *env, jclass cls)
{
    return stop_proximity(env, &g_rzss, "RZSS");
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_setStunTraceSink(JNIEnv *env, jclass cls,
        jobject stunTrace)
{
    keep(env, &g_stun_sink, stunTrace);
}

/* The STUN server is checked as an address, not contacted. With bShowIP the local address that
 * would reach it is reported, which connecting a UDP socket finds without sending anything. */
JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_startStunTrace(JNIEnv *env, jclass cls,
        jstring sip, jint port, jboolean showIP)
{
    if (!g_stun_sink)
        return WME_E_FAIL;
    const char *ip = (*env)->GetStringUTFChars(env, sip, NULL);
    int valid = is_address(ip) && port > 0 && port < 65536;
    char local[64] = "";
    struct sockaddr_in to = { .sin_family = AF_INET, .sin_port = htons(port) }, me;
    socklen_t len = sizeof me;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (showIP && valid && inet_pton(AF_INET, ip, &to.sin_addr) == 1
            && connect(fd, (struct sockaddr *)&to, sizeof to) == 0
            && getsockname(fd, (struct sockaddr *)&me, &len) == 0)
        inet_ntop(AF_INET, &me.sin_addr, local, sizeof local);
    close(fd);
    if (valid) {    /* a server the trace reports invalid is not kept */
        snprintf(g_server, sizeof g_server, "%s", ip);
        g_server_port = port;
    }
    char json[512] = "{\"server\":\"";
    json_text(json, sizeof json, ip);
    snprintf(json + strlen(json), sizeof json - strlen(json), "\",\"port\":%d,\"valid\":%s,\"localIp\":\"%s\"}",
            port, valid ? "true" : "false", local);
    (*env)->ReleaseStringUTFChars(env, sip, ip);
    si_print(env, "STUN trace %lld: %s", (long long)++g_stun_traces, json);
    jclass st = (*env)->GetObjectClass(env, g_stun_sink);
    jobject reason = result_enum(env, g_stun_sink, "getStunTraceResultEnum", valid ? 0 : 2);
    (*env)->CallVoidMethod(env, g_stun_sink, (*env)->GetMethodID(env, st, "OnResult",
            "(Lcom/daltadex/wme/WmeStunTraceResult;Ljava/lang/String;J)V"),
            reason, (*env)->NewStringUTF(env, json), g_stun_traces);
    return WME_S_OK;
}

JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_setTraceServerSink(JNIEnv *env, jclass cls,
        jobject server)
{
    keep(env, &g_trace_sink, server);
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_SetTraceServerOption(JNIEnv *env, jclass cls,
        jint option)
{
    g_trace_option = option;
    si_print(env, "trace server option %d", option);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_setTraceServerPortRange(JNIEnv *env, jclass cls,
        jint minPort, jint maxPort)
{
    if (minPort <= 0 || maxPort > 65535 || minPort > maxPort)
        return WME_E_INVALIDARG;
    g_port_min = minPort;
    g_port_max = maxPort;
    si_print(env, "trace server ports %d-%d", minPort, maxPort);
    return WME_S_OK;
}

static void trace_report(JNIEnv *env, const char *method, int code, const char *json)
{
    jclass cls = (*env)->GetObjectClass(env, g_trace_sink);
    jobject reason = result_enum(env, g_trace_sink, "getTraceServerResultEnum", code);
    (*env)->CallVoidMethod(env, g_trace_sink, (*env)->GetMethodID(env, cls, method,
            "(Lcom/daltadex/wme/WmeStunTraceResult;Ljava/lang/String;)V"), reason, (*env)->NewStringUTF(env, json));
    (*env)->DeleteLocalRef(env, cls);
}

/* Traces the first nodeCount nodes of a list of "host:port" items separated by commas, spaces or
 * semicolons: an early result after the first node, and a final one over all of them. */
JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_startTraceServer(JNIEnv *env, jclass cls,
        jstring nodeList, jint nodeCount)
{
    if (!g_trace_sink)
        return WME_E_FAIL;
    const char *list = (*env)->GetStringUTFChars(env, nodeList, NULL);
    char buf[1024], json[2048], early[512];
    snprintf(buf, sizeof buf, "%s", list);
    (*env)->ReleaseStringUTFChars(env, nodeList, list);
    snprintf(json, sizeof json, "{\"option\":%d,\"ports\":[%d,%d],\"nodes\":[", g_trace_option, g_port_min, g_port_max);
    int n = 0, usable = 0;
    char *save = NULL;
    for (char *item = strtok_r(buf, ", ;", &save); item && n < nodeCount; item = strtok_r(NULL, ", ;", &save)) {
        char *colon = strrchr(item, ':');
        int port = colon ? atoi(colon + 1) : 0;
        if (colon)
            *colon = 0;
        int valid = is_address(item) && port > 0 && port < 65536;
        char node[320] = "{\"node\":\"";
        json_text(node, sizeof node, item);
        snprintf(node + strlen(node), sizeof node - strlen(node), "\",\"port\":%d,\"usable\":%s}",
                port, valid ? "true" : "false");
        snprintf(json + strlen(json), sizeof json - strlen(json), "%s%s", n ? "," : "", node);
        if (n++ == 0) {
            snprintf(g_server, sizeof g_server, "%s", item);
            g_server_port = port;
            snprintf(early, sizeof early, "{\"option\":%d,\"ports\":[%d,%d],\"nodes\":[%s]}",
                    g_trace_option, g_port_min, g_port_max, node);
            trace_report(env, "OnEarlyTraceServerResult", valid ? 0 : 2, early);
        }
        usable += valid;
    }
    if (n == 0)
        return WME_E_INVALIDARG;
    strcat(json, "]}");
    g_trace_running = 1;
    g_last_usable = usable == n;
    si_print(env, "trace server run over %d node(s): %s", n, json);
    trace_report(env, "OnTraceServerResult", g_last_usable ? 0 : 2, json);
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_stopTraceServer(JNIEnv *env, jclass cls)
{
    if (!g_trace_running)
        return WME_E_FAIL;
    g_trace_running = 0;
    si_print(env, "trace server stopped");
    return WME_S_OK;
}

JNIEXPORT jlong JNICALL Java_com_daltadex_wme_NativeMediaSession_isLastTraceServerUsable(JNIEnv *env, jclass cls)
{
    return g_last_usable ? WME_S_OK : WME_E_FAIL;
}

JNIEXPORT jint JNICALL Java_com_daltadex_wme_NativeMediaSession_setProxyUsernamePassword(JNIEnv *env, jclass cls,
        jstring user, jstring password)
{
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    snprintf(g_proxy_user, sizeof g_proxy_user, "%s", u);
    (*env)->ReleaseStringUTFChars(env, user, u);
    g_has_credentials = g_proxy_user[0] != 0;
    si_print(env, g_has_credentials ? "proxy credentials stored for user %s" : "proxy credentials cleared%s",
            g_proxy_user);
    return 0;
}

/* Looks the proxies up for the last server handed to the engine (a STUN or trace server). */
JNIEXPORT void JNICALL Java_com_daltadex_wme_NativeMediaSession_reloadProxy(JNIEnv *env, jclass cls)
{
    jclass lc = (*env)->FindClass(env, "com/daltadex/wme/WmeProxyList");
    jobject list = (*env)->CallStaticObjectMethod(env, lc, (*env)->GetStaticMethodID(env, lc, "getWmeProxyList",
            "(Ljava/lang/String;I)Lcom/daltadex/wme/WmeProxyList;"), (*env)->NewStringUTF(env, g_server),
            g_server_port);
    if ((*env)->ExceptionCheck(env))
        return;
    jint n = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, lc, "length", "()I"));
    jmethodID addrAt = (*env)->GetMethodID(env, lc, "getAddressByIndex", "(I)Ljava/lang/String;");
    jmethodID typeAt = (*env)->GetMethodID(env, lc, "getTypeByIndex", "(I)Ljava/lang/String;");
    jmethodID ask = (*env)->GetStaticMethodID(env, lc, "onProxyCredentialRequired",
            "(Ljava/lang/String;ILjava/lang/String;)V");
    for (jint i = 0; i < n; i++) {
        jstring a = (*env)->CallObjectMethod(env, list, addrAt, i);
        jstring t = (*env)->CallObjectMethod(env, list, typeAt, i);
        const char *addr = (*env)->GetStringUTFChars(env, a, NULL);
        const char *type = (*env)->GetStringUTFChars(env, t, NULL);
        char host[256];
        snprintf(host, sizeof host, "%s", addr);
        char *colon = strrchr(host, ':');
        int port = colon ? atoi(colon + 1) : 0;
        if (colon)
            *colon = 0;
        if (!host[0])
            si_print(env, "proxy for %s:%d: %s", g_server, g_server_port, type);
        else if (g_has_credentials)
            si_print(env, "proxy for %s:%d: %s %s:%d, with the credentials of %s", g_server, g_server_port,
                    type, host, port, g_proxy_user);
        else {
            si_print(env, "proxy for %s:%d: %s %s:%d needs credentials", g_server, g_server_port, type, host, port);
            (*env)->CallStaticVoidMethod(env, lc, ask, (*env)->NewStringUTF(env, host), port, t);
        }
        (*env)->ReleaseStringUTFChars(env, a, addr);
        (*env)->ReleaseStringUTFChars(env, t, type);
    }
}
