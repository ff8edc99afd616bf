/*
 * Stand-in for the maker's NetSSO cookie store (NetSSOManager's natives). The store is real: the
 * SSO cookies live in "KeyStore.cookies" beside the keystore, in the app's files folder, one
 * "url<TAB>issue date<TAB>Set-Cookie string" a line, so they outlive the process and go with a
 * data wipe of that folder.
 *
 * The gateway's SSO response is the JSON object {"cookies":[{"url":...,"set_cookie":...},...]};
 * a cookie replaces a stored one of the same name and url.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "native.h"

#define SSO(name) Java_com_melletra_android_mag_NetSSOManager_##name

#define MAX_COOKIES 128
#define LINE 4096

typedef struct {
    char url[1024];
    char date[64];
    char set_cookie[LINE];
} cookie_t;

static char g_store[PATH_MAX_LEN];

/* The cookie's name: what comes before '=' in its Set-Cookie string. */
static void cookie_name(const char *set_cookie, char *out, size_t size) {
    size_t n = strcspn(set_cookie, "=;");
    if (n >= size) n = size - 1;
    memcpy(out, set_cookie, n);
    out[n] = 0;
}

static int load(cookie_t *cookies) {
    FILE *f = g_store[0] ? fopen(g_store, "r") : NULL;
    int n = 0;
    char line[LINE + 1200];
    if (!f) return 0;
    while (n < MAX_COOKIES && fgets(line, sizeof line, f)) {
        line[strcspn(line, "\n")] = 0;
        char *url = strtok(line, "\t"), *date = strtok(NULL, "\t"), *set = strtok(NULL, "");
        if (!url || !date || !set) continue;
        snprintf(cookies[n].url, sizeof cookies[n].url, "%s", url);
        snprintf(cookies[n].date, sizeof cookies[n].date, "%s", date);
        snprintf(cookies[n].set_cookie, sizeof cookies[n].set_cookie, "%s", set);
        n++;
    }
    fclose(f);
    return n;
}

static void save(const cookie_t *cookies, int n) {
    FILE *f = fopen(g_store, "w");
    if (!f) return;
    for (int i = 0; i < n; i++) fprintf(f, "%s\t%s\t%s\n", cookies[i].url, cookies[i].date, cookies[i].set_cookie);
    fclose(f);
}

/* Adds the cookie, or replaces the stored one of the same name and url. */
static int put(cookie_t *cookies, int n, const char *url, const char *set_cookie, const char *date) {
    char name[256], other[256];
    cookie_name(set_cookie, name, sizeof name);
    int i;
    for (i = 0; i < n; i++) {
        cookie_name(cookies[i].set_cookie, other, sizeof other);
        if (!strcmp(name, other) && !strcmp(url, cookies[i].url)) break;
    }
    if (i == n) {
        if (n == MAX_COOKIES) return n;
        n++;
    }
    snprintf(cookies[i].url, sizeof cookies[i].url, "%s", url);
    snprintf(cookies[i].date, sizeof cookies[i].date, "%s", date);
    snprintf(cookies[i].set_cookie, sizeof cookies[i].set_cookie, "%s", set_cookie);
    return n;
}

/* The JSON string value after "key": from p on, unescaped into out; the position after it, or NULL. */
static const char *json_string(const char *p, const char *key, char *out, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    p = strstr(p, pattern);
    if (!p) return NULL;
    p = strchr(p + strlen(pattern), '"');
    if (!p) return NULL;
    size_t n = 0;
    for (p++; *p && *p != '"'; p++) {
        if (*p == '\\' && p[1]) p++;
        if (n < size - 1) out[n++] = *p;
    }
    out[n] = 0;
    return *p ? p + 1 : NULL;
}

JNIEXPORT void JNICALL SSO(jniInitialize)(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fid = (*env)->GetFieldID(env, cls, "mApplicationContext", "Landroid/content/Context;");
    jobject ctx = (*env)->GetObjectField(env, self, fid);
    if (!ctx) return;
    jobject dir = (*env)->CallObjectMethod(env, ctx,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ctx), "getFilesDir", "()Ljava/io/File;"));
    jstring path = (*env)->CallObjectMethod(env, dir,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;"));
    char *p = jstring_dup(env, path);
    snprintf(g_store, sizeof g_store, "%s/KeyStore.cookies", p);
    free(p);
}

/* The store is read on every call, so there is nothing to load ahead. */
JNIEXPORT void JNICALL SSO(loadCookiesFromStore)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL SSO(processSSOResponseFromAtlasToKeystoreJNI)(JNIEnv *env, jobject self, jstring response) {
    static cookie_t cookies[MAX_COOKIES];
    char *json = jstring_dup(env, response), url[1024], set_cookie[LINE], date[64];
    time_t now = time(NULL);
    strftime(date, sizeof date, "%Y-%m-%dT%H:%M:%SZ", gmtime(&now));
    int n = load(cookies);
    const char *p = strstr(json, "\"cookies\"");
    while (p && (p = json_string(p, "url", url, sizeof url)) && (p = json_string(p, "set_cookie", set_cookie, sizeof set_cookie)))
        n = put(cookies, n, url, set_cookie, date);
    if (g_store[0]) save(cookies, n);
    free(json);
}

/* Takes the new value of a stored cookie of that name; false when none is stored. */
JNIEXPORT jboolean JNICALL SSO(updateCookieForUrlJNI)(JNIEnv *env, jobject self, jstring jname, jstring jurl, jstring jset, jstring jdate) {
    static cookie_t cookies[MAX_COOKIES];
    char *name = jstring_dup(env, jname), *set = jstring_dup(env, jset), *date = jstring_dup(env, jdate);
    char other[256];
    int n = load(cookies), found = 0;
    for (int i = 0; i < n; i++) {
        cookie_name(cookies[i].set_cookie, other, sizeof other);
        if (!strcmp(name, other)) {
            snprintf(cookies[i].set_cookie, sizeof cookies[i].set_cookie, "%s", set);
            snprintf(cookies[i].date, sizeof cookies[i].date, "%s", date);
            found = 1;
        }
    }
    if (found) save(cookies, n);
    free(name);
    free(set);
    free(date);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL SSO(getAllCookiesJNI)(JNIEnv *env, jobject self) {
    static cookie_t cookies[MAX_COOKIES];
    int n = load(cookies);
    jclass cls = (*env)->FindClass(env, "com/melletra/android/mag/NetSSOCookie");
    jmethodID create = (*env)->GetStaticMethodID(env, cls, "create",
            "(Ljava/lang/String;Ljava/lang/String;)Lcom/melletra/android/mag/NetSSOCookie;");
    jobjectArray out = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        jobject c = (*env)->CallStaticObjectMethod(env, cls, create,
                (*env)->NewStringUTF(env, cookies[i].set_cookie), (*env)->NewStringUTF(env, cookies[i].url));
        (*env)->SetObjectArrayElement(env, out, i, c);
    }
    return out;
}

JNIEXPORT void JNICALL SSO(wipeCookiesJNI)(JNIEnv *env, jobject self) {
    if (g_store[0]) remove(g_store);
}
