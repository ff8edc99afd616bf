/*
 * Stand-in for the maker's native keystore library (libmssmap, libstlport_shared, libMAP), which
 * no registry serves. It keeps the keystore's bookkeeping for real, as KeystoreManagerJNI's
 * callers rely on it: a salted SHA-256 digest of the passphrase, the failure counter and locked
 * flag, the passphrase's age and history, the recovery passphrase, the user name, blobs and SSO
 * tickets. It claims no encryption: blobs are plain files beside the keystore.
 *
 * The keystore file is text, one "key=value" a line. Private blobs live in "<keystore>.blobs/",
 * public ones in "<keystore>.public/", each file named by the hex of the blob's name.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <dirent.h>
#include <sys/stat.h>
#include <openssl/sha.h>
#include <openssl/rand.h>
#include "native.h"

#define KS_CLASS(name) Java_com_melletra_example_app_SecurityManager_KeystoreManagerJNI_##name

/* Error codes of IKeystoreManagerException. */
#define ERR_UNKNOWN 1
#define ERR_OLD_PIN_INVALID 2
#define ERR_PIN_INVALID 4
#define ERR_PASS_IS_NOT_NEW 11
#define ERR_REQUIRE_PASS_UPDATE 12
#define ERR_WARN_PASS_EXPIRY 13
#define ERR_USER_LOCKED_OUT 14
#define ERR_NOT_FOUND 16
#define ERR_KEYSTORE_MISSING 18
#define ERR_SSO_UNINITIALIZED 19

/* Rule ids of doInitLibraryJNI. */
enum { RULE_UNIQUE, RULE_UNITS_REQUIRE, RULE_UNITS_WARN, RULE_EXPIRATION_UNITS, RULE_MIN_LENGTH,
       RULE_MAX_FAILS, RULE_UNAME_CASE_INSENSITIVE, RULE_COUNT };

#define DIGEST_HEX 65
#define MAX_HISTORY 32

typedef struct {
    char salt[33];
    char digest[DIGEST_HEX];
    int fails;
    int locked;
    long created;
    int headless;
    char user[256];
    char rec_digest[DIGEST_HEX];
    char history[MAX_HISTORY][DIGEST_HEX];
    int history_count;
} keystore_t;

static int g_rules[RULE_COUNT];
static int g_open = 0;
static char g_path[PATH_MAX_LEN] = "";
/* Services of SecurityPolicyManager's mask: those that initServices names, and the passphrase and
 * data-at-rest services, which the first opening of the keystore brings up. */
#define SERVICES_OF_KEYSTORE (1 | 2 | 8)
static int g_services = 0;
static int g_fips = 0;
static int g_hooked = 0;
static char g_blacklist[16][PATH_MAX_LEN];
static int g_blacklist_count = 0;
static char g_log_dir[PATH_MAX_LEN] = "";
static char g_user[256] = "";
static char g_sso_path[PATH_MAX_LEN] = "";
static int g_sso_lifetime = 0;
static int g_federated = 0;
static int g_federation_wiped = 0;

/* ---- helpers shared with the other stand-ins ---- */

void throw_keystore_exception(JNIEnv *env, int code, const char *msg) {
    jclass cls = (*env)->FindClass(env, "com/melletra/security/app/IKeystoreManagerException");
    if (cls == NULL) return;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    jobject ex = (*env)->NewObject(env, cls, ctor, code, jmsg);
    (*env)->Throw(env, (jthrowable) ex);
}

void to_hex(const unsigned char *in, size_t len, char *out) {
    static const char digits[] = "0123456789abcdef";
    for (size_t i = 0; i < len; i++) {
        out[2 * i] = digits[in[i] >> 4];
        out[2 * i + 1] = digits[in[i] & 15];
    }
    out[2 * len] = 0;
}

/* A Java string as a malloc'ed UTF-8 C string; "" for null. */
char *jstring_dup(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* A Java char[] as a malloc'ed UTF-8 C string; "" for null. */
static char *jchars_dup(JNIEnv *env, jcharArray arr) {
    if (arr == NULL) return strdup("");
    jsize n = (*env)->GetArrayLength(env, arr);
    jchar *chars = (*env)->GetCharArrayElements(env, arr, NULL);
    jstring s = (*env)->NewString(env, chars, n);
    (*env)->ReleaseCharArrayElements(env, arr, chars, JNI_ABORT);
    return jstring_dup(env, s);
}

static void wipe_free(char *s) {
    if (s) {
        memset(s, 0, strlen(s));
        free(s);
    }
}

int read_file(const char *path, unsigned char **data, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    *data = malloc(n > 0 ? n : 1);
    *len = fread(*data, 1, n, f);
    fclose(f);
    return 1;
}

int write_file(const char *path, const unsigned char *data, size_t len) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    int ok = fwrite(data, 1, len, f) == len;
    return fclose(f) == 0 && ok;
}

/* Deletes everything inside the folder, and keeps the folder. */
static void remove_children(const char *dir) {
    DIR *d = opendir(dir);
    struct dirent *e;
    while (d && (e = readdir(d)) != NULL) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char child[PATH_MAX_LEN];
        snprintf(child, sizeof child, "%s/%s", dir, e->d_name);
        remove_tree(child);
    }
    if (d) closedir(d);
}

void remove_tree(const char *path) {
    struct stat st;
    if (lstat(path, &st) != 0) return;
    if (S_ISDIR(st.st_mode)) {
        remove_children(path);
        rmdir(path);
    } else {
        unlink(path);
    }
}

/* Deletes the keystore file and its blob folders. */
static void ks_remove(const char *path) {
    char other[PATH_MAX_LEN];
    unlink(path);
    snprintf(other, sizeof other, "%s.blobs", path);
    remove_tree(other);
    snprintf(other, sizeof other, "%s.public", path);
    remove_tree(other);
}

/* ---- the keystore file ---- */

static void digest_of(const char *salt, const char *pass, char *out) {
    unsigned char md[SHA256_DIGEST_LENGTH];
    SHA256_CTX ctx;
    SHA256_Init(&ctx);
    SHA256_Update(&ctx, salt, strlen(salt));
    SHA256_Update(&ctx, pass, strlen(pass));
    SHA256_Final(md, &ctx);
    to_hex(md, sizeof md, out);
}

static int ks_load(const char *path, keystore_t *ks) {
    memset(ks, 0, sizeof *ks);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    char line[1024];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\n")] = 0;
        char *v = strchr(line, '=');
        if (!v) continue;
        *v++ = 0;
        if (!strcmp(line, "salt")) snprintf(ks->salt, sizeof ks->salt, "%s", v);
        else if (!strcmp(line, "digest")) snprintf(ks->digest, sizeof ks->digest, "%s", v);
        else if (!strcmp(line, "fails")) ks->fails = atoi(v);
        else if (!strcmp(line, "locked")) ks->locked = atoi(v);
        else if (!strcmp(line, "created")) ks->created = atol(v);
        else if (!strcmp(line, "headless")) ks->headless = atoi(v);
        else if (!strcmp(line, "user")) snprintf(ks->user, sizeof ks->user, "%s", v);
        else if (!strcmp(line, "recovery")) snprintf(ks->rec_digest, sizeof ks->rec_digest, "%s", v);
        else if (!strcmp(line, "history") && ks->history_count < MAX_HISTORY)
            snprintf(ks->history[ks->history_count++], DIGEST_HEX, "%s", v);
    }
    fclose(f);
    return ks->digest[0] != 0;
}

static int ks_save(const char *path, const keystore_t *ks) {
    FILE *f = fopen(path, "w");
    if (!f) return 0;
    fprintf(f, "salt=%s\ndigest=%s\nfails=%d\nlocked=%d\ncreated=%ld\nheadless=%d\nuser=%s\nrecovery=%s\n",
            ks->salt, ks->digest, ks->fails, ks->locked, ks->created, ks->headless, ks->user, ks->rec_digest);
    for (int i = 0; i < ks->history_count; i++) fprintf(f, "history=%s\n", ks->history[i]);
    return fclose(f) == 0;
}

static void ks_open(const char *path) {
    g_open = 1;
    g_services |= SERVICES_OF_KEYSTORE;
    snprintf(g_path, sizeof g_path, "%s", path);
}

static int ks_matches(const keystore_t *ks, const char *pass) {
    char d[DIGEST_HEX];
    digest_of(ks->salt, pass, d);
    return strcmp(d, ks->digest) == 0;
}

static int ks_create(JNIEnv *env, const char *path, const char *pass, int headless) {
    if (g_rules[RULE_MIN_LENGTH] > 0 && (int) strlen(pass) < g_rules[RULE_MIN_LENGTH]) {
        throw_keystore_exception(env, ERR_UNKNOWN, "The passphrase is shorter than the policy's minimum.");
        return 0;
    }
    keystore_t ks;
    memset(&ks, 0, sizeof ks);
    unsigned char salt[16];
    RAND_bytes(salt, sizeof salt);
    to_hex(salt, sizeof salt, ks.salt);
    digest_of(ks.salt, pass, ks.digest);
    ks.created = time(NULL);
    ks.headless = headless;
    snprintf(ks.user, sizeof ks.user, "%s", g_user);
    if (!ks_save(path, &ks)) {
        throw_keystore_exception(env, ERR_KEYSTORE_MISSING, "The keystore cannot be written.");
        return 0;
    }
    ks_open(path);
    return 1;
}

/* Seconds in one unit of the policy's passphrase age: never, days, weeks, months. */
static long unit_seconds(void) {
    switch (g_rules[RULE_EXPIRATION_UNITS]) {
    case 1: return 86400L;
    case 2: return 7 * 86400L;
    case 3: return 30 * 86400L;
    default: return 0;
    }
}

/* The name of the policy's passphrase age unit, for the expiry warning. */
static const char *unit_name(void) {
    switch (g_rules[RULE_EXPIRATION_UNITS]) {
    case 1: return "day";
    case 2: return "week";
    default: return "month";
    }
}

/* 0 while the passphrase is current, else ERR_REQUIRE_PASS_UPDATE or ERR_WARN_PASS_EXPIRY. */
static int ks_expiry(const keystore_t *ks, long *units_left) {
    long unit = unit_seconds();
    int require = g_rules[RULE_UNITS_REQUIRE];
    if (unit == 0 || require <= 0) return 0;
    long age = time(NULL) - ks->created;
    long left = (require * unit - age + unit - 1) / unit;
    *units_left = left;
    if (left <= 0) return ERR_REQUIRE_PASS_UPDATE;
    if (g_rules[RULE_UNITS_WARN] > 0 && left <= g_rules[RULE_UNITS_WARN]) return ERR_WARN_PASS_EXPIRY;
    return 0;
}

/* Opens the keystore with pass, counting a failure against max_fails (0 never locks). */
static int ks_validate(JNIEnv *env, const char *path, const char *pass, int max_fails) {
    keystore_t ks;
    if (!ks_load(path, &ks)) {
        throw_keystore_exception(env, ERR_KEYSTORE_MISSING, "No keystore.");
        return 0;
    }
    if (ks.locked) {
        throw_keystore_exception(env, ERR_USER_LOCKED_OUT, "The keystore is locked.");
        return 0;
    }
    if (!ks_matches(&ks, pass)) {
        ks.fails++;
        /* The limit that the library was initialised with (the VPN PIN's, under that policy) comes first. */
        if (g_rules[RULE_MAX_FAILS] > 0) max_fails = g_rules[RULE_MAX_FAILS];
        if (max_fails > 0 && ks.fails >= max_fails) {
            ks.locked = 1;
            ks_save(path, &ks);
            throw_keystore_exception(env, ERR_USER_LOCKED_OUT, "Too many failed attempts.");
        } else {
            ks_save(path, &ks);
            throw_keystore_exception(env, ERR_PIN_INVALID, "Invalid passphrase. Please try again.");
        }
        return 0;
    }
    ks.fails = 0;
    ks_save(path, &ks);
    long left = 0;
    int expiry = ks_expiry(&ks, &left);
    if (expiry == ERR_REQUIRE_PASS_UPDATE) {
        throw_keystore_exception(env, expiry, "Passphrase has expired. You must choose a new passphrase.");
        return 0;
    }
    ks_open(path);
    if (expiry == ERR_WARN_PASS_EXPIRY) {
        char msg[64];
        snprintf(msg, sizeof msg, "%ld %s%s.", left, unit_name(), left == 1 ? "" : "s");
        throw_keystore_exception(env, expiry, msg);
        return 0;
    }
    return 1;
}

/* The secret of a headless keystore: bound to the app's folder, not to a user. */
static void headless_secret(const char *path, char *out) {
    char dir[PATH_MAX_LEN];
    snprintf(dir, sizeof dir, "%s", path);
    char *slash = strrchr(dir, '/');
    if (slash) *slash = 0;
    digest_of("headless:", dir, out);
}

static void blob_path(const char *ks_path, const char *kind, const char *name, char *out, size_t size) {
    char hex[512];
    size_t n = strlen(name);
    if (n > 250) n = 250;
    to_hex((const unsigned char *) name, n, hex);
    snprintf(out, size, "%s.%s/%s", ks_path, kind, hex);
}

static void blob_save(JNIEnv *env, const char *ks_path, const char *kind, jstring jname, jbyteArray data) {
    char dir[PATH_MAX_LEN], file[PATH_MAX_LEN];
    char *name = jstring_dup(env, jname);
    snprintf(dir, sizeof dir, "%s.%s", ks_path, kind);
    mkdir(dir, 0700);
    blob_path(ks_path, kind, name, file, sizeof file);
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    if (!write_file(file, (unsigned char *) bytes, n))
        throw_keystore_exception(env, ERR_UNKNOWN, "The blob cannot be written.");
    if (bytes) (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    free(name);
}

static jbyteArray blob_load(JNIEnv *env, const char *ks_path, const char *kind, jstring jname) {
    char file[PATH_MAX_LEN];
    char *name = jstring_dup(env, jname);
    blob_path(ks_path, kind, name, file, sizeof file);
    free(name);
    unsigned char *data;
    size_t len;
    if (!read_file(file, &data, &len)) {
        throw_keystore_exception(env, ERR_NOT_FOUND, "No such blob.");
        return NULL;
    }
    jbyteArray r = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, r, 0, len, (jbyte *) data);
    memset(data, 0, len);
    free(data);
    return r;
}

static int blob_delete(JNIEnv *env, const char *ks_path, const char *kind, jstring jname) {
    char file[PATH_MAX_LEN];
    char *name = jstring_dup(env, jname);
    blob_path(ks_path, kind, name, file, sizeof file);
    free(name);
    return unlink(file) == 0;
}

static int require_open(JNIEnv *env) {
    if (!g_open) {
        throw_keystore_exception(env, ERR_KEYSTORE_MISSING, "The keystore is not open.");
        return 0;
    }
    return 1;
}

/* ---- library state ---- */

JNIEXPORT jboolean JNICALL KS_CLASS(doInitLibraryJNI)(JNIEnv *env, jclass c, jintArray ids, jintArray values) {
    jsize n = (*env)->GetArrayLength(env, ids);
    if (n != (*env)->GetArrayLength(env, values)) return JNI_FALSE;
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
    jint *value = (*env)->GetIntArrayElements(env, values, NULL);
    for (jsize i = 0; i < n; i++)
        if (id[i] >= 0 && id[i] < RULE_COUNT) g_rules[id[i]] = value[i];
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, values, value, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL KS_CLASS(initLogLibrary)(JNIEnv *env, jclass c, jstring dir) {
    char *d = jstring_dup(env, dir);
    snprintf(g_log_dir, sizeof g_log_dir, "%s", d);
    free(d);
}

JNIEXPORT jboolean JNICALL KS_CLASS(initServices)(JNIEnv *env, jclass c, jint services) {
    g_services |= services;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL KS_CLASS(isServicesInitialized)(JNIEnv *env, jclass c, jint services) {
    return (services & ~g_services) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* FIPS mode is on once doInitFIPS has found the module's signature in the folder given. */
JNIEXPORT jboolean JNICALL KS_CLASS(doInitFIPS)(JNIEnv *env, jclass c, jstring dir) {
    char *d = jstring_dup(env, dir);
    char sig[PATH_MAX_LEN];
    struct stat st;
    snprintf(sig, sizeof sig, "%s/libmssmap.so.sig", d);
    free(d);
    g_fips = stat(sig, &st) == 0 && st.st_size > 0;
    return g_fips ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL KS_CLASS(isFIPS)(JNIEnv *env, jclass c) {
    return g_fips ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL KS_CLASS(hookFileIO)(JNIEnv *env, jclass c) {
    g_hooked = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL KS_CLASS(addDarioBlacklistPath)(JNIEnv *env, jclass c, jstring path) {
    char *p = jstring_dup(env, path);
    for (int i = 0; i < g_blacklist_count; i++)
        if (!strcmp(g_blacklist[i], p)) { free(p); return; }
    if (g_blacklist_count < 16) snprintf(g_blacklist[g_blacklist_count++], PATH_MAX_LEN, "%s", p);
    free(p);
}

JNIEXPORT jboolean JNICALL KS_CLASS(setUserName)(JNIEnv *env, jclass c, jstring name) {
    char *n = jstring_dup(env, name);
    snprintf(g_user, sizeof g_user, "%s", n);
    free(n);
    keystore_t ks;
    if (g_open && ks_load(g_path, &ks)) {
        snprintf(ks.user, sizeof ks.user, "%s", g_user);
        ks_save(g_path, &ks);
    }
    return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL KS_CLASS(getRegisteredUserNamesFromKeystoreJNI)(JNIEnv *env, jclass c, jstring path) {
    char *p = jstring_dup(env, path);
    keystore_t ks;
    int exists = ks_load(p, &ks);
    free(p);
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobjectArray r = (*env)->NewObjectArray(env, exists ? 1 : 0, string, NULL);
    if (exists) (*env)->SetObjectArrayElement(env, r, 0, (*env)->NewStringUTF(env, ks.user));
    return r;
}

JNIEXPORT jboolean JNICALL KS_CLASS(isAuthenticatedJNI)(JNIEnv *env, jclass c) {
    return g_open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL KS_CLASS(shutdownKeystore)(JNIEnv *env, jclass c) {
    g_open = 0;
    return JNI_TRUE;
}

/* Closes the keystore and takes the library's services down with it. */
JNIEXPORT jboolean JNICALL KS_CLASS(shutdownLibrary)(JNIEnv *env, jclass c) {
    g_open = 0;
    g_services = 0;
    return JNI_TRUE;
}

/* Deletes everything in the app's folder given, the keystore with it, and resets the state. */
JNIEXPORT void JNICALL KS_CLASS(wipeData)(JNIEnv *env, jclass c, jstring dir) {
    char *d = jstring_dup(env, dir);
    remove_children(d);
    free(d);
    if (g_path[0]) ks_remove(g_path);
    if (g_sso_path[0]) unlink(g_sso_path);
    g_open = 0;
    g_services = 0;
    g_user[0] = 0;
    g_federation_wiped = g_federated;
}

JNIEXPORT jboolean JNICALL KS_CLASS(isKeystoreValidJNI)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstring_dup(env, path);
    keystore_t ks;
    int valid = ks_load(p, &ks);
    free(p);
    return valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL KS_CLASS(isKeystoreLockedJNI)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstring_dup(env, path);
    keystore_t ks;
    int locked = ks_load(p, &ks) && ks.locked;
    free(p);
    return locked ? JNI_TRUE : JNI_FALSE;
}

/* ---- passphrase ---- */

JNIEXPORT jboolean JNICALL KS_CLASS(createNewKeystoreJNI)(JNIEnv *env, jobject o, jcharArray pass, jstring path, jint user) {
    char *p = jstring_dup(env, path), *pw = jchars_dup(env, pass);
    int ok = ks_create(env, p, pw, 0);
    wipe_free(pw);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL KS_CLASS(validatePinJNI)(JNIEnv *env, jobject o, jcharArray pass, jstring path, jint max_fails) {
    char *p = jstring_dup(env, path), *pw = jchars_dup(env, pass);
    int ok = ks_validate(env, p, pw, max_fails);
    wipe_free(pw);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Sets a new passphrase; the old one must be right and the new one must not be reused. */
static int ks_update(JNIEnv *env, const char *path, const char *old_pass, const char *new_pass, int check_old) {
    keystore_t ks;
    if (!ks_load(path, &ks)) {
        throw_keystore_exception(env, ERR_KEYSTORE_MISSING, "No keystore.");
        return 0;
    }
    if (check_old && !ks_matches(&ks, old_pass)) {
        throw_keystore_exception(env, ERR_OLD_PIN_INVALID, "Invalid passphrase. Please try again.");
        return 0;
    }
    if (g_rules[RULE_MIN_LENGTH] > 0 && (int) strlen(new_pass) < g_rules[RULE_MIN_LENGTH]) {
        throw_keystore_exception(env, ERR_UNKNOWN, "The passphrase is shorter than the policy's minimum.");
        return 0;
    }
    char d[DIGEST_HEX];
    digest_of(ks.salt, new_pass, d);
    int reused = strcmp(d, ks.digest) == 0;
    for (int i = 0; i < ks.history_count && i < g_rules[RULE_UNIQUE]; i++)
        if (!strcmp(ks.history[ks.history_count - 1 - i], d)) reused = 1;
    if (reused) {
        throw_keystore_exception(env, ERR_PASS_IS_NOT_NEW, "Passphrase has already been used. Please choose another.");
        return 0;
    }
    if (ks.history_count == MAX_HISTORY) {
        memmove(ks.history[0], ks.history[1], (MAX_HISTORY - 1) * DIGEST_HEX);
        ks.history_count--;
    }
    snprintf(ks.history[ks.history_count++], DIGEST_HEX, "%s", ks.digest);
    snprintf(ks.digest, sizeof ks.digest, "%s", d);
    ks.created = time(NULL);
    ks.fails = 0;
    ks.locked = 0;
    ks_save(path, &ks);
    ks_open(path);
    return 1;
}

JNIEXPORT jboolean JNICALL KS_CLASS(updatePinJNI)(JNIEnv *env, jobject o, jcharArray old_pass, jcharArray new_pass, jstring path) {
    char *p = jstring_dup(env, path), *op = jchars_dup(env, old_pass), *np = jchars_dup(env, new_pass);
    int ok = ks_update(env, p, op, np, 1);
    wipe_free(op);
    wipe_free(np);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL KS_CLASS(resetKeystoreJNI)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstring_dup(env, path);
    ks_remove(p);
    free(p);
    g_open = 0;
    return JNI_TRUE;
}

/* ---- headless ---- */

JNIEXPORT jboolean JNICALL KS_CLASS(createNewKeystoreHeadlessJNI)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstring_dup(env, path);
    char secret[DIGEST_HEX];
    headless_secret(p, secret);
    int saved = g_rules[RULE_MIN_LENGTH];
    g_rules[RULE_MIN_LENGTH] = 0;
    int ok = ks_create(env, p, secret, 1);
    g_rules[RULE_MIN_LENGTH] = saved;
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL KS_CLASS(doHeadlessLoginJNI)(JNIEnv *env, jobject o, jstring path) {
    char *p = jstring_dup(env, path);
    char secret[DIGEST_HEX];
    headless_secret(p, secret);
    int ok = ks_validate(env, p, secret, 0);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Leaves the headless secret in the private blob "about.pdf", as the old passphrase of an upgrade. */
JNIEXPORT jboolean JNICALL KS_CLASS(doHeadlessUpgradeFromJNI)(JNIEnv *env, jobject o, jstring path) {
    if (!require_open(env)) return JNI_FALSE;
    char *p = jstring_dup(env, path);
    char secret[DIGEST_HEX], dir[PATH_MAX_LEN], file[PATH_MAX_LEN];
    headless_secret(p, secret);
    snprintf(dir, sizeof dir, "%s.blobs", p);
    mkdir(dir, 0700);
    blob_path(p, "blobs", "about.pdf", file, sizeof file);
    int ok = write_file(file, (unsigned char *) secret, strlen(secret));
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- blobs ---- */

JNIEXPORT void JNICALL KS_CLASS(saveBlob)(JNIEnv *env, jobject o, jstring name, jbyteArray data) {
    if (require_open(env)) blob_save(env, g_path, "blobs", name, data);
}

JNIEXPORT jbyteArray JNICALL KS_CLASS(loadBlob)(JNIEnv *env, jobject o, jstring name) {
    return require_open(env) ? blob_load(env, g_path, "blobs", name) : NULL;
}

JNIEXPORT jboolean JNICALL KS_CLASS(deleteBlob)(JNIEnv *env, jobject o, jstring name) {
    return g_open && blob_delete(env, g_path, "blobs", name) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL KS_CLASS(savePublicBlob)(JNIEnv *env, jobject o, jstring path, jstring name, jbyteArray data) {
    char *p = jstring_dup(env, path);
    blob_save(env, p, "public", name, data);
    free(p);
}

JNIEXPORT jbyteArray JNICALL KS_CLASS(loadPublicBlob)(JNIEnv *env, jobject o, jstring path, jstring name) {
    char *p = jstring_dup(env, path);
    jbyteArray r = blob_load(env, p, "public", name);
    free(p);
    return r;
}

JNIEXPORT void JNICALL KS_CLASS(deletePublicBlob)(JNIEnv *env, jobject o, jstring path, jstring name) {
    char *p = jstring_dup(env, path);
    if (!blob_delete(env, p, "public", name)) throw_keystore_exception(env, ERR_NOT_FOUND, "No such blob.");
    free(p);
}

/* ---- recovery and lockout ---- */

static void set_recovery(JNIEnv *env, jcharArray pass, jstring path) {
    char *p = jstring_dup(env, path), *pw = jchars_dup(env, pass);
    keystore_t ks;
    if (!ks_load(p, &ks)) {
        throw_keystore_exception(env, ERR_KEYSTORE_MISSING, "No keystore.");
    } else {
        digest_of(ks.salt, pw, ks.rec_digest);
        ks_save(p, &ks);
    }
    wipe_free(pw);
    free(p);
}

/* The second argument is the recovery server's public key; the stand-in keeps no copy of it. */
JNIEXPORT void JNICALL KS_CLASS(createRecoveryUserJNI)(JNIEnv *env, jclass c, jcharArray pass, jstring server_key, jstring path) {
    set_recovery(env, pass, path);
}

JNIEXPORT void JNICALL KS_CLASS(createRecoveryUserForAtlasJNI)(JNIEnv *env, jclass c, jcharArray pass, jstring path) {
    set_recovery(env, pass, path);
}

JNIEXPORT jboolean JNICALL KS_CLASS(hasRecoveryJNI)(JNIEnv *env, jclass c, jstring user, jstring path) {
    char *p = jstring_dup(env, path);
    keystore_t ks;
    int has = ks_load(p, &ks) && ks.rec_digest[0];
    free(p);
    return has ? JNI_TRUE : JNI_FALSE;
}

/*
 * Sets the new recovery passphrase and returns the text that goes into the admin's email: which
 * keystore is locked out. The second argument is the recovery server's public key; the stand-in
 * keeps no copy of it. The admin's reply attaches that text again, and processRecoveryJNI takes it.
 */
JNIEXPORT jstring JNICALL KS_CLASS(processLockoutJNI)(JNIEnv *env, jclass c, jcharArray pass, jstring server_key, jstring path) {
    char *p = jstring_dup(env, path);
    keystore_t ks;
    if (!ks_load(p, &ks)) {
        free(p);
        throw_keystore_exception(env, ERR_KEYSTORE_MISSING, "No keystore.");
        return NULL;
    }
    free(p);
    set_recovery(env, pass, path);
    char text[1024];
    snprintf(text, sizeof text, "keystore-recovery-request\nuser=%s\nkeystore=%.16s\n", ks.user, ks.salt);
    return (*env)->NewStringUTF(env, text);
}

/* Unlocks with the recovery passphrase, which then becomes the passphrase, when the attachment names this keystore. */
JNIEXPORT void JNICALL KS_CLASS(processRecoveryJNI)(JNIEnv *env, jobject o, jcharArray pass, jstring attachment, jstring path) {
    char *p = jstring_dup(env, path), *pw = jchars_dup(env, pass), *a = jstring_dup(env, attachment);
    keystore_t ks;
    char d[DIGEST_HEX], id[32];
    if (!ks_load(p, &ks)) {
        throw_keystore_exception(env, ERR_KEYSTORE_MISSING, "No keystore.");
    } else {
        digest_of(ks.salt, pw, d);
        snprintf(id, sizeof id, "keystore=%.16s\n", ks.salt);
        if (!strstr(a, id)) {
            throw_keystore_exception(env, ERR_NOT_FOUND, "The attachment is not for this keystore.");
        } else if (!ks.rec_digest[0] || strcmp(d, ks.rec_digest)) {
            throw_keystore_exception(env, ERR_PIN_INVALID, "Invalid recovery passphrase.");
        } else {
            snprintf(ks.digest, sizeof ks.digest, "%s", d);
            ks.locked = 0;
            ks.fails = 0;
            ks.created = time(NULL);
            ks_save(p, &ks);
            ks_open(p);
        }
    }
    wipe_free(pw);
    free(a);
    free(p);
}

JNIEXPORT void JNICALL KS_CLASS(useRecoveryToUpdatePassphraseForAtlasJNI)(JNIEnv *env, jobject o, jstring user, jstring new_pass, jstring path) {
    char *p = jstring_dup(env, path), *np = jstring_dup(env, new_pass);
    keystore_t ks;
    if (!ks_load(p, &ks) || !ks.rec_digest[0])
        throw_keystore_exception(env, ERR_NOT_FOUND, "No recovery user.");
    else
        ks_update(env, p, "", np, 0);
    wipe_free(np);
    free(p);
}

/* ---- SSO tickets, kept in "<keystore folder>/<name>.sso": "name hash expiry" a line ---- */

JNIEXPORT void JNICALL KS_CLASS(initSSO)(JNIEnv *env, jclass c, jstring path, jstring user, jint lifetime) {
    char *p = jstring_dup(env, path);
    snprintf(g_sso_path, sizeof g_sso_path, "%s.sso", p);
    g_sso_lifetime = lifetime;
    free(p);
}

JNIEXPORT void JNICALL KS_CLASS(createSSOTicket)(JNIEnv *env, jclass c, jstring name) {
    if (!g_sso_path[0]) {
        throw_keystore_exception(env, ERR_SSO_UNINITIALIZED, "SSO is not initialized.");
        return;
    }
    if (!require_open(env)) return;
    keystore_t ks;
    ks_load(g_path, &ks);
    char *n = jstring_dup(env, name);
    char hash[DIGEST_HEX];
    digest_of(n, ks.digest, hash);
    FILE *f = fopen(g_sso_path, "a");
    if (f) {
        fprintf(f, "%s %s %ld\n", n, hash, (long) time(NULL) + g_sso_lifetime);
        fclose(f);
    }
    free(n);
}

JNIEXPORT void JNICALL KS_CLASS(getSSOTickets)(JNIEnv *env, jclass c, jobject manager) {
    FILE *f = g_sso_path[0] ? fopen(g_sso_path, "r") : NULL;
    if (!f) return;
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), "addTicket", "([BLjava/lang/String;)V");
    char name[512], hash[DIGEST_HEX];
    long expiry;
    while (fscanf(f, "%511s %64s %ld", name, hash, &expiry) == 3) {
        if (expiry < time(NULL)) continue;
        jbyteArray bytes = (*env)->NewByteArray(env, strlen(hash));
        (*env)->SetByteArrayRegion(env, bytes, 0, strlen(hash), (jbyte *) hash);
        (*env)->CallVoidMethod(env, manager, add, bytes, (*env)->NewStringUTF(env, name));
    }
    fclose(f);
}

JNIEXPORT void JNICALL KS_CLASS(deleteSSOTicket)(JNIEnv *env, jclass c, jstring path, jstring name) {
    char file[PATH_MAX_LEN];
    char *p = jstring_dup(env, path), *n = jstring_dup(env, name);
    snprintf(file, sizeof file, "%s.sso", p);
    unsigned char *data;
    size_t len;
    if (!read_file(file, &data, &len)) {
        throw_keystore_exception(env, ERR_NOT_FOUND, "No SSO tickets.");
    } else {
        FILE *f = fopen(file, "w");
        char *save = NULL;
        data = realloc(data, len + 1);
        data[len] = 0;
        size_t nlen = strlen(n);
        for (char *line = strtok_r((char *) data, "\n", &save); line; line = strtok_r(NULL, "\n", &save))
            if (!(strncmp(line, n, nlen) == 0 && line[nlen] == ' ')) fprintf(f, "%s\n", line);
        fclose(f);
        free(data);
    }
    free(p);
    free(n);
}

/* ---- sessions handed to a secondary process (see securechannel.c) ---- */

int keystore_session(char *out, size_t size, int require_open) {
    keystore_t ks;
    if ((require_open && !g_open) || !g_path[0] || !ks_load(g_path, &ks) || ks.locked) return 0;
    snprintf(out, size, "%s\n%s", g_path, ks.digest);
    return 1;
}

int keystore_resume(const char *session) {
    char path[PATH_MAX_LEN];
    const char *nl = strchr(session, '\n');
    keystore_t ks;
    if (!nl || (size_t) (nl - session) >= sizeof path) return 0;
    memcpy(path, session, nl - session);
    path[nl - session] = 0;
    if (!ks_load(path, &ks) || ks.locked || strcmp(nl + 1, ks.digest)) return 0;
    ks_open(path);
    return 1;
}

int keystore_clipboard_key(unsigned char key[32]) {
    char file[PATH_MAX_LEN + 16];
    unsigned char *data;
    size_t len;
    if (!g_path[0]) return 0;
    snprintf(file, sizeof file, "%s.clipkey", g_path);
    if (read_file(file, &data, &len)) {
        int ok = len == 32;
        if (ok) memcpy(key, data, 32);
        free(data);
        return ok;
    }
    return RAND_bytes(key, 32) == 1 && write_file(file, key, 32);
}

int keystore_sso_ticket_valid(const char *name, const char *ticket, size_t len) {
    keystore_t ks;
    char hash[DIGEST_HEX], line_name[512], line_hash[DIGEST_HEX];
    long expiry;
    int valid = 0;
    if (!g_path[0] || !ks_load(g_path, &ks) || ks.locked || len != strlen(ks.digest)) return 0;
    digest_of(name, ks.digest, hash);
    if (memcmp(hash, ticket, len)) return 0;
    FILE *f = g_sso_path[0] ? fopen(g_sso_path, "r") : NULL;
    if (!f) return 0;
    while (!valid && fscanf(f, "%511s %64s %ld", line_name, line_hash, &expiry) == 3)
        valid = !strcmp(line_name, name) && !strcmp(line_hash, hash) && expiry >= time(NULL);
    fclose(f);
    return valid;
}

/* ---- federation ---- */

JNIEXPORT jboolean JNICALL KS_CLASS(setFederation)(JNIEnv *env, jclass c, jstring group, jstring pkg, jstring dir, jstring name, jobject bridge) {
    g_federated = bridge != NULL;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL KS_CLASS(federationDataHasBeenWiped)(JNIEnv *env, jclass c) {
    return g_federation_wiped ? JNI_TRUE : JNI_FALSE;
}
