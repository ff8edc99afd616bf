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
/* AES-256-GCM with a 32-byte key: out gets iv(12) | ciphertext | tag(16); gcm_open gives the plain text back, 0 when it does not check out. */
int gcm_seal(const unsigned char *key, const unsigned char *in, size_t len, unsigned char *out);
int gcm_open(const unsigned char *key, const unsigned char *in, size_t len, unsigned char *out);
/* The keystore's session: its path and passphrase digest, "path\ndigest"; 0 when there is none, or when require_open and it is not open. */
int keystore_session(char *out, size_t size, int require_open);
/* Opens the keystore of a session that keystore_session gave; 0 when it does not match the keystore. */
int keystore_resume(const char *session);
/* The clipboard's key, kept with the keystore in "<keystore>.clipkey" and made on first use; 0 without a keystore. */
int keystore_clipboard_key(unsigned char key[32]);
/* 1 when the ticket is the valid SSO ticket of that name for the keystore: whoever holds it has logged in. */
int keystore_sso_ticket_valid(const char *name, const char *ticket, size_t len);

#endif
