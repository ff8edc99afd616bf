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
/* The open keystore's session: its path and passphrase digest, "path\ndigest"; 0 when none is open. */
int keystore_session(char *out, size_t size);
/* Opens the keystore of a session that keystore_session gave; 0 when it does not match the keystore. */
int keystore_resume(const char *session);
/* 1 when the ticket is the valid SSO ticket of that name for the open keystore. */
int keystore_sso_ticket_valid(const char *name, const char *ticket, size_t len);

#endif
