/* Helpers shared by the native stand-ins of stubs/native. */
#ifndef STUBS_NATIVE_H
#define STUBS_NATIVE_H

#include <jni.h>
#include <stddef.h>

#define PATH_MAX_LEN 1024

void throw_keystore_exception(JNIEnv *env, int code, const char *msg);
void to_hex(const unsigned char *in, size_t len, char *out);
char *jstring_dup(JNIEnv *env, jstring s);
int read_file(const char *path, unsigned char **data, size_t *len);
int write_file(const char *path, const unsigned char *data, size_t len);
void remove_tree(const char *path);

#endif
