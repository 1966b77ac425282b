/*
 * libgwlmos: the gWLM native library for Linux (JNI).
 * Shared declarations of its source files.
 */
#ifndef GWLMOS_H
#define GWLMOS_H

#include <jni.h>

/*
 * Throws a PlatformException for a failed call: a
 * NoSuchProcessPlatformException when err is ESRCH, else a
 * JniPlatformException, with the message "what(arg): strerror(err)".
 */
void gwlmos_throw(JNIEnv *env, const char *what, const char *arg, int err);

#endif
