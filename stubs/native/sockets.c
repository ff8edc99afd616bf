/*
 * Stand-in for the maker's socket-interception layer (SocketsLayers' natives), which is not
 * rebuilt here. It intercepts no traffic: it keeps the layers that are asked for, the SSL trust
 * points that it is given (each checked to be a DER certificate) and the block flags, and reports
 * them as they are.
 */
#include <jni.h>
#include <openssl/x509.h>
#include "native.h"

#define SL(name) Java_com_melletra_example_app_SecurityManager_SocketsLayers_##name

#define MAX_TRUST_POINTS 64

static int g_layers = 0;
static int g_initialized = 0;
static int g_block_tcp = 0;
static int g_block_udp = 0;
static X509 *g_trust_points[MAX_TRUST_POINTS];
static int g_trust_count = 0;

JNIEXPORT void JNICALL SL(initLayers)(JNIEnv *env, jclass c, jint services) {
    g_layers = services;
    g_initialized = 1;
}

JNIEXPORT void JNICALL SL(initSecondaryProcess)(JNIEnv *env, jclass c) {
    g_initialized = 1;
}

JNIEXPORT jboolean JNICALL SL(isInitialized)(JNIEnv *env, jclass c) {
    return g_initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL SL(enableSslBlockTCP)(JNIEnv *env, jclass c) {
    g_block_tcp = 1;
}

JNIEXPORT void JNICALL SL(enableSslBlockUDP)(JNIEnv *env, jclass c) {
    g_block_udp = 1;
}

/* 0 when the bytes are a DER certificate, now trusted; -1 otherwise. */
JNIEXPORT jint JNICALL SL(addSslTrustPoint)(JNIEnv *env, jclass c, jbyteArray der) {
    if (der == NULL || g_trust_count == MAX_TRUST_POINTS) return -1;
    jsize n = (*env)->GetArrayLength(env, der);
    jbyte *bytes = (*env)->GetByteArrayElements(env, der, NULL);
    const unsigned char *p = (const unsigned char *) bytes;
    X509 *cert = d2i_X509(NULL, &p, n);
    (*env)->ReleaseByteArrayElements(env, der, bytes, JNI_ABORT);
    if (cert == NULL) return -1;
    g_trust_points[g_trust_count++] = cert;
    return 0;
}
