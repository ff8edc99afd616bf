/*
 * Stand-in for the maker's VPN engine (VpnManagerJNI's natives), which is not rebuilt: it builds
 * no tunnel. It keeps the configuration that it is given and really tries the configured gateway,
 * on a thread of its own: a TCP connection to "host[:port]" (port 4500 when none is given) that
 * speaks the small line protocol of the gateway stand-in in stubs/vpngateway:
 *
 *   engine  -> "AUTH <group> <user> <password>\n" ("ATLAS ..." in atlas mode), fields hex-encoded
 *   gateway -> "OK\n", "OK WIPE\n" (the gateway asks for a data wipe), "FAIL <code> <reason>\n",
 *              or in atlas mode "ASK <hex JSON>\n": a clientAuthRequest for the user to answer;
 *              an atlas "OK" may end with " CONFIG <hex JSON>": the gateway's config push
 *
 * After "OK" the connection stays open as the session; when the gateway closes it, the engine
 * reports the connection as lost. The engine's state follows what happened: 2 connecting,
 * 4 connected, 5 failed (with the failure code and reason), 0 idle. atlasModeAuthenticate reports
 * each step to the listener that it is given, as GlobalVpnConnectionListener expects: state events
 * (main event 1) and the PERP events (main event 0) DISPLAY_UI for an "ASK", which setPerpResponse
 * answers, FAIL for a failed attempt, and on success AUTHENTICATION_SUCCESS, with the credentials
 * that the gateway accepted, SET_CONFIG with the gateway's config push when it sent one, and
 * SUCCESS.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/time.h>
#include "native.h"

#define VPN(name) Java_com_melletra_example_app_SecurityManager_VpnManagerJNI_##name

enum { STATE_IDLE = 0, STATE_CONNECTING = 2, STATE_DISCONNECTING = 3, STATE_CONNECTED = 4, STATE_FAILED = 5 };
enum { EVT_PERP = 0, EVT_VPN_STATE = 1 };
enum { PERP_FAIL = 0, PERP_DISPLAY_UI = 1, PERP_AUTHENTICATION_SUCCESS = 3, PERP_SET_CONFIG = 9, PERP_SUCCESS = 11 };
/* Failure codes: the gateway did not answer, answered something else than the protocol, or closed
 * the session. */
enum { FAIL_UNREACHABLE = 1, FAIL_PROTOCOL = 2, FAIL_LOST = 4 };

#define FIELD 512

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *g_vm;
static int g_initialized;

static char g_hostname[FIELD], g_group[FIELD], g_psk[FIELD], g_keystore_path[PATH_MAX_LEN];
static char g_ocsp_action[FIELD], g_ocsp_external[FIELD], g_ocsp_internal[FIELD];
static char g_p12_file[PATH_MAX_LEN], g_p12_password[FIELD], g_perp_data[4096];
static unsigned char g_server_cert[8192];
static size_t g_server_cert_len;
static int g_group_type, g_gateway_type, g_ike_version, g_ike_p1_mode, g_dh_group, g_suite_b;
static int g_pfs, g_extended_cert_validation, g_verbosity, g_dynamic_enrollment, g_atlas_sso, g_kerberos;

static int g_state = STATE_IDLE, g_failure_code, g_wipe_request, g_attempt;
static char g_failure_reason[FIELD], g_progress[FIELD];
static char g_user[FIELD], g_password[FIELD];
static jobject g_listener;
/* The attempt that waits for the user's answer to a DISPLAY_UI request (0 for none), and the
 * gateway session of the connected attempt (-1 for none). */
static pthread_cond_t g_answered = PTHREAD_COND_INITIALIZER;
static int g_waiting, g_session = -1;

static char g_candidate[FIELD];
static int g_has_candidate, g_forgot_pin;

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    char *c = jstring_dup(env, s);
    pthread_mutex_lock(&g_lock);
    snprintf(out, size, "%s", c);
    pthread_mutex_unlock(&g_lock);
    free(c);
}

static void set_state(int state, int code, const char *reason, const char *progress) {
    pthread_mutex_lock(&g_lock);
    g_state = state;
    g_failure_code = code;
    snprintf(g_failure_reason, sizeof g_failure_reason, "%s", reason ? reason : "");
    snprintf(g_progress, sizeof g_progress, "%s", progress);
    pthread_mutex_unlock(&g_lock);
}

/* One of the engine's numbers, read under the lock. */
static int locked_int(const int *value) {
    pthread_mutex_lock(&g_lock);
    int v = *value;
    pthread_mutex_unlock(&g_lock);
    return v;
}

/* Calls the listener's globalVpnConnectionCallback from the engine's thread, when there is one. */
static void notify(JNIEnv *env, jobject listener, int main_event, int sub_event, const char *payload) {
    if (!listener) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, cls, "globalVpnConnectionCallback", "(IILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, m, main_event, sub_event,
                           payload ? (*env)->NewStringUTF(env, payload) : NULL);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

static void hex_field(const char *in, char *out, size_t size) {
    size_t n = strlen(in);
    if (2 * n + 1 > size) n = (size - 1) / 2;
    to_hex((const unsigned char *) in, n, out);
}

/* One exchange with the gateway; fills the reply line, or returns 0 when none came. The socket
 * of an "OK" stays open as the session, in *session. */
static int ask_gateway(const char *hostport, const char *request, char *reply, size_t size, int *session) {
    char host[FIELD], port[16] = "4500";
    snprintf(host, sizeof host, "%s", hostport);
    char *colon = strrchr(host, ':');
    if (colon) {
        snprintf(port, sizeof port, "%s", colon + 1);
        *colon = 0;
    }
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (!host[0] || getaddrinfo(host, port, &hints, &res) != 0) return 0;
    int fd = -1, ok = 0;
    for (struct addrinfo *a = res; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    if (fd < 0) return 0;
    struct timeval timeout = {10, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    if (write(fd, request, strlen(request)) == (ssize_t) strlen(request)) {
        size_t got = 0;
        ssize_t n;
        while (got < size - 1 && (n = read(fd, reply + got, 1)) == 1 && reply[got] != '\n') got++;
        reply[got] = 0;
        ok = got > 0;
    }
    if (ok && !strncmp(reply, "OK", 2)) {
        *session = fd;
    } else {
        close(fd);
    }
    return ok;
}

static void json_escape(const char *in, char *out, size_t size) {
    size_t o = 0;
    for (; *in && o + 7 < size; in++) {
        unsigned char ch = (unsigned char) *in;
        if (ch == '"' || ch == '\\') { out[o++] = '\\'; out[o++] = ch; }
        else if (ch < 0x20) o += snprintf(out + o, size - o, "\\u%04x", ch);
        else out[o++] = ch;
    }
    out[o] = 0;
}

static void unhex(const char *in, char *out, size_t size) {
    size_t o = 0;
    for (; in[0] && in[1] && o + 1 < size; in += 2) {
        unsigned int b;
        sscanf(in, "%2x", &b);
        out[o++] = (char) b;
    }
    out[o] = 0;
}

/* Blocks until setPerpResponse answers this attempt; 0 when the attempt was given up meanwhile. */
static int wait_for_answer(int attempt) {
    pthread_mutex_lock(&g_lock);
    g_waiting = attempt;
    while (g_waiting == attempt && g_attempt == attempt) pthread_cond_wait(&g_answered, &g_lock);
    int answered = g_attempt == attempt;
    if (g_waiting == attempt) g_waiting = 0;
    pthread_mutex_unlock(&g_lock);
    return answered;
}

/* Waits on the session until the gateway closes it; then, unless the attempt was given up, the
 * connection is lost. */
static void watch_session(JNIEnv *env, jobject listener, int attempt, int fd) {
    struct timeval none = {0, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &none, sizeof none);
    char c;
    while (read(fd, &c, 1) == 1) {
    }
    pthread_mutex_lock(&g_lock);
    int current = g_attempt == attempt;
    if (current) g_session = -1;
    pthread_mutex_unlock(&g_lock);
    close(fd);
    if (current) {
        set_state(STATE_FAILED, FAIL_LOST, "The connection to the VPN gateway was lost.", "Connection lost.");
        notify(env, listener, EVT_VPN_STATE, STATE_FAILED, NULL);
    }
}

typedef struct {
    int attempt;
    int atlas;
} job_t;

static void *connect_thread(void *arg) {
    job_t job = *(job_t *) arg;
    free(arg);
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);

    char hostport[FIELD], request[4 * FIELD], group[2 * FIELD + 1], user[2 * FIELD + 1], pass[2 * FIELD + 1];
    char reply[8192], widgets[4 * FIELD], u[2 * FIELD], p[2 * FIELD];
    jobject listener = NULL;
    pthread_mutex_lock(&g_lock);
    if (job.atlas && g_listener) listener = (*env)->NewLocalRef(env, g_listener);
    pthread_mutex_unlock(&g_lock);
    notify(env, listener, EVT_VPN_STATE, STATE_CONNECTING, NULL);

    int answered, current, session = -1;
    for (;;) {
        pthread_mutex_lock(&g_lock);
        snprintf(hostport, sizeof hostport, "%s", g_hostname);
        hex_field(g_group, group, sizeof group);
        hex_field(g_user, user, sizeof user);
        hex_field(g_password, pass, sizeof pass);
        json_escape(g_user, u, sizeof u);
        json_escape(g_password, p, sizeof p);
        pthread_mutex_unlock(&g_lock);
        snprintf(request, sizeof request, "%s %s %s %s\n", job.atlas ? "ATLAS" : "AUTH",
                 group[0] ? group : "-", user[0] ? user : "-", pass[0] ? pass : "-");
        answered = ask_gateway(hostport, request, reply, sizeof reply, &session);
        memset(request, 0, sizeof request);
        current = locked_int(&g_attempt) == job.attempt;
        if (!current || !job.atlas || !answered || strncmp(reply, "ASK ", 4)) break;
        /* The gateway asks the user: the app shows the request, and its answer is tried next. */
        char ask[sizeof reply / 2];
        unhex(reply + 4, ask, sizeof ask);
        notify(env, listener, EVT_PERP, PERP_DISPLAY_UI, ask);
        if (!wait_for_answer(job.attempt)) {
            current = 0;
            break;
        }
    }
    if (!current && session >= 0) close(session);
    if (current) {
        if (!answered) {
            set_state(STATE_FAILED, FAIL_UNREACHABLE, "The VPN gateway did not answer.", "Connection failed.");
        } else if (!strncmp(reply, "OK", 2)) {
            pthread_mutex_lock(&g_lock);
            g_wipe_request = strstr(reply, "WIPE") != NULL;
            g_session = session;
            pthread_mutex_unlock(&g_lock);
            set_state(STATE_CONNECTED, 0, NULL, "Connected.");
            snprintf(widgets, sizeof widgets, "[{\"id\":\"username\",\"value\":\"%s\"},{\"id\":\"password\",\"value\":\"%s\"}]", u, p);
            notify(env, listener, EVT_PERP, PERP_AUTHENTICATION_SUCCESS, widgets);
            memset(widgets, 0, sizeof widgets);
            const char *config = strstr(reply, " CONFIG ");
            if (config) {
                char push[sizeof reply / 2];
                unhex(config + 8, push, sizeof push);
                notify(env, listener, EVT_PERP, PERP_SET_CONFIG, push);
            }
            notify(env, listener, EVT_PERP, PERP_SUCCESS, "{}");
        } else if (!strncmp(reply, "FAIL ", 5)) {
            int code = atoi(reply + 5);
            const char *reason = strchr(reply + 5, ' ');
            set_state(STATE_FAILED, code, reason ? reason + 1 : "", "Connection failed.");
        } else {
            set_state(STATE_FAILED, FAIL_PROTOCOL, "The VPN gateway gave an answer that is not understood.", "Connection failed.");
        }
        int state = locked_int(&g_state);
        if (state == STATE_FAILED) notify(env, listener, EVT_PERP, PERP_FAIL, "{}");
        notify(env, listener, EVT_VPN_STATE, state, NULL);
        if (state == STATE_CONNECTED) watch_session(env, listener, job.attempt, session);
    }
    memset(p, 0, sizeof p);
    if (listener) (*env)->DeleteLocalRef(env, listener);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Starts a new attempt with the kept credentials; an earlier attempt still running is disowned. */
/* Gives up the current attempt: its thread stops waiting, and its session is closed. Called locked. */
static void give_up_attempt(void) {
    g_attempt++;
    if (g_session >= 0) shutdown(g_session, SHUT_RDWR);
    g_session = -1;
    pthread_cond_broadcast(&g_answered);
}

static void start_attempt(JNIEnv *env, int atlas) {
    (*env)->GetJavaVM(env, &g_vm);
    job_t *job = malloc(sizeof *job);
    pthread_mutex_lock(&g_lock);
    give_up_attempt();
    job->attempt = g_attempt;
    job->atlas = atlas;
    g_wipe_request = 0;
    pthread_mutex_unlock(&g_lock);
    set_state(STATE_CONNECTING, 0, NULL, "Contacting the VPN gateway...");
    pthread_t t;
    pthread_create(&t, NULL, connect_thread, job);
    pthread_detach(t);
}

static void keep_credentials(JNIEnv *env, jstring user, jbyteArray password) {
    char *u = jstring_dup(env, user);
    pthread_mutex_lock(&g_lock);
    snprintf(g_user, sizeof g_user, "%s", u);
    g_password[0] = 0;
    if (password) {
        jsize n = (*env)->GetArrayLength(env, password);
        if (n >= (jsize) sizeof g_password) n = sizeof g_password - 1;
        (*env)->GetByteArrayRegion(env, password, 0, n, (jbyte *) g_password);
        g_password[n] = 0;
    }
    pthread_mutex_unlock(&g_lock);
    free(u);
}

JNIEXPORT void JNICALL VPN(initLibrary)(JNIEnv *env, jclass c) {
    (*env)->GetJavaVM(env, &g_vm);
    g_initialized = 1;
}

JNIEXPORT void JNICALL VPN(authenticate)(JNIEnv *env, jclass c, jstring user, jbyteArray password) {
    keep_credentials(env, user, password);
    start_attempt(env, 0);
}

JNIEXPORT void JNICALL VPN(atlasModeAuthenticate)(JNIEnv *env, jclass c, jstring user, jbyteArray password, jobject listener) {
    keep_credentials(env, user, password);
    pthread_mutex_lock(&g_lock);
    if (g_listener) (*env)->DeleteGlobalRef(env, g_listener);
    g_listener = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    pthread_mutex_unlock(&g_lock);
    start_attempt(env, 1);
}

JNIEXPORT void JNICALL VPN(atlasDoReconnect)(JNIEnv *env, jclass c) {
    start_attempt(env, 1);
}

JNIEXPORT void JNICALL VPN(cancelCurrentConnection)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_lock);
    give_up_attempt();
    pthread_mutex_unlock(&g_lock);
    set_state(STATE_IDLE, 0, NULL, "");
}

/* One string member of a JSON object text, through the platform's org.json; "" when absent. */
static void json_member(JNIEnv *env, jstring json, const char *key, char *out, size_t size) {
    out[0] = 0;
    jclass cls = (*env)->FindClass(env, "org/json/JSONObject");
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), json);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID opt = (*env)->GetMethodID(env, cls, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallObjectMethod(env, obj, opt, (*env)->NewStringUTF(env, key));
    char *v = jstring_dup(env, value);
    snprintf(out, size, "%s", v);
    free(v);
}

/* The answer to the DISPLAY_UI request that an attempt waits for: the credentials that it holds
 * ({"username": .., "password": ..}) are tried next; a null answer tries the kept ones again. */
JNIEXPORT void JNICALL VPN(setPerpResponse)(JNIEnv *env, jclass c, jstring response) {
    char user[FIELD], pass[FIELD];
    if (response) {
        json_member(env, response, "username", user, sizeof user);
        json_member(env, response, "password", pass, sizeof pass);
    }
    pthread_mutex_lock(&g_lock);
    if (response && user[0]) snprintf(g_user, sizeof g_user, "%s", user);
    if (response && pass[0]) snprintf(g_password, sizeof g_password, "%s", pass);
    g_waiting = 0;
    pthread_cond_broadcast(&g_answered);
    pthread_mutex_unlock(&g_lock);
    memset(pass, 0, sizeof pass);
}

JNIEXPORT jboolean JNICALL VPN(isConnected)(JNIEnv *env, jclass c) {
    int s = locked_int(&g_state);
    return s == STATE_CONNECTED ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL VPN(isConnecting)(JNIEnv *env, jclass c) {
    int s = locked_int(&g_state);
    return s == STATE_CONNECTING ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL VPN(getState)(JNIEnv *env, jclass c) {
    int s = locked_int(&g_state);
    return s;
}

JNIEXPORT jint JNICALL VPN(getFailureCode)(JNIEnv *env, jclass c) {
    int code = locked_int(&g_failure_code);
    return code;
}

static jstring locked_string(JNIEnv *env, const char *s) {
    pthread_mutex_lock(&g_lock);
    jstring out = s[0] ? (*env)->NewStringUTF(env, s) : NULL;
    pthread_mutex_unlock(&g_lock);
    return out;
}

JNIEXPORT jstring JNICALL VPN(getFailureReason)(JNIEnv *env, jclass c) {
    return locked_string(env, g_failure_reason);
}

JNIEXPORT jstring JNICALL VPN(getProgress)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_lock);
    jstring out = (*env)->NewStringUTF(env, g_progress);
    pthread_mutex_unlock(&g_lock);
    return out;
}

JNIEXPORT jboolean JNICALL VPN(getWipeRequest)(JNIEnv *env, jclass c) {
    int wipe = locked_int(&g_wipe_request);
    return wipe ? JNI_TRUE : JNI_FALSE;
}

/* ---- configuration ---- */

JNIEXPORT void JNICALL VPN(setHostname)(JNIEnv *env, jclass c, jstring s) { copy_jstring(env, s, g_hostname, sizeof g_hostname); }
JNIEXPORT void JNICALL VPN(setPreSharedKey)(JNIEnv *env, jclass c, jstring s) { copy_jstring(env, s, g_psk, sizeof g_psk); }
JNIEXPORT void JNICALL VPN(setGroupString)(JNIEnv *env, jclass c, jstring s, jint type) {
    copy_jstring(env, s, g_group, sizeof g_group);
    g_group_type = type;
}
JNIEXPORT void JNICALL VPN(setKeyStorePath)(JNIEnv *env, jclass c, jstring s) { copy_jstring(env, s, g_keystore_path, sizeof g_keystore_path); }
JNIEXPORT void JNICALL VPN(setPerpData)(JNIEnv *env, jclass c, jstring s) { copy_jstring(env, s, g_perp_data, sizeof g_perp_data); }
JNIEXPORT void JNICALL VPN(setOcspAction)(JNIEnv *env, jclass c, jstring s) { copy_jstring(env, s, g_ocsp_action, sizeof g_ocsp_action); }
JNIEXPORT void JNICALL VPN(setOcspExternal)(JNIEnv *env, jclass c, jstring s) { copy_jstring(env, s, g_ocsp_external, sizeof g_ocsp_external); }
JNIEXPORT void JNICALL VPN(setOcspInternal)(JNIEnv *env, jclass c, jstring s) { copy_jstring(env, s, g_ocsp_internal, sizeof g_ocsp_internal); }
JNIEXPORT void JNICALL VPN(setP12File)(JNIEnv *env, jclass c, jstring s) { copy_jstring(env, s, g_p12_file, sizeof g_p12_file); }
JNIEXPORT void JNICALL VPN(setP12Password)(JNIEnv *env, jclass c, jstring s) { copy_jstring(env, s, g_p12_password, sizeof g_p12_password); }
JNIEXPORT void JNICALL VPN(setServerCertificateBase64)(JNIEnv *env, jclass c, jbyteArray pem) {
    pthread_mutex_lock(&g_lock);
    g_server_cert_len = 0;
    if (pem) {
        jsize n = (*env)->GetArrayLength(env, pem);
        if (n > (jsize) sizeof g_server_cert) n = sizeof g_server_cert;
        (*env)->GetByteArrayRegion(env, pem, 0, n, (jbyte *) g_server_cert);
        g_server_cert_len = n;
    }
    pthread_mutex_unlock(&g_lock);
}
JNIEXPORT void JNICALL VPN(setVpnGatewayType)(JNIEnv *env, jclass c, jint v) { g_gateway_type = v; }
JNIEXPORT void JNICALL VPN(setIkeVersion)(JNIEnv *env, jclass c, jint v) { g_ike_version = v; }
JNIEXPORT void JNICALL VPN(setIkeP1Mode)(JNIEnv *env, jclass c, jint v) { g_ike_p1_mode = v; }
JNIEXPORT void JNICALL VPN(setDHGroupInt)(JNIEnv *env, jclass c, jint v) { g_dh_group = v; }
JNIEXPORT void JNICALL VPN(setSuiteBInt)(JNIEnv *env, jclass c, jint v) { g_suite_b = v; }
JNIEXPORT void JNICALL VPN(setEnablePfs)(JNIEnv *env, jclass c, jboolean v) { g_pfs = v; }
JNIEXPORT void JNICALL VPN(setEnableExtendedCertValidation)(JNIEnv *env, jclass c, jboolean v) { g_extended_cert_validation = v; }
JNIEXPORT void JNICALL VPN(setVerbosity)(JNIEnv *env, jclass c, jint v) { g_verbosity = v; }
JNIEXPORT void JNICALL VPN(setDynamicCertEnrollment)(JNIEnv *env, jclass c, jint v) { g_dynamic_enrollment = v; }
JNIEXPORT void JNICALL VPN(setEnableAtlasSSO)(JNIEnv *env, jclass c, jboolean v) { g_atlas_sso = v; }
JNIEXPORT void JNICALL VPN(setKerberosEnabled)(JNIEnv *env, jclass c) { g_kerberos = 1; }

/* ---- the candidate credential and the forgot-PIN flag, kept in memory ---- */

JNIEXPORT void JNICALL VPN(cacheCandidateCredentialForAtlasJNI)(JNIEnv *env, jclass c, jstring s) {
    copy_jstring(env, s, g_candidate, sizeof g_candidate);
    g_has_candidate = 1;
}

JNIEXPORT jstring JNICALL VPN(getCachedCandidateCredentialForAtlasJNI)(JNIEnv *env, jclass c) {
    return g_has_candidate ? (*env)->NewStringUTF(env, g_candidate) : NULL;
}

JNIEXPORT void JNICALL VPN(clearCachedCandidateCredentialForAtlasJNI)(JNIEnv *env, jclass c) {
    memset(g_candidate, 0, sizeof g_candidate);
    g_has_candidate = 0;
}

JNIEXPORT jboolean JNICALL VPN(hasCachedCandidateCredentialForAtlasJNI)(JNIEnv *env, jclass c) {
    return g_has_candidate ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL VPN(inForgotPinRecoveryRequestJNI)(JNIEnv *env, jclass c) { return g_forgot_pin ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT void JNICALL VPN(setInForgotPinRecoveryRequestJNI)(JNIEnv *env, jclass c) { g_forgot_pin = 1; }
JNIEXPORT void JNICALL VPN(clearInForgotPinRecoveryRequestJNI)(JNIEnv *env, jclass c) { g_forgot_pin = 0; }
