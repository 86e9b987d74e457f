/*
 * Native stand-in for libwdapi_java1440: driver, version, debug and OS calls, and the helpers that
 * the other files of the stand-in share (handles, results, threads, waits). Not the real library:
 * see wdstub.h.
 */
#include "wdstub.h"

#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#define VERSION 1440

JavaVM *wd_jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    wd_jvm = vm;
    return JNI_VERSION_1_8;
}

/* ---- handles ---- */

static pthread_mutex_t handles_lock = PTHREAD_MUTEX_INITIALIZER;
static struct { void *p; int kind; } *handles;
static size_t nhandles, maxhandles;

void wd_handle_add(void *p, int kind)
{
    pthread_mutex_lock(&handles_lock);
    if (nhandles == maxhandles) {
        maxhandles = maxhandles ? 2 * maxhandles : 64;
        handles = realloc(handles, maxhandles * sizeof(*handles));
    }
    handles[nhandles].p = p;
    handles[nhandles++].kind = kind;
    pthread_mutex_unlock(&handles_lock);
}

void wd_handle_del(void *p)
{
    size_t i;

    pthread_mutex_lock(&handles_lock);
    for (i = 0; i < nhandles; i++) {
        if (handles[i].p == p) {
            handles[i] = handles[--nhandles];
            break;
        }
    }
    pthread_mutex_unlock(&handles_lock);
}

void *wd_handle(jlong h, int kind)
{
    void *found = NULL;
    size_t i;

    pthread_mutex_lock(&handles_lock);
    for (i = 0; i < nhandles && !found; i++) {
        if (handles[i].p == (void *)h && handles[i].kind == kind)
            found = handles[i].p;
    }
    pthread_mutex_unlock(&handles_lock);
    return found;
}

/* ---- Java objects and threads ---- */

static pthread_mutex_t classes_lock = PTHREAD_MUTEX_INITIALIZER;
static struct { const char *name; jclass cls; } classes[32];

jclass wd_class(JNIEnv *env, const char *name)
{
    char path[96];
    jclass cls = NULL, local;
    int i;

    pthread_mutex_lock(&classes_lock);
    for (i = 0; i < 32 && classes[i].name && !cls; i++) {
        if (strcmp(classes[i].name, name) == 0)
            cls = classes[i].cls;
    }
    if (!cls && i < 32) {
        snprintf(path, sizeof(path), "com/lorronia/wdapi$%s", name);
        local = (*env)->FindClass(env, path);
        if (local) {
            cls = classes[i].cls = (*env)->NewGlobalRef(env, local);
            classes[i].name = name;
        }
    }
    pthread_mutex_unlock(&classes_lock);
    return cls;
}

jobject wd_new(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls = wd_class(env, name);
    jobject obj;
    va_list ap;

    va_start(ap, sig);
    obj = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", sig), ap);
    va_end(ap);
    return obj;
}

jobject wd_result_long(JNIEnv *env, jlong status, jlong value)
{
    return wd_new(env, "WDCResultLong", "(JJ)V", status, value);
}

jlong wd_get_long(JNIEnv *env, jobject obj, const char *field)
{
    jclass cls = (*env)->GetObjectClass(env, obj);

    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, field, "J"));
}

void wd_set_long(JNIEnv *env, jobject obj, const char *field, jlong v)
{
    jclass cls = (*env)->GetObjectClass(env, obj);

    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, field, "J"), v);
}

void wd_set_object(JNIEnv *env, jobject obj, const char *field, const char *sig, jobject v)
{
    jclass cls = (*env)->GetObjectClass(env, obj);

    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, sig), v);
}

jobject wd_buffer(JNIEnv *env, void *p, size_t n)
{
    static char none;

    return (*env)->NewDirectByteBuffer(env, n ? p : &none, (jlong)n);
}

jlong wd_global_handle(void)
{
    static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
    static jlong count;
    jlong h;

    pthread_mutex_lock(&lock);
    h = (jlong)getpid() << 32 | ++count;
    pthread_mutex_unlock(&lock);
    return h;
}

void *wd_shm(const char *name, size_t *size, int create)
{
    struct stat st;
    void *p = MAP_FAILED;
    int fd = shm_open(name, create ? O_RDWR | O_CREAT | O_EXCL : O_RDWR, 0600);

    if (fd < 0)
        return NULL;
    if (create ? ftruncate(fd, *size) == 0 : fstat(fd, &st) == 0 && (*size = st.st_size) > 0)
        p = mmap(NULL, *size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
    close(fd);
    if (p == MAP_FAILED && create)
        shm_unlink(name);
    return p == MAP_FAILED ? NULL : p;
}

JNIEnv *wd_attach(void)
{
    JNIEnv *env;

    (*wd_jvm)->AttachCurrentThreadAsDaemon(wd_jvm, (void **)&env, NULL);
    return env;
}

void wd_detach(void)
{
    (*wd_jvm)->DetachCurrentThread(wd_jvm);
}

void wd_clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

void wd_cond_init(pthread_cond_t *c)
{
    pthread_condattr_t attr;

    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(c, &attr);
    pthread_condattr_destroy(&attr);
}

const struct timespec *wd_deadline(struct timespec *ts, jlong ms)
{
    if (ms < 0)
        return NULL;
    clock_gettime(CLOCK_MONOTONIC, ts);
    ts->tv_sec += ms / 1000 + (ts->tv_nsec + ms % 1000 * 1000000) / 1000000000;
    ts->tv_nsec = (ts->tv_nsec + ms % 1000 * 1000000) % 1000000000;
    return ts;
}

int wd_cond_wait(pthread_cond_t *c, pthread_mutex_t *m, const struct timespec *deadline)
{
    return deadline ? pthread_cond_timedwait(c, m, deadline) : pthread_cond_wait(c, m);
}

void wd_end_waits(pthread_cond_t *c, pthread_mutex_t *m, int *closed, const int *waiters)
{
    pthread_mutex_lock(m);
    *closed = 1;
    pthread_cond_broadcast(c);
    while (*waiters)
        pthread_cond_wait(c, m);
    pthread_mutex_unlock(m);
}

/* ---- driver ---- */

static struct {
    pthread_mutex_t lock;
    int open;
    char name[WD(WD_MAX_DRIVER_NAME_LENGTH)];
} driver = { PTHREAD_MUTEX_INITIALIZER };

int wd_driver_is_open(void)
{
    return driver.open;
}

JNIEXPORT jboolean JNICALL Java_com_lorronia_wdapi_IsOS64bit(JNIEnv *env, jclass cls)
{
    return sizeof(void *) == 8;
}

JNIEXPORT jboolean JNICALL Java_com_lorronia_wdapi_IsDebug(JNIEnv *env, jclass cls)
{
#ifdef WD_STUB_DEBUG
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1Version(JNIEnv *env, jclass cls)
{
    return wd_result_long(env, WD(WD_STATUS_SUCCESS), VERSION);
}

JNIEXPORT jstring JNICALL Java_com_lorronia_wdapi_WDC_1VersionString(JNIEnv *env, jclass cls)
{
    char text[16];

    snprintf(text, sizeof(text), "%d", VERSION);
    return (*env)->NewStringUTF(env, text);
}

/* Sets the driver's name from a Java string; null keeps the name in use. */
static void set_driver_name(JNIEnv *env, jstring name)
{
    const char *s;

    if (!driver.name[0])
        snprintf(driver.name, sizeof(driver.name), "windrvr%d", VERSION);
    if (!name)
        return;
    s = (*env)->GetStringUTFChars(env, name, NULL);
    if (s[0])
        snprintf(driver.name, sizeof(driver.name), "%s", s);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

JNIEXPORT jstring JNICALL Java_com_lorronia_wdapi_WD_1DriverName(JNIEnv *env, jclass cls,
    jstring sName)
{
    jstring in_use;

    pthread_mutex_lock(&driver.lock);
    set_driver_name(env, sName);
    in_use = (*env)->NewStringUTF(env, driver.name);
    pthread_mutex_unlock(&driver.lock);
    return in_use;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1DriverOpen(JNIEnv *env, jclass cls,
    jlong dwOptions, jstring sDriverName)
{
    /* The stand-in registers no licence. */
    if (dwOptions & WD(WDC_DRV_OPEN_REG_LIC))
        return WD(WD_NO_LICENSE);
    pthread_mutex_lock(&driver.lock);
    set_driver_name(env, sDriverName);
    driver.open = 1;
    pthread_mutex_unlock(&driver.lock);
    wd_debug(0, "WDC_DriverOpen: driver %s opened", driver.name);
    return WD(WD_STATUS_SUCCESS);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1DriverClose(JNIEnv *env, jclass cls)
{
    jlong status = WD(WD_STATUS_SUCCESS);

    pthread_mutex_lock(&driver.lock);
    if (driver.open)
        driver.open = 0;
    else
        status = WD(WD_INVALID_HANDLE);
    pthread_mutex_unlock(&driver.lock);
    return status;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1GetWDHandle(JNIEnv *env, jclass cls)
{
    return driver.open ? (jlong)&driver : 0;
}

/* ---- debug output ---- */

static struct {
    pthread_mutex_t lock;
    jlong options;
    FILE *file;
} dbg = { PTHREAD_MUTEX_INITIALIZER, WD(WDC_DBG_NONE) };

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1SetDebugOptions(JNIEnv *env, jclass cls,
    jlong dwDebugOptions, jstring sDebugFile)
{
    jlong status = WD(WD_STATUS_SUCCESS);
    const char *path;

    pthread_mutex_lock(&dbg.lock);
    if (dbg.file)
        fclose(dbg.file);
    dbg.file = NULL;
    dbg.options = dwDebugOptions;
    if ((dwDebugOptions & WD(WDC_DBG_OUT_FILE)) && !(dwDebugOptions & WD(WDC_DBG_NONE))) {
        path = sDebugFile ? (*env)->GetStringUTFChars(env, sDebugFile, NULL) : NULL;
        dbg.file = path ? fopen(path, "a") : NULL;
        if (path)
            (*env)->ReleaseStringUTFChars(env, sDebugFile, path);
        if (!dbg.file) {
            dbg.options = WD(WDC_DBG_NONE);
            status = WD(WD_INVALID_PARAMETER);
        }
    }
    pthread_mutex_unlock(&dbg.lock);
    return status;
}

void wd_debug(int err, const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    jlong o;

    pthread_mutex_lock(&dbg.lock);
    o = dbg.options;
    if (!(o & WD(WDC_DBG_NONE))
        && ((o & WD(WDC_DBG_LEVEL_TRACE)) || (err && (o & WD(WDC_DBG_LEVEL_ERR))))) {
        va_start(ap, fmt);
        vsnprintf(line, sizeof(line), fmt, ap);
        va_end(ap);
        if (o & WD(WDC_DBG_OUT_DBM))
            fprintf(stderr, "%s%s\n", err ? "WDC_Err: " : "WDC_Trace: ", line);
        if (dbg.file) {
            fprintf(dbg.file, "%s%s\n", err ? "WDC_Err: " : "WDC_Trace: ", line);
            fflush(dbg.file);
        }
    }
    pthread_mutex_unlock(&dbg.lock);
}

static void debug_string(JNIEnv *env, int err, const char *prefix, jstring msg)
{
    const char *s;

    if (!msg)
        return;
    s = (*env)->GetStringUTFChars(env, msg, NULL);
    wd_debug(err, "%s%s", prefix, s);
    (*env)->ReleaseStringUTFChars(env, msg, s);
}

JNIEXPORT void JNICALL Java_com_lorronia_wdapi_WDC_1Trace(JNIEnv *env, jclass cls, jstring sMessage)
{
    debug_string(env, 0, "", sMessage);
}

JNIEXPORT void JNICALL Java_com_lorronia_wdapi_WDC_1Err(JNIEnv *env, jclass cls, jstring sMessage)
{
    debug_string(env, 1, "", sMessage);
}

JNIEXPORT void JNICALL Java_com_lorronia_wdapi_PrintDbgMessage(JNIEnv *env, jclass cls,
    jlong dwLevel, jlong dwSection, jstring sFormat)
{
    char prefix[64];

    snprintf(prefix, sizeof(prefix), "[level %ld, section 0x%lx] ", (long)dwLevel,
        (unsigned long)(DWORD)dwSection);
    debug_string(env, 0, prefix, sFormat);
}

static const struct { jlong code; const char *text; } statuses[] = {
    { WD(WD_STATUS_SUCCESS), "Success" },
    { WD(WD_STATUS_INVALID_WD_HANDLE), "Invalid driver handle: the driver is not open" },
    { WD(WD_WINDRIVER_STATUS_ERROR), "Driver error" },
    { WD(WD_INVALID_HANDLE), "Invalid handle" },
    { WD(WD_INVALID_PIPE_NUMBER), "Invalid pipe number" },
    { WD(WD_READ_WRITE_CONFLICT), "Read/write conflict: the pipe does not go that way" },
    { WD(WD_ZERO_PACKET_SIZE), "Packet size is zero" },
    { WD(WD_INSUFFICIENT_RESOURCES), "Insufficient resources" },
    { WD(WD_UNKNOWN_PIPE_TYPE), "Unknown pipe type" },
    { WD(WD_SYSTEM_INTERNAL_ERROR), "Internal system error" },
    { WD(WD_DATA_MISMATCH), "Data mismatch" },
    { WD(WD_NO_LICENSE), "No valid license" },
    { WD(WD_NOT_IMPLEMENTED), "Function not implemented" },
    { WD(WD_KERPLUG_FAILURE), "Kernel plug-in failure" },
    { WD(WD_FAILED_ENABLING_INTERRUPT), "Failed enabling the interrupt" },
    { WD(WD_INTERRUPT_NOT_ENABLED), "Interrupt not enabled" },
    { WD(WD_RESOURCE_OVERLAP), "Resource overlap" },
    { WD(WD_DEVICE_NOT_FOUND), "Device not found" },
    { WD(WD_WRONG_UNIQUE_ID), "Wrong unique ID" },
    { WD(WD_OPERATION_ALREADY_DONE), "Operation already done" },
    { WD(WD_USB_DESCRIPTOR_ERROR), "USB descriptor error" },
    { WD(WD_SET_CONFIGURATION_FAILED), "Set configuration failed" },
    { WD(WD_CANT_OBTAIN_PDO), "Cannot obtain the physical device object" },
    { WD(WD_TIME_OUT_EXPIRED), "Time-out expired" },
    { WD(WD_IRP_CANCELED), "Request canceled" },
    { WD(WD_FAILED_USER_MAPPING), "Failed to map memory to user mode" },
    { WD(WD_FAILED_KERNEL_MAPPING), "Failed to map memory to kernel mode" },
    { WD(WD_NO_RESOURCES_ON_DEVICE), "No resources on the device" },
    { WD(WD_NO_EVENTS), "No events" },
    { WD(WD_INVALID_PARAMETER), "Invalid parameter" },
    { WD(WD_INCORRECT_VERSION), "Incorrect version" },
    { WD(WD_TRY_AGAIN), "Try again" },
    { WD(WD_WINDRIVER_NOT_FOUND), "Driver not found" },
    { WD(WD_INVALID_IOCTL), "Invalid IOCTL" },
    { WD(WD_OPERATION_FAILED), "Operation failed" },
    { WD(WD_INVALID_32BIT_APP), "Invalid 32-bit application" },
    { WD(WD_TOO_MANY_HANDLES), "Too many handles" },
    { WD(WD_NO_DEVICE_OBJECT), "No device object" },
    { WD(WD_USBD_STATUS_PENDING), "USB: request pending" },
    { WD(WD_USBD_STATUS_ERROR), "USB: error" },
    { WD(WD_USBD_STATUS_HALTED), "USB: halted" },
    { WD(WD_USBD_STATUS_CRC), "USB: CRC error" },
    { WD(WD_USBD_STATUS_BTSTUFF), "USB: bit stuffing error" },
    { WD(WD_USBD_STATUS_DATA_TOGGLE_MISMATCH), "USB: data toggle mismatch" },
    { WD(WD_USBD_STATUS_STALL_PID), "USB: stall PID" },
    { WD(WD_USBD_STATUS_DEV_NOT_RESPONDING), "USB: device not responding" },
    { WD(WD_USBD_STATUS_PID_CHECK_FAILURE), "USB: PID check failure" },
    { WD(WD_USBD_STATUS_UNEXPECTED_PID), "USB: unexpected PID" },
    { WD(WD_USBD_STATUS_DATA_OVERRUN), "USB: data overrun" },
    { WD(WD_USBD_STATUS_DATA_UNDERRUN), "USB: data underrun" },
    { WD(WD_USBD_STATUS_RESERVED1), "USB: reserved status 1" },
    { WD(WD_USBD_STATUS_RESERVED2), "USB: reserved status 2" },
    { WD(WD_USBD_STATUS_BUFFER_OVERRUN), "USB: buffer overrun" },
    { WD(WD_USBD_STATUS_BUFFER_UNDERRUN), "USB: buffer underrun" },
    { WD(WD_USBD_STATUS_NOT_ACCESSED), "USB: not accessed" },
    { WD(WD_USBD_STATUS_FIFO), "USB: FIFO error" },
    { WD(WD_USBD_STATUS_XACT_ERROR), "USB: transaction error" },
    { WD(WD_USBD_STATUS_BABBLE_DETECTED), "USB: babble detected" },
    { WD(WD_USBD_STATUS_DATA_BUFFER_ERROR), "USB: data buffer error" },
    { WD(WD_USBD_STATUS_CANCELED), "USB: canceled" },
    { WD(WD_USBD_STATUS_ENDPOINT_HALTED), "USB: endpoint halted" },
    { WD(WD_USBD_STATUS_NO_MEMORY), "USB: no memory" },
    { WD(WD_USBD_STATUS_INVALID_URB_FUNCTION), "USB: invalid URB function" },
    { WD(WD_USBD_STATUS_INVALID_PARAMETER), "USB: invalid parameter" },
    { WD(WD_USBD_STATUS_ERROR_BUSY), "USB: busy" },
    { WD(WD_USBD_STATUS_REQUEST_FAILED), "USB: request failed" },
    { WD(WD_USBD_STATUS_INVALID_PIPE_HANDLE), "USB: invalid pipe handle" },
    { WD(WD_USBD_STATUS_NO_BANDWIDTH), "USB: no bandwidth" },
    { WD(WD_USBD_STATUS_INTERNAL_HC_ERROR), "USB: host controller error" },
    { WD(WD_USBD_STATUS_ERROR_SHORT_TRANSFER), "USB: short transfer" },
    { WD(WD_USBD_STATUS_BAD_START_FRAME), "USB: bad start frame" },
    { WD(WD_USBD_STATUS_ISOCH_REQUEST_FAILED), "USB: isochronous request failed" },
    { WD(WD_USBD_STATUS_FRAME_CONTROL_OWNED), "USB: frame control owned" },
    { WD(WD_USBD_STATUS_FRAME_CONTROL_NOT_OWNED), "USB: frame control not owned" },
    { WD(WD_USBD_STATUS_NOT_SUPPORTED), "USB: not supported" },
    { WD(WD_USBD_STATUS_INAVLID_CONFIGURATION_DESCRIPTOR), "USB: invalid configuration descriptor" },
    { WD(WD_USBD_STATUS_INSUFFICIENT_RESOURCES), "USB: insufficient resources" },
    { WD(WD_USBD_STATUS_SET_CONFIG_FAILED), "USB: set configuration failed" },
    { WD(WD_USBD_STATUS_BUFFER_TOO_SMALL), "USB: buffer too small" },
    { WD(WD_USBD_STATUS_INTERFACE_NOT_FOUND), "USB: interface not found" },
    { WD(WD_USBD_STATUS_INAVLID_PIPE_FLAGS), "USB: invalid pipe flags" },
    { WD(WD_USBD_STATUS_TIMEOUT), "USB: time-out" },
    { WD(WD_USBD_STATUS_DEVICE_GONE), "USB: device gone" },
    { WD(WD_USBD_STATUS_STATUS_NOT_MAPPED), "USB: status not mapped" },
    { WD(WD_USBD_STATUS_ISO_NOT_ACCESSED_BY_HW), "USB: isochronous packet not accessed by the hardware" },
    { WD(WD_USBD_STATUS_ISO_TD_ERROR), "USB: isochronous transfer descriptor error" },
    { WD(WD_USBD_STATUS_ISO_NA_LATE_USBPORT), "USB: isochronous packet not accessed, late" },
    { WD(WD_USBD_STATUS_ISO_NOT_ACCESSED_LATE), "USB: isochronous packet not accessed, submitted late" },
};

JNIEXPORT jstring JNICALL Java_com_lorronia_wdapi_Stat2Str(JNIEnv *env, jclass cls, jlong dwStatus)
{
    char text[64];
    size_t i;

    for (i = 0; i < sizeof(statuses) / sizeof(statuses[0]); i++) {
        if (statuses[i].code == dwStatus)
            return (*env)->NewStringUTF(env, statuses[i].text);
    }
    snprintf(text, sizeof(text), "Unrecognized error code 0x%lx", (unsigned long)dwStatus);
    return (*env)->NewStringUTF(env, text);
}

/* ---- OS ---- */

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1Sleep(JNIEnv *env, jclass cls,
    jlong dwMicroSeconds, jlong dwOptions)
{
    struct timespec ts;
    long long end;

    if (dwOptions == WD(SLEEP_BUSY)) {
        clock_gettime(CLOCK_MONOTONIC, &ts);
        end = ts.tv_sec * 1000000LL + ts.tv_nsec / 1000 + dwMicroSeconds;
        do
            clock_gettime(CLOCK_MONOTONIC, &ts);
        while (ts.tv_sec * 1000000LL + ts.tv_nsec / 1000 < end);
    } else {
        ts.tv_sec = dwMicroSeconds / 1000000;
        ts.tv_nsec = dwMicroSeconds % 1000000 * 1000;
        while (nanosleep(&ts, &ts) && errno == EINTR)
            ;
    }
    return WD(WD_STATUS_SUCCESS);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_GetPageSize(JNIEnv *env, jclass cls)
{
    return sysconf(_SC_PAGESIZE);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_GetNumberOfProcessors(JNIEnv *env, jclass cls)
{
    return sysconf(_SC_NPROCESSORS_ONLN);
}

/* A manual-reset event: signalled until reset. */
struct os_event {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int signalled;
    int closed, waiters;    /* closed: its waits end; threads waiting on it */
};

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_OsEventCreate(JNIEnv *env, jclass cls)
{
    struct os_event *e = calloc(1, sizeof(*e));

    pthread_mutex_init(&e->lock, NULL);
    wd_cond_init(&e->cond);
    wd_handle_add(e, H_EVENT);
    return wd_result_long(env, WD(WD_STATUS_SUCCESS), (jlong)e);
}

JNIEXPORT void JNICALL Java_com_lorronia_wdapi_OsEventClose(JNIEnv *env, jclass cls, jlong hEvent)
{
    struct os_event *e = wd_handle(hEvent, H_EVENT);

    if (!e)
        return;
    wd_handle_del(e);
    wd_end_waits(&e->cond, &e->lock, &e->closed, &e->waiters);
    pthread_cond_destroy(&e->cond);
    pthread_mutex_destroy(&e->lock);
    free(e);
}

static jlong event_set(jlong hEvent, int signalled)
{
    struct os_event *e = wd_handle(hEvent, H_EVENT);

    if (!e)
        return WD(WD_INVALID_PARAMETER);
    pthread_mutex_lock(&e->lock);
    e->signalled = signalled;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
    return WD(WD_STATUS_SUCCESS);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_OsEventSignal(JNIEnv *env, jclass cls, jlong hEvent)
{
    return event_set(hEvent, 1);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_OsEventReset(JNIEnv *env, jclass cls, jlong hEvent)
{
    return event_set(hEvent, 0);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_OsEventWait(JNIEnv *env, jclass cls,
    jlong hEvent, jlong dwTimeout)
{
    struct os_event *e = wd_handle(hEvent, H_EVENT);
    const struct timespec *deadline;
    struct timespec ts;
    jlong status = WD(WD_STATUS_SUCCESS);

    if (!e)
        return WD(WD_INVALID_PARAMETER);
    deadline = wd_deadline(&ts, dwTimeout);
    pthread_mutex_lock(&e->lock);
    e->waiters++;
    while (!e->signalled && status == WD(WD_STATUS_SUCCESS)) {
        if (e->closed)
            status = WD(WD_INVALID_PARAMETER);
        else if (wd_cond_wait(&e->cond, &e->lock, deadline) == ETIMEDOUT && !e->signalled)
            status = WD(WD_TIME_OUT_EXPIRED);
    }
    e->waiters--;
    pthread_cond_broadcast(&e->cond);
    pthread_mutex_unlock(&e->lock);
    return status;
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_OsMutexCreate(JNIEnv *env, jclass cls)
{
    pthread_mutex_t *m = malloc(sizeof(*m));
    pthread_mutexattr_t attr;

    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_ERRORCHECK);
    pthread_mutex_init(m, &attr);
    pthread_mutexattr_destroy(&attr);
    wd_handle_add(m, H_MUTEX);
    return wd_result_long(env, WD(WD_STATUS_SUCCESS), (jlong)m);
}

JNIEXPORT void JNICALL Java_com_lorronia_wdapi_OsMutexClose(JNIEnv *env, jclass cls, jlong hMutex)
{
    pthread_mutex_t *m = wd_handle(hMutex, H_MUTEX);

    if (!m)
        return;
    wd_handle_del(m);
    pthread_mutex_destroy(m);
    free(m);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_OsMutexLock(JNIEnv *env, jclass cls, jlong hMutex)
{
    pthread_mutex_t *m = wd_handle(hMutex, H_MUTEX);

    if (!m)
        return WD(WD_INVALID_PARAMETER);
    return pthread_mutex_lock(m) ? WD(WD_OPERATION_FAILED) : WD(WD_STATUS_SUCCESS);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_OsMutexUnlock(JNIEnv *env, jclass cls, jlong hMutex)
{
    pthread_mutex_t *m = wd_handle(hMutex, H_MUTEX);

    if (!m)
        return WD(WD_INVALID_PARAMETER);
    return pthread_mutex_unlock(m) ? WD(WD_OPERATION_FAILED) : WD(WD_STATUS_SUCCESS);
}
