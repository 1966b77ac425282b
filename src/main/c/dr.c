/*
 * libgwlmos: the natives of com.hp.gwlm.platform.UnixDR on Linux, the
 * rendezvous through which custom metric values reach the agent.
 *
 * A rendezvous is a FIFO (mode 0600) at the path given, under
 * <gwlm var>/metric/. A sender writes one value per line, as a decimal
 * number, e.g.  echo 42.5 > /var/opt/gwlm/metric/<metric>.  The listener
 * keeps the last valid value and the time (seconds since the epoch) it was
 * received; lines that are not a number are ignored. The FIFO is held open
 * for reading and writing, so senders never block while it exists and the
 * listener never sees end of file. destructRendezvous wakes the listener,
 * waits for it to leave, and removes the FIFO.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "gwlmos.h"

struct rdv {
    struct rdv *next;
    jlong id;
    int fd;                 /* the FIFO, read-write and non-blocking */
    int wake;               /* eventfd signalled by destruct */
    int listeners;
    int closing;
    int skip;               /* dropping the rest of an overlong line */
    double value;
    jlong stamp;
    size_t len;
    char line[128];
    char path[];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t left = PTHREAD_COND_INITIALIZER;
static struct rdv *list = NULL;
static jlong next_id = 1;

/* Finds a rendezvous by id; the lock is held. */
static struct rdv *find(jlong id)
{
    struct rdv *r;

    for (r = list; r != NULL && r->id != id; r = r->next)
        ;
    return r;
}

/* Takes the complete line in r->line as a value if it is a number. */
static void take_line(struct rdv *r)
{
    char *end;
    double v;

    r->line[r->len] = '\0';
    v = strtod(r->line, &end);
    while (end != r->line && (*end == ' ' || *end == '\t' || *end == '\r'))
        end++;
    if (end != r->line && *end == '\0' && isfinite(v)) {
        pthread_mutex_lock(&lock);
        r->value = v;
        r->stamp = (jlong) time(NULL);
        pthread_mutex_unlock(&lock);
    }
}

/* Splits the bytes read into lines. */
static void take_bytes(struct rdv *r, const char *buf, ssize_t n)
{
    ssize_t i;

    for (i = 0; i < n; i++) {
        if (buf[i] == '\n') {
            if (!r->skip)
                take_line(r);
            r->len = 0;
            r->skip = 0;
        } else if (r->len < sizeof r->line - 1) {
            r->line[r->len++] = buf[i];
        } else {
            r->skip = 1;
        }
    }
}

JNIEXPORT jlong JNICALL
Java_com_hp_gwlm_platform_UnixDR_createRendezvous(JNIEnv *env, jobject self, jstring name)
{
    struct rdv *r = NULL;
    struct stat st;
    const char *p;
    int err = 0;

    if (name == NULL) {
        gwlmos_throw(env, "createRendezvous", NULL, EINVAL);
        return -1;
    }
    if ((p = (*env)->GetStringUTFChars(env, name, NULL)) == NULL)
        return -1;
    /*
     * The path is reserved for the rendezvous: a FIFO left by an agent that
     * did not stop cleanly, or a file a sender made while no agent listened,
     * is replaced.
     */
    if (lstat(p, &st) == 0)
        err = S_ISDIR(st.st_mode) ? EEXIST : (unlink(p) == 0 ? 0 : errno);
    if (err == 0 && mkfifo(p, 0600) != 0)
        err = errno;
    if (err == 0 && (r = calloc(1, sizeof *r + strlen(p) + 1)) == NULL)
        err = ENOMEM;
    if (err == 0) {
        strcpy(r->path, p);
        if ((r->wake = eventfd(0, EFD_CLOEXEC | EFD_NONBLOCK)) < 0
            || (r->fd = open(p, O_RDWR | O_NONBLOCK | O_CLOEXEC)) < 0) {
            err = errno;
            if (r->wake >= 0)
                close(r->wake);
            unlink(p);
            free(r);
        }
    }
    if (err != 0) {
        gwlmos_throw(env, "createRendezvous", p, err);
        (*env)->ReleaseStringUTFChars(env, name, p);
        return -1;
    }
    (*env)->ReleaseStringUTFChars(env, name, p);
    pthread_mutex_lock(&lock);
    r->id = next_id++;
    r->next = list;
    list = r;
    pthread_mutex_unlock(&lock);
    return r->id;
}

JNIEXPORT void JNICALL
Java_com_hp_gwlm_platform_UnixDR_destructRendezvous(JNIEnv *env, jobject self,
                                                    jlong id, jstring name)
{
    struct rdv *r, **pp;
    uint64_t one = 1;

    pthread_mutex_lock(&lock);
    if ((r = find(id)) == NULL || r->closing) {
        pthread_mutex_unlock(&lock);
        gwlmos_throw(env, "destructRendezvous", NULL, EINVAL);
        return;
    }
    r->closing = 1;
    if (write(r->wake, &one, sizeof one) < 0) {
        /* the counter is already set: the listener wakes anyway */
    }
    while (r->listeners > 0)
        pthread_cond_wait(&left, &lock);
    for (pp = &list; *pp != r; pp = &(*pp)->next)
        ;
    *pp = r->next;
    pthread_mutex_unlock(&lock);
    close(r->fd);
    close(r->wake);
    unlink(r->path);
    free(r);
}

JNIEXPORT jboolean JNICALL
Java_com_hp_gwlm_platform_UnixDR_rendezvousExists(JNIEnv *env, jobject self, jstring name)
{
    struct stat st;
    const char *p;
    jboolean res = JNI_FALSE;

    if (name == NULL || (p = (*env)->GetStringUTFChars(env, name, NULL)) == NULL)
        return JNI_FALSE;
    if (lstat(p, &st) == 0)
        res = S_ISFIFO(st.st_mode) ? JNI_TRUE : JNI_FALSE;
    else if (errno != ENOENT && errno != ENOTDIR)
        gwlmos_throw(env, "rendezvousExists", p, errno);
    (*env)->ReleaseStringUTFChars(env, name, p);
    return res;
}

JNIEXPORT jdouble JNICALL
Java_com_hp_gwlm_platform_UnixDR_getValue(JNIEnv *env, jobject self, jlong id)
{
    struct rdv *r;
    double v = 0;

    pthread_mutex_lock(&lock);
    if ((r = find(id)) != NULL)
        v = r->value;
    pthread_mutex_unlock(&lock);
    return v;
}

/* Seconds since the epoch of the last value, 0 if none arrived yet. */
JNIEXPORT jlong JNICALL
Java_com_hp_gwlm_platform_UnixDR_getTimestamp(JNIEnv *env, jobject self, jlong id)
{
    struct rdv *r;
    jlong t = 0;

    pthread_mutex_lock(&lock);
    if ((r = find(id)) != NULL)
        t = r->stamp;
    pthread_mutex_unlock(&lock);
    return t;
}

/*
 * Receives values until the rendezvous is destructed; returns 0 then,
 * -1 if there is no such rendezvous.
 */
JNIEXPORT jint JNICALL
Java_com_hp_gwlm_platform_UnixDR_listenRendezvous(JNIEnv *env, jobject self, jlong id)
{
    struct pollfd fds[2];
    struct rdv *r;
    char buf[512];
    ssize_t n;
    int err = 0;

    pthread_mutex_lock(&lock);
    if ((r = find(id)) == NULL || r->closing) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    r->listeners++;
    pthread_mutex_unlock(&lock);

    fds[0].fd = r->fd;
    fds[0].events = POLLIN;
    fds[1].fd = r->wake;
    fds[1].events = POLLIN;
    for (;;) {
        if (poll(fds, 2, -1) < 0) {
            if (errno == EINTR)
                continue;
            err = errno;
            break;
        }
        if (fds[1].revents != 0)
            break;
        while ((n = read(r->fd, buf, sizeof buf)) > 0)
            take_bytes(r, buf, n);
        if (n < 0 && errno != EAGAIN && errno != EINTR) {
            err = errno;
            break;
        }
    }

    pthread_mutex_lock(&lock);
    r->listeners--;
    pthread_cond_broadcast(&left);
    pthread_mutex_unlock(&lock);
    if (err != 0) {
        gwlmos_throw(env, "listenRendezvous", NULL, err);
        return -1;
    }
    return 0;
}
