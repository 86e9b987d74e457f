/*
 * Native stand-in for libwdapi_java1440: IPC between the processes of this machine, shared
 * interrupts and shared kernel buffers. Not the real library: see wdstub.h.
 *
 * The registered processes are listed in one file, IPC_DIR/registry (mapped, and locked with
 * flock while read or changed). A process's ID is its process ID; it takes its messages on a Unix
 * datagram socket IPC_DIR/<ID>, read by a thread of the stand-in that calls its handler. Shared
 * buffers are POSIX shared memory named by their handle. Nothing leaves the machine.
 */
#include "wdstub.h"

#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/mman.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>

#define IPC_DIR "/tmp/wdapi-ipc"
#define SUCCESS WD(WD_STATUS_SUCCESS)
#define ANY (-1)

/* An entry of the registry: one registered process. */
struct proc {
    pid_t pid; /* 0: free */
    int shared_int;
    DWORD group, subgroup, options;
    char name[WD(WD_PROCESS_NAME_LENGTH)];
};

enum { MSG_IPC, MSG_SHARED_INT, MSG_STOP };

struct msg {
    int kind;
    DWORD sender, id;
    unsigned long long data;
};

/* This process's registration: its socket and the thread that reads it. */
struct receiver {
    int sock, stopped, detached;
    pthread_t thread;
    jobject handler, user;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* with flock: the registry */
static struct proc *registry;
static int registry_fd = -1, send_fd = -1;
static struct receiver *rx;

/* How long a send waits for room in a receiver's full queue. */
static const struct timeval send_timeout = { 1, 0 };

/* Locks the registry, opening it first (creating it if create); returns 0 if there is none. */
static int registry_lock(int create)
{
    size_t size = WD(WD_IPC_MAX_PROCS) * sizeof(struct proc);
    void *p;

    pthread_mutex_lock(&lock);
    if (!registry) {
        if (create)
            mkdir(IPC_DIR, 0700);
        registry_fd = open(IPC_DIR "/registry", O_RDWR | (create ? O_CREAT : 0), 0600);
        p = registry_fd < 0 || ftruncate(registry_fd, size) ? MAP_FAILED
            : mmap(NULL, size, PROT_READ | PROT_WRITE, MAP_SHARED, registry_fd, 0);
        if (p == MAP_FAILED) {
            if (registry_fd >= 0)
                close(registry_fd);
            pthread_mutex_unlock(&lock);
            return 0;
        }
        registry = p;
        send_fd = socket(AF_UNIX, SOCK_DGRAM, 0);
        setsockopt(send_fd, SOL_SOCKET, SO_SNDTIMEO, &send_timeout, sizeof(send_timeout));
    }
    flock(registry_fd, LOCK_EX);
    return 1;
}

static void registry_unlock(void)
{
    flock(registry_fd, LOCK_UN);
    pthread_mutex_unlock(&lock);
}

static void socket_path(struct sockaddr_un *a, pid_t pid)
{
    memset(a, 0, sizeof(*a));
    a->sun_family = AF_UNIX;
    snprintf(a->sun_path, sizeof(a->sun_path), IPC_DIR "/%d", (int)pid);
}

/* Whether p is a registered process still reading its socket. */
static int live(const struct proc *p)
{
    struct sockaddr_un a;
    int fd, ok;

    if (!p->pid)
        return 0;
    socket_path(&a, p->pid);
    fd = socket(AF_UNIX, SOCK_DGRAM, 0);
    ok = connect(fd, (struct sockaddr *)&a, sizeof(a)) == 0;
    close(fd);
    return ok;
}

/* This process's entry in the locked registry, or NULL. */
static struct proc *me(void)
{
    int i;

    for (i = 0; i < WD(WD_IPC_MAX_PROCS); i++) {
        if (registry[i].pid == getpid())
            return &registry[i];
    }
    return NULL;
}

/*
 * Lists in to, with the registry locked, every live registered process that matches: group,
 * subgroup and pid (ANY: any), taking messages of option (0: any), with shared interrupts on if
 * shared, but not except. Returns how many it listed.
 */
static int recipients(pid_t *to, jlong group, jlong subgroup, jlong pid, DWORD option,
    int shared, pid_t except)
{
    struct proc *p;
    int n = 0;

    for (p = registry; p < registry + WD(WD_IPC_MAX_PROCS); p++) {
        if (!live(p) || p->pid == except || (group != ANY && p->group != group)
            || (subgroup != ANY && p->subgroup != subgroup) || (pid != ANY && p->pid != pid)
            || (option && !(p->options & option)) || (shared && !p->shared_int))
            continue;
        to[n++] = p->pid;
    }
    return n;
}

/*
 * Sends m to the n processes listed, with the registry unlocked so that their handlers can send
 * too; returns how many of them had no room for it within send_timeout.
 */
static int send_to(const struct msg *m, const pid_t *to, int n)
{
    struct sockaddr_un a;
    int i, late = 0;

    for (i = 0; i < n; i++) {
        socket_path(&a, to[i]);
        if (sendto(send_fd, m, sizeof(*m), 0, (struct sockaddr *)&a, sizeof(a)) < 0
            && errno == EAGAIN)
            late++;
    }
    return late;
}

static void receiver_free(JNIEnv *env, struct receiver *r)
{
    close(r->sock);
    (*env)->DeleteGlobalRef(env, r->handler);
    (*env)->DeleteGlobalRef(env, r->user);
    free(r);
}

static void *receiver_main(void *arg)
{
    struct receiver *r = arg;
    JNIEnv *env = wd_attach();
    jmethodID run = NULL;
    struct msg m;

    if (r->handler)
        run = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, r->handler), "run",
            "(Lcom/lorronia/wdapi$WDS_IPC_MSG_RX;Ljava/lang/Object;)V");
    while (recv(r->sock, &m, sizeof(m), 0) == sizeof(m) && m.kind != MSG_STOP && !r->stopped) {
        if (!run)
            continue;
        (*env)->PushLocalFrame(env, 8);
        (*env)->CallVoidMethod(env, r->handler, run, wd_new(env, "WDS_IPC_MSG_RX", "(JJJ)V",
            (jlong)m.sender, (jlong)m.id, (jlong)m.data), r->user);
        wd_clear_exception(env);
        (*env)->PopLocalFrame(env, NULL);
    }
    if (r->detached)
        receiver_free(env, r);
    wd_detach();
    return NULL;
}

static jlong ipc_register(JNIEnv *env, jstring name, jlong subgroup, jlong group, jlong options,
    jobject handler, jobject user)
{
    struct sockaddr_un a;
    struct proc *p = NULL;
    const char *s;
    int i, sock;

    if (!registry_lock(1))
        return WD(WD_OPERATION_FAILED);
    if (rx) {
        registry_unlock();
        return WD(WD_OPERATION_ALREADY_DONE);
    }
    for (i = 0; i < WD(WD_IPC_MAX_PROCS); i++) {
        if (registry[i].pid == getpid())
            registry[i].pid = 0;
    }
    for (i = 0; i < WD(WD_IPC_MAX_PROCS) && !p; i++) {
        if (!live(&registry[i]))
            p = &registry[i];
    }
    socket_path(&a, getpid());
    unlink(a.sun_path);
    sock = socket(AF_UNIX, SOCK_DGRAM, 0);
    if (!p || bind(sock, (struct sockaddr *)&a, sizeof(a))) {
        close(sock);
        registry_unlock();
        return WD(WD_INSUFFICIENT_RESOURCES);
    }
    memset(p, 0, sizeof(*p));
    p->pid = getpid();
    p->group = group;
    p->subgroup = subgroup;
    p->options = options;
    if (name) {
        s = (*env)->GetStringUTFChars(env, name, NULL);
        snprintf(p->name, sizeof(p->name), "%s", s);
        (*env)->ReleaseStringUTFChars(env, name, s);
    }
    wd_class(env, "WDS_IPC_MSG_RX");
    rx = calloc(1, sizeof(*rx));
    rx->sock = sock;
    rx->handler = (*env)->NewGlobalRef(env, handler);
    rx->user = (*env)->NewGlobalRef(env, user);
    pthread_create(&rx->thread, NULL, receiver_main, rx);
    registry_unlock();
    return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDS_1IpcRegister(JNIEnv *env, jclass cls,
    jstring sProcName, jlong dwSubGroupID, jlong dwGroupID, jlong dwOptions,
    jobject handler, jobject pUserData)
{
    return ipc_register(env, sProcName, dwSubGroupID, dwGroupID, dwOptions, handler, pUserData);
}

JNIEXPORT void JNICALL Java_com_lorronia_wdapi_WDS_1IpcUnRegister(JNIEnv *env, jclass cls)
{
    struct msg stop = { MSG_STOP };
    struct sockaddr_un a;
    struct receiver *r;

    if (!registry_lock(0))
        return;
    r = rx;
    rx = NULL;
    if (r && me())
        memset(me(), 0, sizeof(struct proc));
    registry_unlock();
    if (!r)
        return;
    r->stopped = 1;
    socket_path(&a, getpid());
    /* A full queue needs none: the receiver stops at its next message. */
    sendto(send_fd, &stop, sizeof(stop), MSG_DONTWAIT, (struct sockaddr *)&a, sizeof(a));
    unlink(a.sun_path);
    if (pthread_equal(pthread_self(), r->thread)) {
        r->detached = 1;
        pthread_detach(r->thread);
        return;
    }
    pthread_join(r->thread, NULL);
    receiver_free(env, r);
}

JNIEXPORT jboolean JNICALL Java_com_lorronia_wdapi_WDS_1IsIpcRegistered(JNIEnv *env, jclass cls)
{
    return rx != NULL;
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDS_1IpcScanProcs(JNIEnv *env, jclass cls)
{
    struct proc found[WD(WD_IPC_MAX_PROCS)], *self = NULL;
    jobjectArray procs;
    int i, n = 0;

    if (registry_lock(0)) {
        self = rx ? me() : NULL;
        for (i = 0; i < WD(WD_IPC_MAX_PROCS) && self; i++) {
            if (live(&registry[i]) && registry[i].group == self->group)
                found[n++] = registry[i];
        }
        registry_unlock();
    }
    procs = (*env)->NewObjectArray(env, n, wd_class(env, "WD_IPC_PROCESS"), NULL);
    for (i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, procs, i, wd_new(env, "WD_IPC_PROCESS",
            "(Ljava/lang/String;JJJ)V", (*env)->NewStringUTF(env, found[i].name),
            (jlong)found[i].subgroup, (jlong)found[i].group, (jlong)found[i].pid));
    return wd_new(env, "WDCResultIpcScan", "(J[Lcom/lorronia/wdapi$WD_IPC_PROCESS;)V",
        self ? SUCCESS : WD(WD_INVALID_HANDLE), procs);
}

/* Sends an IPC message from this process, which must be registered, to the others of its group
 * that match. */
static jlong ipc_send(jlong subgroup, jlong pid, DWORD option, jlong id, jlong data)
{
    struct msg m = { MSG_IPC, getpid(), id, data };
    pid_t to[WD(WD_IPC_MAX_PROCS)];
    struct proc *self;
    int n = 0;

    if (!registry_lock(0))
        return WD(WD_INVALID_HANDLE);
    self = rx ? me() : NULL;
    if (self)
        n = recipients(to, self->group, subgroup, pid, option, 0, pid == ANY ? getpid() : 0);
    registry_unlock();
    if (!self)
        return WD(WD_INVALID_HANDLE);
    if (send_to(&m, to, n))
        return WD(WD_TIME_OUT_EXPIRED);
    return n || pid == ANY ? SUCCESS : WD(WD_INVALID_PARAMETER);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDS_1IpcMulticast(JNIEnv *env, jclass cls,
    jlong dwMsgID, jlong qwMsgData)
{
    return ipc_send(ANY, ANY, WD(WD_IPC_MULTICAST_MSG), dwMsgID, qwMsgData);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDS_1IpcSubGroupMulticast(JNIEnv *env,
    jclass cls, jlong dwSubGroupID, jlong dwMsgID, jlong qwMsgData)
{
    return ipc_send(dwSubGroupID, ANY, WD(WD_IPC_MULTICAST_MSG), dwMsgID, qwMsgData);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDS_1IpcUidUnicast(JNIEnv *env, jclass cls,
    jlong dwRecipientID, jlong dwMsgID, jlong qwMsgData)
{
    return ipc_send(ANY, (DWORD)dwRecipientID, WD(WD_IPC_UNICAST_MSG), dwMsgID, qwMsgData);
}

/* ---- shared interrupts ---- */

void wd_ipc_shared_int(DWORD counter, unsigned long long value)
{
    struct msg m = { MSG_SHARED_INT, getpid(), counter, value };
    pid_t to[WD(WD_IPC_MAX_PROCS)];
    int n;

    if (!registry_lock(0))
        return;
    n = recipients(to, ANY, ANY, ANY, 0, 1, 0);
    registry_unlock();
    send_to(&m, to, n);
}

/* Sets the shared interrupts flag of this process (all: of every process). */
static void set_shared(int on, int all)
{
    int i;

    if (!registry_lock(0))
        return;
    for (i = 0; i < WD(WD_IPC_MAX_PROCS); i++) {
        if (all || &registry[i] == me())
            registry[i].shared_int = on;
    }
    registry_unlock();
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDS_1SharedIntEnable(JNIEnv *env, jclass cls,
    jstring sProcess, jlong dwSubGroupID, jlong dwGroupID, jlong dwOptions,
    jobject handler, jobject pUserData)
{
    jlong status = rx ? SUCCESS
        : ipc_register(env, sProcess, dwSubGroupID, dwGroupID, dwOptions, handler, pUserData);

    if (status == SUCCESS)
        set_shared(1, 0);
    return status;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDS_1SharedIntDisableLocal(JNIEnv *env,
    jclass cls)
{
    set_shared(0, 0);
    return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDS_1SharedIntDisableGlobal(JNIEnv *env,
    jclass cls)
{
    set_shared(0, 1);
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL Java_com_lorronia_wdapi_WDS_1IsSharedIntsEnabledLocally(JNIEnv *env,
    jclass cls)
{
    int on = 0;

    if (registry_lock(0)) {
        on = me() && me()->shared_int;
        registry_unlock();
    }
    return on;
}

/* ---- shared buffers ---- */

/* A shared buffer mapped in this process. */
struct kbuf {
    jlong handle;
    unsigned char *user;
    size_t bytes;
    int owner; /* created it, so unlinks it */
    struct kbuf *next;
};

static pthread_mutex_t kbufs_lock = PTHREAD_MUTEX_INITIALIZER;
static struct kbuf *kbufs;

static void kbuf_name(char *name, size_t n, jlong handle)
{
    snprintf(name, n, "/wdapi-kbuf-%llx", (unsigned long long)handle);
}

static jobject kbuf_result(JNIEnv *env, jlong handle, jlong options, int create, size_t bytes)
{
    struct kbuf *k = calloc(1, sizeof(*k));
    jobject buffer;
    char name[64];

    kbuf_name(name, sizeof(name), handle);
    k->bytes = bytes;
    k->user = wd_shm(name, &k->bytes, create);
    if (!k->user) {
        free(k);
        return wd_new(env, "WDCResultKerBuf", "(JLcom/lorronia/wdapi$WD_KERNEL_BUFFER;)V",
            create ? WD(WD_INSUFFICIENT_RESOURCES) : WD(WD_INVALID_PARAMETER), NULL);
    }
    k->handle = handle;
    k->owner = create;
    pthread_mutex_lock(&kbufs_lock);
    k->next = kbufs;
    kbufs = k;
    pthread_mutex_unlock(&kbufs_lock);
    buffer = wd_new(env, "WD_KERNEL_BUFFER", "(JJJJJLjava/nio/ByteBuffer;)V", handle, options,
        (jlong)k->bytes, (jlong)k->user, (jlong)k->user, wd_buffer(env, k->user, k->bytes));
    return wd_new(env, "WDCResultKerBuf", "(JLcom/lorronia/wdapi$WD_KERNEL_BUFFER;)V", SUCCESS,
        buffer);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDS_1SharedBufferAlloc(JNIEnv *env,
    jclass cls, jlong dwSize, jlong dwOptions)
{
    if (dwSize <= 0)
        return wd_new(env, "WDCResultKerBuf", "(JLcom/lorronia/wdapi$WD_KERNEL_BUFFER;)V",
            WD(WD_INVALID_PARAMETER), NULL);
    return kbuf_result(env, wd_global_handle(), dwOptions, 1, dwSize);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDS_1SharedBufferGet(JNIEnv *env, jclass cls,
    jlong hKerBuf)
{
    return kbuf_result(env, hKerBuf, 0, 0, 0);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDS_1SharedBufferFree(JNIEnv *env, jclass cls,
    jobject kerBuf)
{
    jlong user = kerBuf ? wd_get_long(env, kerBuf, "pUserAddr") : 0;
    struct kbuf **p, *k = NULL;
    char name[64];

    pthread_mutex_lock(&kbufs_lock);
    for (p = &kbufs; *p && (*p)->user != (unsigned char *)user; p = &(*p)->next)
        ;
    if (*p) {
        k = *p;
        *p = k->next;
    }
    pthread_mutex_unlock(&kbufs_lock);
    if (!k)
        return WD(WD_INVALID_PARAMETER);
    munmap(k->user, k->bytes);
    if (k->owner) {
        kbuf_name(name, sizeof(name), k->handle);
        shm_unlink(name);
    }
    free(k);
    return SUCCESS;
}
