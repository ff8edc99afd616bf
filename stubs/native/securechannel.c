/*
 * Stand-in for the maker's secure-channel natives of SecureFileTransferDH, which no registry
 * serves. The work is real and done by OpenSSL's libcrypto: an X25519 key agreement per pair id,
 * a session key derived from it with SHA-256, and AES-256-GCM. A file is encrypted under a fresh
 * file key; the "session id" that travels with it is that file key, sealed under the session key.
 * The multi-process data is the keystore's session, sealed under the session key: for the open
 * keystore, or, in the SSO form, for the holder of a valid SSO ticket.
 *
 * One process may hold both ends of a pair (the sender and the receiver use the same pair id), so
 * each pair keeps its server side and its client side apart.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include "native.h"

#define DH(name) Java_com_melletra_example_app_securechannel_SecureFileTransferDH_##name

#define MAX_PAIRS 64
#define KEY_LEN 32
#define IV_LEN 12
#define TAG_LEN 16
#define ERR_PIN_INVALID 4

typedef struct {
    char id[512];
    EVP_PKEY *server_key, *client_key;
    unsigned char server_secret[KEY_LEN], client_secret[KEY_LEN];
    int has_server_secret, has_client_secret;
} pair_t;

static pair_t g_pairs[MAX_PAIRS];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* The pair of the id, made when missing; NULL when the table is full. Call under g_lock. */
static pair_t *pair_of(JNIEnv *env, jstring jid) {
    char *id = jstring_dup(env, jid);
    pair_t *found = NULL, *free_slot = NULL;
    for (int i = 0; i < MAX_PAIRS && !found; i++) {
        if (g_pairs[i].id[0] && !strcmp(g_pairs[i].id, id)) found = &g_pairs[i];
        else if (!g_pairs[i].id[0] && !free_slot) free_slot = &g_pairs[i];
    }
    if (!found && free_slot) {
        found = free_slot;
        snprintf(found->id, sizeof found->id, "%s", id);
    }
    free(id);
    return found;
}

static void pair_free(pair_t *p) {
    EVP_PKEY_free(p->server_key);
    EVP_PKEY_free(p->client_key);
    OPENSSL_cleanse(p, sizeof *p);
}

static EVP_PKEY *new_key(void) {
    EVP_PKEY *key = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_X25519, NULL);
    if (ctx && EVP_PKEY_keygen_init(ctx) > 0) EVP_PKEY_keygen(ctx, &key);
    EVP_PKEY_CTX_free(ctx);
    return key;
}

static jbyteArray public_bytes(JNIEnv *env, EVP_PKEY *key) {
    unsigned char pub[KEY_LEN];
    size_t len = sizeof pub;
    if (!key || EVP_PKEY_get_raw_public_key(key, pub, &len) <= 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *) pub);
    return out;
}

/* The session key: SHA-256 of the X25519 secret of own key and the peer's public key. */
static int derive(JNIEnv *env, EVP_PKEY *own, jbyteArray peer_pub, unsigned char *out) {
    if (!own || !peer_pub || (*env)->GetArrayLength(env, peer_pub) != KEY_LEN) return 0;
    unsigned char raw[KEY_LEN], secret[KEY_LEN];
    size_t len = sizeof secret;
    (*env)->GetByteArrayRegion(env, peer_pub, 0, KEY_LEN, (jbyte *) raw);
    EVP_PKEY *peer = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, raw, KEY_LEN);
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(own, NULL);
    int ok = peer && ctx && EVP_PKEY_derive_init(ctx) > 0 && EVP_PKEY_derive_set_peer(ctx, peer) > 0
             && EVP_PKEY_derive(ctx, secret, &len) > 0;
    if (ok) SHA256(secret, len, out);
    OPENSSL_cleanse(secret, sizeof secret);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(peer);
    return ok;
}

/* AES-256-GCM: out gets iv | ciphertext | tag, len + IV_LEN + TAG_LEN bytes. */
int gcm_seal(const unsigned char *key, const unsigned char *in, size_t len, unsigned char *out) {
    int n, ok;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    ok = RAND_bytes(out, IV_LEN) == 1
         && EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, out) == 1
         && EVP_EncryptUpdate(ctx, out + IV_LEN, &n, in, len) == 1
         && EVP_EncryptFinal_ex(ctx, out + IV_LEN + n, &n) == 1
         && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, out + IV_LEN + len) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

/* The inverse of gcm_seal; 0 when the data was changed or the key is not the one that sealed it. */
int gcm_open(const unsigned char *key, const unsigned char *in, size_t len, unsigned char *out) {
    int n, ok;
    if (len < IV_LEN + TAG_LEN) return 0;
    size_t body = len - IV_LEN - TAG_LEN;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    ok = EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, in) == 1
         && EVP_DecryptUpdate(ctx, out, &n, in + IV_LEN, body) == 1
         && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, (void *) (in + IV_LEN + body)) == 1
         && EVP_DecryptFinal_ex(ctx, out + n, &n) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, size_t len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

static unsigned char *from_java(JNIEnv *env, jbyteArray arr, size_t *len) {
    if (!arr) return NULL;
    *len = (*env)->GetArrayLength(env, arr);
    unsigned char *data = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *) data);
    data[*len] = 0;
    return data;
}

JNIEXPORT jbyteArray JNICALL DH(getServerPublicKey)(JNIEnv *env, jclass c, jstring id) {
    pthread_mutex_lock(&g_lock);
    pair_t *p = pair_of(env, id);
    jbyteArray out = NULL;
    if (p) {
        EVP_PKEY_free(p->server_key);
        p->server_key = new_key();
        p->has_server_secret = 0;
        out = public_bytes(env, p->server_key);
    }
    pthread_mutex_unlock(&g_lock);
    return out;
}

JNIEXPORT jbyteArray JNICALL DH(getClientPublicKey)(JNIEnv *env, jclass c, jstring id, jbyteArray server_pub) {
    pthread_mutex_lock(&g_lock);
    pair_t *p = pair_of(env, id);
    jbyteArray out = NULL;
    if (p) {
        EVP_PKEY_free(p->client_key);
        p->client_key = new_key();
        p->has_client_secret = derive(env, p->client_key, server_pub, p->client_secret);
        if (p->has_client_secret) out = public_bytes(env, p->client_key);
    }
    pthread_mutex_unlock(&g_lock);
    return out;
}

JNIEXPORT jboolean JNICALL DH(calculateServerSessionKey)(JNIEnv *env, jclass c, jstring id, jbyteArray client_pub) {
    pthread_mutex_lock(&g_lock);
    pair_t *p = pair_of(env, id);
    int ok = p && (p->has_server_secret = derive(env, p->server_key, client_pub, p->server_secret));
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL DH(freePendingConnection)(JNIEnv *env, jclass c, jstring id) {
    pthread_mutex_lock(&g_lock);
    pair_t *p = pair_of(env, id);
    if (p) pair_free(p);
    pthread_mutex_unlock(&g_lock);
}

/* Copies one of the pair's session keys; 0 when that side has none. */
static int session_key(JNIEnv *env, jstring id, int server_side, unsigned char *key) {
    pthread_mutex_lock(&g_lock);
    pair_t *p = pair_of(env, id);
    int ok = p && (server_side ? p->has_server_secret : p->has_client_secret);
    if (ok) memcpy(key, server_side ? p->server_secret : p->client_secret, KEY_LEN);
    pthread_mutex_unlock(&g_lock);
    return ok;
}

/* The sender's side: dest gets the file sealed under a new file key; returns that key sealed under the session key. */
JNIEXPORT jbyteArray JNICALL DH(encryptFile)(JNIEnv *env, jclass c, jstring id, jstring src, jstring dst) {
    unsigned char key[KEY_LEN], file_key[KEY_LEN], sealed_key[KEY_LEN + IV_LEN + TAG_LEN];
    unsigned char *data = NULL, *sealed = NULL;
    size_t len;
    jbyteArray out = NULL;
    char *s = jstring_dup(env, src), *d = jstring_dup(env, dst);
    if (session_key(env, id, 0, key) && read_file(s, &data, &len) && RAND_bytes(file_key, KEY_LEN) == 1) {
        sealed = malloc(len + IV_LEN + TAG_LEN);
        if (gcm_seal(file_key, data, len, sealed) && write_file(d, sealed, len + IV_LEN + TAG_LEN)
            && gcm_seal(key, file_key, KEY_LEN, sealed_key))
            out = to_java(env, sealed_key, sizeof sealed_key);
    }
    OPENSSL_cleanse(key, sizeof key);
    OPENSSL_cleanse(file_key, sizeof file_key);
    free(data);
    free(sealed);
    free(s);
    free(d);
    return out;
}

/* The receiver's side: false when the session, the sealed key or the file does not check out. */
JNIEXPORT jboolean JNICALL DH(decryptFile)(JNIEnv *env, jclass c, jstring id, jstring src, jstring dst, jbyteArray session) {
    unsigned char key[KEY_LEN], file_key[KEY_LEN + IV_LEN + TAG_LEN];
    unsigned char *data = NULL, *plain = NULL, *sealed_key;
    size_t len, key_len = 0;
    int ok = 0;
    char *s = jstring_dup(env, src), *d = jstring_dup(env, dst);
    sealed_key = from_java(env, session, &key_len);
    if (sealed_key && key_len == KEY_LEN + IV_LEN + TAG_LEN && session_key(env, id, 1, key)
        && gcm_open(key, sealed_key, key_len, file_key) && read_file(s, &data, &len)
        && len >= IV_LEN + TAG_LEN) {
        plain = malloc(len);
        ok = gcm_open(file_key, data, len, plain) && write_file(d, plain, len - IV_LEN - TAG_LEN);
    }
    OPENSSL_cleanse(key, sizeof key);
    OPENSSL_cleanse(file_key, sizeof file_key);
    free(sealed_key);
    free(data);
    free(plain);
    free(s);
    free(d);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The primary's side: the keystore's session, sealed under the pair's session key. */
static jbyteArray seal_session(JNIEnv *env, jstring id, int require_open) {
    unsigned char key[KEY_LEN];
    char session[2 * PATH_MAX_LEN];
    jbyteArray out = NULL;
    if (keystore_session(session, sizeof session, require_open) && session_key(env, id, 1, key)) {
        size_t len = strlen(session);
        unsigned char *sealed = malloc(len + IV_LEN + TAG_LEN);
        if (gcm_seal(key, (unsigned char *) session, len, sealed)) out = to_java(env, sealed, len + IV_LEN + TAG_LEN);
        free(sealed);
    }
    OPENSSL_cleanse(key, sizeof key);
    OPENSSL_cleanse(session, sizeof session);
    return out;
}

/* The secondary's side: opens the keystore with the session that the primary sealed. */
static jboolean resume_session(JNIEnv *env, jstring id, jbyteArray data) {
    unsigned char key[KEY_LEN];
    size_t len = 0;
    int ok = 0;
    unsigned char *sealed = from_java(env, data, &len);
    if (sealed && len > IV_LEN + TAG_LEN && session_key(env, id, 0, key)) {
        unsigned char *session = calloc(1, len);
        ok = gcm_open(key, sealed, len, session) && keystore_resume((char *) session);
        OPENSSL_cleanse(session, len);
        free(session);
    }
    OPENSSL_cleanse(key, sizeof key);
    free(sealed);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL DH(getMultiProcessData)(JNIEnv *env, jclass c, jstring id) {
    return seal_session(env, id, 1);
}

JNIEXPORT jboolean JNICALL DH(setMultiProcessData)(JNIEnv *env, jclass c, jstring id, jbyteArray data) {
    return resume_session(env, id, data);
}

/* As getMultiProcessData, for the holder of this app's valid SSO ticket, which stands for the login. */
JNIEXPORT jbyteArray JNICALL DH(getMultiProcessDataSSO)(JNIEnv *env, jclass c, jstring id, jbyteArray ticket, jstring login) {
    size_t len = 0;
    unsigned char *t = from_java(env, ticket, &len);
    char *name = jstring_dup(env, login);
    int valid = t && keystore_sso_ticket_valid(name, (char *) t, len);
    free(t);
    free(name);
    if (!valid) {
        throw_keystore_exception(env, ERR_PIN_INVALID, "Invalid SSO ticket.");
        return NULL;
    }
    return seal_session(env, id, 0);
}

/* unique_id is the sealed session that the other side returned for the ticket. */
JNIEXPORT jboolean JNICALL DH(setMultiProcessDataSSO)(JNIEnv *env, jclass c, jstring id, jbyteArray unique_id, jbyteArray ticket) {
    return resume_session(env, id, unique_id);
}
