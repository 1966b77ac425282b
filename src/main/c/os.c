/*
 * libgwlmos: the natives of com.hp.gwlm.platform.UnixOs and
 * com.hp.gwlm.platform.linux.Pset on Linux.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fnmatch.h>
#include <pthread.h>
#include <pwd.h>
#include <sched.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#include "gwlmos.h"

/* Pset masks cover CPUs 0 to 63. */
#define MASK_BITS 64

void gwlmos_throw(JNIEnv *env, const char *what, const char *arg, int err)
{
    char buf[128], msg[1024];
    jclass cls;

    snprintf(msg, sizeof msg, "%s(%s): %s", what, arg ? arg : "",
             strerror_r(err, buf, sizeof buf));
    cls = (*env)->FindClass(env, err == ESRCH
                            ? "com/hp/gwlm/common/NoSuchProcessPlatformException"
                            : "com/hp/gwlm/common/JniPlatformException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

/* stat(2) of a Java path; throws and returns -1 on failure. */
static int stat_path(JNIEnv *env, const char *what, jstring path, struct stat *st)
{
    const char *p;
    int rc;

    if (path == NULL) {
        gwlmos_throw(env, what, NULL, EINVAL);
        return -1;
    }
    if ((p = (*env)->GetStringUTFChars(env, path, NULL)) == NULL)
        return -1;
    rc = stat(p, st);
    if (rc != 0)
        gwlmos_throw(env, what, p, errno);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return rc;
}

/* fnmatch(3); options are the FNM_ flags. */
JNIEXPORT jboolean JNICALL
Java_com_hp_gwlm_platform_UnixOs_fnmatch(JNIEnv *env, jobject self,
                                         jstring pattern, jstring string, jint options)
{
    const char *p, *s;
    int rc = FNM_NOMATCH;

    if (pattern == NULL || string == NULL)
        return JNI_FALSE;
    p = (*env)->GetStringUTFChars(env, pattern, NULL);
    s = p ? (*env)->GetStringUTFChars(env, string, NULL) : NULL;
    if (s != NULL) {
        rc = fnmatch(p, s, options);
        (*env)->ReleaseStringUTFChars(env, string, s);
    }
    if (p != NULL)
        (*env)->ReleaseStringUTFChars(env, pattern, p);
    return rc == 0 ? JNI_TRUE : JNI_FALSE;
}

/*
 * The identity of a file, "<device>:<inode>" in hex; stat follows links,
 * so a path and /proc/<pid>/exe of a process running it give the same key.
 */
JNIEXPORT void JNICALL
Java_com_hp_gwlm_platform_UnixOs_getKey(JNIEnv *env, jobject self,
                                        jstring path, jobjectArray key)
{
    struct stat st;
    char buf[64];
    jstring s;

    if (key == NULL || (*env)->GetArrayLength(env, key) < 1) {
        gwlmos_throw(env, "getKey", NULL, EINVAL);
        return;
    }
    if (stat_path(env, "getKey", path, &st) != 0)
        return;
    snprintf(buf, sizeof buf, "%llx:%llx",
             (unsigned long long) st.st_dev, (unsigned long long) st.st_ino);
    if ((s = (*env)->NewStringUTF(env, buf)) != NULL)
        (*env)->SetObjectArrayElement(env, key, 0, s);
}

/* The uid of a user name, -1 if there is no such user. */
JNIEXPORT jlong JNICALL
Java_com_hp_gwlm_platform_UnixOs_getUid(JNIEnv *env, jobject self, jstring user)
{
    struct passwd pw, *res = NULL;
    char buf[16384];
    const char *u;
    int rc;

    if (user == NULL)
        return -1;
    if ((u = (*env)->GetStringUTFChars(env, user, NULL)) == NULL)
        return -1;
    rc = getpwnam_r(u, &pw, buf, sizeof buf, &res);
    if (rc != 0 && rc != ENOENT && rc != ESRCH && rc != EBADF && rc != EPERM)
        gwlmos_throw(env, "getpwnam", u, rc);
    (*env)->ReleaseStringUTFChars(env, user, u);
    return (rc == 0 && res != NULL) ? (jlong) res->pw_uid : -1;
}

static pthread_mutex_t shell_lock = PTHREAD_MUTEX_INITIALIZER;

/*
 * The next shell of /etc/shells (getusershell(3)); null at the end, after
 * which the next call starts again from the first.
 */
JNIEXPORT jstring JNICALL
Java_com_hp_gwlm_platform_UnixOs_getUserShell(JNIEnv *env, jobject self)
{
    jstring res = NULL;
    char *s;

    pthread_mutex_lock(&shell_lock);
    s = getusershell();
    if (s != NULL)
        res = (*env)->NewStringUTF(env, s);
    else
        endusershell();
    pthread_mutex_unlock(&shell_lock);
    return res;
}

/* Whether the file is owned by uid. */
JNIEXPORT jboolean JNICALL
Java_com_hp_gwlm_platform_UnixOs_hasValidGwlmOwner(JNIEnv *env, jobject self,
                                                   jstring path, jlong uid)
{
    struct stat st;

    if (stat_path(env, "hasValidGwlmOwner", path, &st) != 0)
        return JNI_FALSE;
    return (jlong) st.st_uid == uid ? JNI_TRUE : JNI_FALSE;
}

/* Whether the file's permission bits (with setuid, setgid, sticky) are all within perm. */
JNIEXPORT jboolean JNICALL
Java_com_hp_gwlm_platform_UnixOs_hasValidGwlmPerm(JNIEnv *env, jobject self,
                                                  jstring path, jlong perm)
{
    struct stat st;

    if (stat_path(env, "hasValidGwlmPerm", path, &st) != 0)
        return JNI_FALSE;
    return (st.st_mode & 07777 & ~(mode_t) perm) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* Sets the affinity of a task to a mask; returns 0 or an errno. */
static int set_mask(jlong pid, jlong mask)
{
    cpu_set_t set;
    int i;

    if (pid <= 0)
        return ESRCH;
    CPU_ZERO(&set);
    for (i = 0; i < MASK_BITS; i++)
        if ((unsigned long long) mask & (1ULL << i))
            CPU_SET(i, &set);
    return sched_setaffinity((pid_t) pid, sizeof set, &set) == 0 ? 0 : errno;
}

/* Binds a task to the CPUs of the mask; returns 0. */
JNIEXPORT jint JNICALL
Java_com_hp_gwlm_platform_linux_Pset_setAffinity(JNIEnv *env, jclass cls,
                                                 jlong pid, jlong mask)
{
    char arg[32];
    int err = set_mask(pid, mask);

    if (err != 0) {
        snprintf(arg, sizeof arg, "%lld", (long long) pid);
        gwlmos_throw(env, "sched_setaffinity", arg, err);
        return -1;
    }
    return 0;
}

/* Binds each task to the mask; each entry of the result is 0 or an errno. */
JNIEXPORT jintArray JNICALL
Java_com_hp_gwlm_platform_linux_Pset_setGroupAffinity(JNIEnv *env, jclass cls,
                                                      jlongArray tids, jint n, jlong mask)
{
    jintArray res;
    jlong tid;
    jint i, rc;

    if (tids == NULL || n < 0)
        n = 0;
    else if (n > (*env)->GetArrayLength(env, tids))
        n = (*env)->GetArrayLength(env, tids);
    if ((res = (*env)->NewIntArray(env, n)) == NULL)
        return NULL;
    for (i = 0; i < n; i++) {
        (*env)->GetLongArrayRegion(env, tids, i, 1, &tid);
        rc = set_mask(tid, mask);
        (*env)->SetIntArrayRegion(env, res, i, 1, &rc);
    }
    return res;
}

/* The CPUs (0 to 63) a task may run on, as a mask. */
JNIEXPORT jlong JNICALL
Java_com_hp_gwlm_platform_linux_Pset_getAffinity(JNIEnv *env, jclass cls, jlong pid)
{
    cpu_set_t set;
    unsigned long long mask = 0;
    char arg[32];
    int i, err;

    err = pid <= 0 ? ESRCH
        : sched_getaffinity((pid_t) pid, sizeof set, &set) != 0 ? errno : 0;
    if (err != 0) {
        snprintf(arg, sizeof arg, "%lld", (long long) pid);
        gwlmos_throw(env, "sched_getaffinity", arg, err);
        return 0;
    }
    for (i = 0; i < MASK_BITS; i++)
        if (CPU_ISSET(i, &set))
            mask |= 1ULL << i;
    return (jlong) mask;
}
