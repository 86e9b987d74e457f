/*
 * Native stand-in for libwdapi_java1440: shared header.
 *
 * This is not the real native library. It stands in for that library, its kernel driver and the
 * hardware behind them, which can't be had here, so that com.lorronia.wdapi runs on simulated
 * devices. The JNI header that javac -h makes from wdapi.java (com_lorronia_wdapi.h) is its
 * contract: every native method is implemented against it, and its constants (WD(name)) are the
 * status values and flags that the stand-in returns and reads.
 *
 * driver.c: driver, version, debug and OS calls, and the helpers declared here; pci.h and
 * pci.c: PCI and ISA devices; intdma.c: interrupts, events, kernel plug-in, DMA; usb.c: USB;
 * ipc.c: IPC, shared interrupts and shared buffers.
 */
#ifndef WDSTUB_H
#define WDSTUB_H

#include <stddef.h>
#include <pthread.h>
#include <time.h>
#include <jni.h>
#include "com_lorronia_wdapi.h"

/* A constant of wdapi.java, as javac -h exports it. */
#define WD(name) com_lorronia_wdapi_##name

/* A native DWORD on 64-bit Linux, as wdapi.java reads it. */
typedef unsigned long DWORD;

/* The JVM that loaded the stand-in, for its own threads. */
extern JavaVM *wd_jvm;

/*
 * Handles are the addresses of the stand-in's records, kept in one list with their kind, so
 * that an unknown or closed handle is refused instead of followed.
 */
enum { H_EVENT = 1, H_MUTEX, H_DEVICE, H_DMA, H_USB, H_USB_DRIVER, H_USB_INFO, H_STREAM };
void wd_handle_add(void *p, int kind);
void wd_handle_del(void *p);
/* The record behind handle h if it is open and of this kind, else NULL. */
void *wd_handle(jlong h, int kind);

/* True while WDC_DriverOpen holds the driver open. */
int wd_driver_is_open(void);

/* Debug output: err 1 is WDC_Err, 0 is WDC_Trace. */
void wd_debug(int err, const char *fmt, ...);

/* A class of wdapi.java by its nested name ("WDCResultLong"), cached as a global reference. */
jclass wd_class(JNIEnv *env, const char *name);
/* A new object of that class, through the constructor with this signature. */
jobject wd_new(JNIEnv *env, const char *name, const char *sig, ...);
jobject wd_result_long(JNIEnv *env, jlong status, jlong value);
/* Fields of Java objects, by name: a long, or an object of type signature sig. */
jlong wd_get_long(JNIEnv *env, jobject obj, const char *field);
void wd_set_long(JNIEnv *env, jobject obj, const char *field, jlong v);
void wd_set_object(JNIEnv *env, jobject obj, const char *field, const char *sig, jobject v);
/* A direct ByteBuffer over n bytes at p; n 0 gives an empty buffer. */
jobject wd_buffer(JNIEnv *env, void *p, size_t n);

/* ipc.c: an interrupt that the stand-in handled, sent to every process with shared interrupts. */
void wd_ipc_shared_int(DWORD counter, unsigned long long value);

/* A handle for what other processes find by it: unique on this machine (process ID, count). */
jlong wd_global_handle(void);

/*
 * POSIX shared memory called name, mapped whole: created with *size bytes (create), or opened
 * with its size put in *size. NULL when it can't be had.
 */
void *wd_shm(const char *name, size_t *size, int create);

/* Attaches the calling thread of the stand-in to the JVM (as a daemon) and returns its JNIEnv. */
JNIEnv *wd_attach(void);
void wd_detach(void);
/* After a call into Java from the stand-in's thread: prints and clears what it threw. */
void wd_clear_exception(JNIEnv *env);

/*
 * Condition variables on the monotonic clock. wd_deadline sets ts to ms milliseconds from now and
 * returns it, or NULL for a negative ms (WD(INFINITE)): no deadline. wd_cond_wait waits until
 * signalled (0) or past the deadline (ETIMEDOUT).
 */
void wd_cond_init(pthread_cond_t *c);
const struct timespec *wd_deadline(struct timespec *ts, jlong ms);
int wd_cond_wait(pthread_cond_t *c, pthread_mutex_t *m, const struct timespec *deadline);
/*
 * Before a record is freed: with m unlocked, sets *closed, wakes the waits on c (each counted in
 * *waiters and ended by *closed) and waits until they have left.
 */
void wd_end_waits(pthread_cond_t *c, pthread_mutex_t *m, int *closed, const int *waiters);

#endif
