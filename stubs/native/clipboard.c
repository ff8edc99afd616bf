/*
 * Stand-in for the maker's secure clipboard natives (com.melletra.io.Clipboard). The work is real
 * and done by OpenSSL's libcrypto: what the app copies is sealed with AES-256-GCM under a key that
 * is kept with the keystore ("<keystore>.clipkey"), and written to the platform clipboard as text:
 * a marker and the Base64 of iv | ciphertext | tag. Text without the marker, or that does not
 * open under this key, came from outside the app and is handed back as it is.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include "native.h"

#define CLIP(name) Java_com_melletra_io_Clipboard_##name

#define KEY_LEN 32
#define IV_LEN 12
#define TAG_LEN 16
static const char MARKER[] = "MAPCLIP:";

static jbyteArray bytes_out(JNIEnv *env, const unsigned char *data, size_t len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

/* The marker and the Base64 of the sealed text; NULL without a keystore to keep the key. */
static jbyteArray seal_text(JNIEnv *env, jbyteArray plain) {
    unsigned char key[KEY_LEN];
    if (!plain || !keystore_clipboard_key(key)) return NULL;
    jsize n = (*env)->GetArrayLength(env, plain);
    unsigned char *in = malloc(n + 1), *sealed = malloc(n + IV_LEN + TAG_LEN);
    (*env)->GetByteArrayRegion(env, plain, 0, n, (jbyte *) in);
    int ok = gcm_seal(key, in, n, sealed);
    jbyteArray out = NULL;
    if (ok) {
        size_t total = n + IV_LEN + TAG_LEN, b64 = 4 * ((total + 2) / 3);
        unsigned char *text = malloc(sizeof MARKER - 1 + b64 + 1);
        memcpy(text, MARKER, sizeof MARKER - 1);
        EVP_EncodeBlock(text + sizeof MARKER - 1, sealed, total);
        out = bytes_out(env, text, sizeof MARKER - 1 + b64);
        free(text);
    }
    OPENSSL_cleanse(key, sizeof key);
    OPENSSL_cleanse(in, n);
    free(in);
    free(sealed);
    return out;
}

/* The plain text of sealed text; other text as it is. */
static jbyteArray open_text(JNIEnv *env, jbyteArray text) {
    if (!text) return NULL;
    jsize n = (*env)->GetArrayLength(env, text);
    unsigned char *in = malloc(n + 1), key[KEY_LEN];
    (*env)->GetByteArrayRegion(env, text, 0, n, (jbyte *) in);
    in[n] = 0;
    jbyteArray out = text;
    size_t m = sizeof MARKER - 1;
    if ((size_t) n > m && !memcmp(in, MARKER, m) && (n - m) % 4 == 0 && keystore_clipboard_key(key)) {
        unsigned char *sealed = malloc((n - m) / 4 * 3 + 1), *plain = NULL;
        int len = EVP_DecodeBlock(sealed, in + m, n - m);
        if (len > 0 && in[n - 1] == '=') len -= (in[n - 2] == '=') ? 2 : 1;
        if (len >= IV_LEN + TAG_LEN) {
            int body = len - IV_LEN - TAG_LEN;
            plain = malloc(body + 1);
            int ok = gcm_open(key, sealed, len, plain);
            if (ok) out = bytes_out(env, plain, body);
            OPENSSL_cleanse(plain, body);
        }
        free(plain);
        free(sealed);
        OPENSSL_cleanse(key, sizeof key);
    }
    free(in);
    return out;
}

JNIEXPORT jbyteArray JNICALL CLIP(encryptData)(JNIEnv *env, jclass c, jbyteArray plain) {
    return seal_text(env, plain);
}

JNIEXPORT jbyteArray JNICALL CLIP(decryptData)(JNIEnv *env, jclass c, jbyteArray text) {
    return open_text(env, text);
}

/* Leaving the app: what it copied in plain goes out sealed. Sealed text stays as it is. */
JNIEXPORT jbyteArray JNICALL CLIP(processClipboardOnLeaveJNI)(JNIEnv *env, jclass c, jbyteArray text) {
    jsize n = text ? (*env)->GetArrayLength(env, text) : 0;
    jbyte head[sizeof MARKER - 1];
    if ((size_t) n >= sizeof MARKER - 1) {
        (*env)->GetByteArrayRegion(env, text, 0, sizeof MARKER - 1, head);
        if (!memcmp(head, MARKER, sizeof MARKER - 1)) return NULL;
    }
    return seal_text(env, text);
}

/* Coming back: sealed text opens again; what another app copied is left alone. */
JNIEXPORT jbyteArray JNICALL CLIP(processClipboardOnEnterJNI)(JNIEnv *env, jclass c, jbyteArray text) {
    jbyteArray out = open_text(env, text);
    return out == text ? NULL : out;
}
