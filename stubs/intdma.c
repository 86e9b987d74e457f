/*
 * Native stand-in for libwdapi_java1440: interrupts, power events, the kernel plug-in and DMA
 * buffers of the simulated devices. Not the real library: see wdstub.h and pci.h.
 *
 * A non-zero write to address space 0 at offset 0 raises an interrupt while interrupts are
 * enabled; a change of the power state bits in PMCSR is a power event. Handlers run on the
 * stand-in's own threads (workers), attached to the JVM.
 */
#define _GNU_SOURCE /* dladdr */
#include "pci.h"

#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <unistd.h>

#define SUCCESS WD(WD_STATUS_SUCCESS)
#define QUEUE 16 /* the first size of a worker's queue */
#define MSI_TYPES (WD(INTERRUPT_MESSAGE) | WD(INTERRUPT_MESSAGE_X))

/* A thread that hands what is posted to it, one at a time, to a Java handler. */
struct wd_worker {
    pthread_t thread;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int stop, busy, count, size, detached;
    unsigned long long *queue;  /* size items, grown as posts need */
    jobject handler, user;
    struct wd_dev *d;
    void (*run)(JNIEnv *env, struct wd_worker *w, unsigned long long item);
    struct wd_worker *next; /* events: the list of registrations */
};

static void worker_free(struct wd_worker *w)
{
    pthread_cond_destroy(&w->cond);
    pthread_mutex_destroy(&w->lock);
    free(w->queue);
    free(w);
}

static void *worker_main(void *arg)
{
    struct wd_worker *w = arg;
    JNIEnv *env = wd_attach();
    unsigned long long item;

    pthread_mutex_lock(&w->lock);
    while (!w->stop) {
        if (!w->count) {
            pthread_cond_wait(&w->cond, &w->lock);
            continue;
        }
        item = w->queue[0];
        memmove(w->queue, w->queue + 1, --w->count * sizeof(item));
        w->busy = 1;
        pthread_mutex_unlock(&w->lock);
        (*env)->PushLocalFrame(env, 16);
        w->run(env, w, item);
        (*env)->PopLocalFrame(env, NULL);
        pthread_mutex_lock(&w->lock);
        w->busy = 0;
    }
    pthread_mutex_unlock(&w->lock);
    (*env)->DeleteGlobalRef(env, w->handler);
    (*env)->DeleteGlobalRef(env, w->user);
    if (w->detached)
        worker_free(w);
    wd_detach();
    return NULL;
}

static struct wd_worker *worker_start(JNIEnv *env, struct wd_dev *d, jobject handler,
    jobject user, void (*run)(JNIEnv *, struct wd_worker *, unsigned long long))
{
    struct wd_worker *w = calloc(1, sizeof(*w));

    pthread_mutex_init(&w->lock, NULL);
    pthread_cond_init(&w->cond, NULL);
    w->handler = (*env)->NewGlobalRef(env, handler);
    w->user = (*env)->NewGlobalRef(env, user);
    w->d = d;
    w->run = run;
    pthread_create(&w->thread, NULL, worker_main, w);
    return w;
}

/* Posts item to w; with coalesce nothing is posted while w is busy or has work: returns 0. */
static int worker_post(struct wd_worker *w, unsigned long long item, int coalesce)
{
    int posted;

    pthread_mutex_lock(&w->lock);
    posted = !coalesce || (!w->busy && !w->count);
    if (posted && w->count == w->size) {
        w->size = w->size ? 2 * w->size : QUEUE;
        w->queue = realloc(w->queue, w->size * sizeof(*w->queue));
    }
    if (posted) {
        w->queue[w->count++] = item;
        pthread_cond_signal(&w->cond);
    }
    pthread_mutex_unlock(&w->lock);
    return posted;
}

/* Stops w; from its own thread (a handler that disables itself) the thread frees it on exit. */
static void worker_stop(struct wd_worker *w)
{
    int self = pthread_equal(pthread_self(), w->thread);

    pthread_mutex_lock(&w->lock);
    w->stop = 1;
    w->detached = self;
    pthread_cond_signal(&w->cond);
    pthread_mutex_unlock(&w->lock);
    if (self) {
        pthread_detach(w->thread);
        return;
    }
    pthread_join(w->thread, NULL);
    worker_free(w);
}

/* Calls handler.run(result, pUserData) for the wdapi class cls of result. */
static void call_handler(JNIEnv *env, struct wd_worker *w, const char *cls, jobject result)
{
    char sig[96];
    jmethodID run;

    if (!w->handler)
        return;
    snprintf(sig, sizeof(sig), "(Lcom/lorronia/wdapi$%s;Ljava/lang/Object;)V", cls);
    run = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, w->handler), "run", sig);
    (*env)->CallVoidMethod(env, w->handler, run, result, w->user);
    wd_clear_exception(env);
}

/* ---- interrupts ---- */

/* Runs the transfer commands of d's interrupt; returns 0 when CMD_MASK finds it isn't d's. */
static int run_commands(struct wd_dev *d)
{
    unsigned long long last = 0, addr;
    unsigned char *p, *data;
    DWORD i, k, code, space, width, count;
    WD_TRANSFER *t;
    int is_mem, string, read;

    for (i = 0; i < d->img.Int.dwCmds; i++) {
        t = &d->img.Int.Cmd[i];
        code = t->cmdTrans;
        if (code == WD(CMD_END))
            break;
        if (code == WD(CMD_MASK) && !(last & t->Data))
            return 0;
        /* RM_ and WM_ are the RP_ and WP_ codes + 20, the string forms the plain ones + 10 */
        is_mem = code >= WD(RM_byte);
        code -= is_mem ? 20 : 0;
        string = code >= WD(RP_Sbyte);
        code -= string ? 10 : 0;
        if (code < WD(RP_byte) || code > WD(WP_long) || (string && !t->Data))
            continue;
        read = code == WD(RP_byte) || code == WD(RP_short) || code == WD(RP_int)
            || code == WD(RP_long);
        width = code >= WD(RP_long) ? 8 : 1 << (code - WD(RP_byte)) % 3;
        count = string ? t->dwBytes / width : 1;
        data = string ? (unsigned char *)t->Data : (unsigned char *)&t->Data;
        for (k = 0; k < count; k++) {
            addr = t->pPort + (string && t->fAutoinc ? k * width : 0);
            p = wd_dev_addr(d, is_mem, addr, width, &space);
            if (!p)
                break;
            if (read) {
                last = 0;
                memcpy(&last, p, width);
                if (string)
                    memcpy(data + k * width, p, width);
            } else {
                memcpy(p, data + (string ? k * width : 0), width);
                wd_space_written(d, space, p - d->spaces[space].pUserDirectMemAddr, width);
            }
        }
        if (read && !string && (d->img.Int.dwOptions & WD(INTERRUPT_CMD_COPY)))
            t->Data = last;
    }
    return 1;
}

/* A direct ByteBuffer of the JVM's own holding a copy of the n bytes at p. */
static jobject java_buffer(JNIEnv *env, const void *p, size_t n)
{
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject buffer = (*env)->CallStaticObjectMethod(env, cls,
        (*env)->GetStaticMethodID(env, cls, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), (jint)n);

    memcpy((*env)->GetDirectBufferAddress(env, buffer), p, n);
    return buffer;
}

static void int_run(JNIEnv *env, struct wd_worker *w, unsigned long long value)
{
    struct wd_dev *d = w->d;
    DWORD data[5];
    jobject result;

    if (!run_commands(d))
        return;
    d->img.Int.dwCounter++;
    if (d->img.Int.dwEnabledIntType & MSI_TYPES)
        d->img.Int.dwLastMessage = value;
    data[0] = d->img.Int.dwCounter;
    data[1] = d->img.Int.dwLost;
    data[2] = WD(INTERRUPT_RECEIVED);
    data[3] = d->img.Int.dwEnabledIntType;
    data[4] = d->img.Int.dwLastMessage;
    wd_ipc_shared_int(d->img.Int.dwCounter, value);
    result = wd_new(env, "PCI_INT_RESULT", "()V");
    wd_set_object(env, result, "data", "Ljava/nio/ByteBuffer;",
        java_buffer(env, data, sizeof(data)));
    call_handler(env, w, "PCI_INT_RESULT", result);
}

/* Held while an interrupt is posted, so that int_stop can't free its worker meanwhile. */
static pthread_mutex_t intr_lock = PTHREAD_MUTEX_INITIALIZER;

void wd_space_written(struct wd_dev *d, DWORD space, unsigned long long offset, size_t n)
{
    unsigned long long v = 0;

    if (space || offset)
        return;
    memcpy(&v, d->spaces[0].pUserDirectMemAddr, n < 8 ? n : 8);
    pthread_mutex_lock(&intr_lock);
    if (d->intr && v && !worker_post(d->intr, v, 1))
        d->img.Int.dwLost++;
    pthread_mutex_unlock(&intr_lock);
}

static int has_interrupt(const struct wd_dev *d)
{
    DWORD i;

    for (i = 0; i < d->img.Card.dwItems && i < WD(WD_CARD_ITEMS); i++) {
        if (d->img.Card.Item[i].item == WD(ITEM_INTERRUPT))
            return 1;
    }
    return 0;
}

/* MSI-X or MSI where asked for and the device has it, else level-sensitive (PCI) or latched. */
static DWORD int_type(const struct wd_dev *d, jlong options)
{
    if (!d->pci)
        return WD(INTERRUPT_LATCHED);
    if ((options & WD(INTERRUPT_MESSAGE_X)) && wd_cap_offset(d->pci, CAP_MSIX))
        return WD(INTERRUPT_MESSAGE_X);
    if ((options & WD(INTERRUPT_MESSAGE)) && wd_cap_offset(d->pci, CAP_MSI))
        return WD(INTERRUPT_MESSAGE);
    return WD(INTERRUPT_LEVEL_SENSITIVE);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1IntEnable(JNIEnv *env, jclass cls,
    jlong hDev, jobjectArray pCmds, jlong dwCmds, jlong dwOptions, jobject handler,
    jobject pUserData, jboolean fUseKP)
{
    struct wd_dev *d = wd_dev(hDev);
    WD_TRANSFER *cmds;
    jobject cmd;
    DWORD i, type;

    if (!d || dwCmds < 0 || dwCmds > (pCmds ? (*env)->GetArrayLength(env, pCmds) : 0))
        return WD(WD_INVALID_PARAMETER);
    if (d->intr)
        return WD(WD_OPERATION_ALREADY_DONE);
    if (fUseKP && !d->img.kerPlug.hKernelPlugIn)
        return WD(WD_KERPLUG_FAILURE);
    if (!has_interrupt(d))
        return WD(WD_NO_RESOURCES_ON_DEVICE);
    cmds = calloc(dwCmds + 1, sizeof(*cmds));
    for (i = 0; i < dwCmds; i++) {
        cmd = (*env)->GetObjectArrayElement(env, pCmds, i);
        cmds[i].pPort = wd_get_long(env, cmd, "pPort");
        cmds[i].cmdTrans = wd_get_long(env, cmd, "cmdTrans");
        cmds[i].dwBytes = wd_get_long(env, cmd, "dwBytes");
        cmds[i].fAutoinc = wd_get_long(env, cmd, "fAutoinc");
        cmds[i].dwOptions = wd_get_long(env, cmd, "dwOptions");
        cmds[i].Data = wd_get_long(env, cmd, "Data");
        (*env)->DeleteLocalRef(env, cmd);
    }
    wd_class(env, "PCI_INT_RESULT");
    type = int_type(d, dwOptions);
    d->img.Int.dwOptions = (dwOptions & ~MSI_TYPES) | (type & MSI_TYPES);
    d->img.Int.Cmd = cmds;
    d->img.Int.dwCmds = dwCmds;
    d->img.Int.kpCall.hKernelPlugIn = fUseKP ? d->img.kerPlug.hKernelPlugIn : 0;
    d->img.Int.fEnableOk = 1;
    d->img.Int.fStopped = 0;
    d->img.Int.dwEnabledIntType = type;
    d->intr = worker_start(env, d, handler, pUserData, int_run);
    d->img.Int.hInterrupt = (DWORD)d->intr;
    d->img.hIntThread = (unsigned long)d->intr->thread;
    wd_debug(0, "WDC_IntEnable: interrupt type 0x%lx, %ld commands", type, (long)dwCmds);
    return SUCCESS;
}

static void int_stop(struct wd_dev *d)
{
    struct wd_worker *w = d->intr;

    pthread_mutex_lock(&intr_lock);
    d->intr = NULL;
    pthread_mutex_unlock(&intr_lock);
    worker_stop(w);
    free(d->img.Int.Cmd);
    d->img.Int.Cmd = NULL;
    d->img.Int.dwCmds = 0;
    d->img.Int.hInterrupt = 0;
    d->img.Int.kpCall.hKernelPlugIn = 0;
    d->img.Int.fEnableOk = 0;
    d->img.Int.fStopped = WD(INTERRUPT_STOPPED);
    d->img.hIntThread = 0;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1IntDisable(JNIEnv *env, jclass cls,
    jlong hDev)
{
    struct wd_dev *d = wd_dev(hDev);

    if (!d)
        return WD(WD_INVALID_PARAMETER);
    if (!d->intr)
        return WD(WD_INTERRUPT_NOT_ENABLED);
    int_stop(d);
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL Java_com_lorronia_wdapi_WDC_1IntIsEnabled(JNIEnv *env, jclass cls,
    jlong hDev)
{
    struct wd_dev *d = wd_dev(hDev);

    return d && d->intr;
}

/* ---- power events ---- */

static pthread_mutex_t events_lock = PTHREAD_MUTEX_INITIALIZER;
static struct wd_worker *events;
static DWORD event_ids;

static void event_run(JNIEnv *env, struct wd_worker *w, unsigned long long action)
{
    jobject result = wd_new(env, "PCI_EVENT_RESULT", "()V");
    jclass cls = (*env)->GetObjectClass(env, result);

    wd_set_long(env, result, "hDev", (jlong)w->d);
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "dwAction", "I"), (jint)action);
    call_handler(env, w, "PCI_EVENT_RESULT", result);
}

void wd_power_changed(struct sim_pci *s, int state)
{
    DWORD action = WD(WD_POWER_CHANGED_D0) << state;
    struct wd_worker *w;

    pthread_mutex_lock(&events_lock);
    for (w = events; w; w = w->next) {
        if (w->d->pci == s && (w->d->img.Event.dwAction & action))
            worker_post(w, action, 0);
    }
    pthread_mutex_unlock(&events_lock);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1EventRegister(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwOptions, jobject handler, jobject pUserData, jboolean fUseKp)
{
    struct wd_dev *d = wd_dev(hDev);
    struct wd_worker *w;

    if (!d)
        return WD(WD_INVALID_PARAMETER);
    if (d->event)
        return WD(WD_OPERATION_ALREADY_DONE);
    if (fUseKp && !d->img.kerPlug.hKernelPlugIn)
        return WD(WD_KERPLUG_FAILURE);
    wd_class(env, "PCI_EVENT_RESULT");
    w = worker_start(env, d, handler, pUserData, event_run);
    pthread_mutex_lock(&events_lock);
    memset(&d->img.Event, 0, sizeof(d->img.Event));
    d->img.Event.hEvent = (DWORD)w;
    d->img.Event.dwEventType = WD(WD_EVENT_TYPE_PCI);
    d->img.Event.dwAction = dwOptions;
    d->img.Event.dwEventId = ++event_ids;
    d->img.Event.hKernelPlugIn = fUseKp ? d->img.kerPlug.hKernelPlugIn : 0;
    d->img.Event.u.pci.dwVendorId = d->img.dwVendorId;
    d->img.Event.u.pci.dwDeviceId = d->img.dwDeviceId;
    d->img.Event.u.pci.dwBus = d->img.dwBus;
    d->img.Event.u.pci.dwSlot = d->img.dwSlot;
    d->img.Event.u.pci.dwFunction = d->img.dwFunction;
    d->img.hEvent = (unsigned long)w;
    d->event = w;
    w->next = events;
    events = w;
    pthread_mutex_unlock(&events_lock);
    return SUCCESS;
}

static void event_stop(struct wd_dev *d)
{
    struct wd_worker **p, *w = d->event;

    pthread_mutex_lock(&events_lock);
    for (p = &events; *p != w; p = &(*p)->next)
        ;
    *p = w->next;
    d->event = NULL;
    memset(&d->img.Event, 0, sizeof(d->img.Event));
    d->img.hEvent = 0;
    pthread_mutex_unlock(&events_lock);
    worker_stop(w);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1EventUnregister(JNIEnv *env, jclass cls,
    jlong hDev)
{
    struct wd_dev *d = wd_dev(hDev);

    if (!d || !d->event)
        return WD(WD_INVALID_PARAMETER);
    event_stop(d);
    return SUCCESS;
}

JNIEXPORT jboolean JNICALL Java_com_lorronia_wdapi_WDC_1EventIsRegistered(JNIEnv *env,
    jclass cls, jlong hDev)
{
    struct wd_dev *d = wd_dev(hDev);

    return d && d->event;
}

void wd_int_close(struct wd_dev *d)
{
    if (d->intr)
        int_stop(d);
    if (d->event)
        event_stop(d);
}

/* ---- kernel plug-in ---- */

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1KernelPlugInOpen(JNIEnv *env, jclass cls,
    jlong hDev, jstring sDriverName, jobject pOpenData)
{
    struct wd_dev *d = wd_dev(hDev);
    const char *name;
    Dl_info lib;

    if (!d || !sDriverName || !(*env)->GetStringUTFLength(env, sDriverName))
        return WD(WD_INVALID_PARAMETER);
    if (d->img.kerPlug.hKernelPlugIn)
        return WD(WD_OPERATION_ALREADY_DONE);
    name = (*env)->GetStringUTFChars(env, sDriverName, NULL);
    snprintf(d->img.kerPlug.cDriverName, sizeof(d->img.kerPlug.cDriverName), "%s", name);
    (*env)->ReleaseStringUTFChars(env, sDriverName, name);
    /* The stand-in's plug-in is part of the stand-in's own library. */
    if (dladdr((void *)Java_com_lorronia_wdapi_WDC_1KernelPlugInOpen, &lib) && lib.dli_fname)
        snprintf(d->img.kerPlug.cDriverPath, sizeof(d->img.kerPlug.cDriverPath), "%s",
            lib.dli_fname);
    d->img.kerPlug.pOpenData =
        pOpenData ? (unsigned long)(*env)->GetDirectBufferAddress(env, pOpenData) : 0;
    d->img.kerPlug.hKernelPlugIn = (DWORD)&d->img.kerPlug;
    return SUCCESS;
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1CallKerPlug(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwMessage, jobject pData)
{
    struct wd_dev *d = wd_dev(hDev);

    if (!d || !d->img.kerPlug.hKernelPlugIn)
        return wd_result_long(env, WD(WD_KERPLUG_FAILURE), 0);
    return wd_result_long(env, SUCCESS, dwMessage);
}

/* ---- DMA ---- */

/* A locked DMA buffer; its address is the pNDma of WD_DMA. */
struct dma {
    jlong hDma;
    unsigned char *user;
    size_t bytes, mapped; /* mapped: the shared memory's size, 0 for a caller's buffer */
    DWORD options, hCard, pages;
    int owner; /* created the shared memory, so unlinks it */
    struct { unsigned long long addr, bytes; } page[];
};

/* Kept after the pages of a contiguous buffer's shared memory, for WDC_DMABufGet. */
struct dma_meta {
    unsigned long long bytes, phys, options;
};

static void dma_name(char *name, size_t n, jlong hDma)
{
    snprintf(name, n, "/wdapi-dma-%llx", (unsigned long long)hDma);
}

/* WDCResultDMA with status alone, or with m's WD_DMA and pBuf (m becomes an open handle). */
static jobject dma_result(JNIEnv *env, jlong status, struct dma *m)
{
    jobject result = wd_new(env, "WDCResultDMA", "(J)V", status), dma, page;
    jobjectArray pages;
    DWORD i;

    if (!m)
        return result;
    pages = (*env)->NewObjectArray(env, m->pages, wd_class(env, "WD_DMA_PAGE"), NULL);
    for (i = 0; i < m->pages; i++) {
        page = wd_new(env, "WD_DMA_PAGE", "()V");
        wd_set_long(env, page, "pPhysicalAddr", m->page[i].addr);
        wd_set_long(env, page, "dwBytes", m->page[i].bytes);
        (*env)->SetObjectArrayElement(env, pages, i, page);
    }
    dma = wd_new(env, "WD_DMA", "()V");
    wd_set_long(env, dma, "hDma", m->hDma);
    wd_set_long(env, dma, "pUserAddr", (jlong)m->user);
    wd_set_long(env, dma, "pKernelAddr", m->page[0].addr);
    wd_set_long(env, dma, "dwBytes", m->bytes);
    wd_set_long(env, dma, "dwOptions", m->options);
    wd_set_long(env, dma, "dwPages", m->pages);
    wd_set_long(env, dma, "hCard", m->hCard);
    wd_set_object(env, dma, "Page", "[Lcom/lorronia/wdapi$WD_DMA_PAGE;", pages);
    wd_set_long(env, dma, "pNDma", (jlong)m);
    wd_set_object(env, result, "pDma", "Lcom/lorronia/wdapi$WD_DMA;", dma);
    wd_set_object(env, result, "pBuf", "Ljava/nio/ByteBuffer;", wd_buffer(env, m->user, m->bytes));
    wd_handle_add(m, H_DMA);
    return result;
}

/* A contiguous buffer: page-aligned zeroed shared memory named by its handle, one page entry at
 * phys (0: at its own address). */
static jobject dma_contig(JNIEnv *env, jlong hDev, jlong bytes, jlong options,
    unsigned long long phys)
{
    struct wd_dev *d = wd_dev(hDev);
    size_t page = sysconf(_SC_PAGESIZE), pages;
    struct dma_meta *meta;
    struct dma *m;
    char name[64];

    if (!d || bytes <= 0)
        return dma_result(env, WD(WD_INVALID_PARAMETER), NULL);
    m = calloc(1, sizeof(*m) + sizeof(m->page[0]));
    m->hDma = wd_global_handle();
    dma_name(name, sizeof(name), m->hDma);
    pages = (bytes + page - 1) / page * page;
    m->mapped = pages + sizeof(*meta);
    m->user = wd_shm(name, &m->mapped, 1);
    if (!m->user) {
        free(m);
        return dma_result(env, WD(WD_INSUFFICIENT_RESOURCES), NULL);
    }
    meta = (struct dma_meta *)(m->user + pages);
    meta->bytes = m->bytes = m->page[0].bytes = bytes;
    meta->phys = m->page[0].addr = phys ? phys : (unsigned long)m->user;
    meta->options = m->options = options;
    m->hCard = d->img.hCard;
    m->pages = 1;
    m->owner = 1;
    return dma_result(env, SUCCESS, m);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1DMAContigBufLock(JNIEnv *env, jclass cls,
    jlong hDev, jlong pDma, jlong dwOptions)
{
    return dma_contig(env, hDev, pDma, dwOptions, 0);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1DMAReservedBufLock(JNIEnv *env,
    jclass cls, jlong hDev, jlong pAddr, jlong dwOptions, jlong dwBufSize)
{
    return dma_contig(env, hDev, dwBufSize, dwOptions, pAddr);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1DMASGBufLock(JNIEnv *env, jclass cls,
    jlong hDev, jobject pBuf, jlong dwOptions, jlong dwBufSize)
{
    struct wd_dev *d = wd_dev(hDev);
    unsigned long start, end, page = sysconf(_SC_PAGESIZE), first;
    unsigned char *user = pBuf ? (*env)->GetDirectBufferAddress(env, pBuf) : NULL;
    struct dma *m;
    DWORD i, pages;

    if (!d || !user || dwBufSize <= 0 || dwBufSize > (*env)->GetDirectBufferCapacity(env, pBuf))
        return dma_result(env, WD(WD_INVALID_PARAMETER), NULL);
    first = (unsigned long)user / page * page;
    pages = ((unsigned long)user + dwBufSize - first + page - 1) / page;
    m = calloc(1, sizeof(*m) + pages * sizeof(m->page[0]));
    for (i = 0; i < pages; i++) {
        start = MAX(first + i * page, (unsigned long)user);
        end = MIN(first + (i + 1) * page, (unsigned long)user + dwBufSize);
        m->page[i].addr = start;
        m->page[i].bytes = end - start;
    }
    m->hDma = wd_global_handle();
    m->user = user;
    m->bytes = dwBufSize;
    m->options = dwOptions;
    m->hCard = d->img.hCard;
    m->pages = pages;
    return dma_result(env, SUCCESS, m);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1DMABufGet(JNIEnv *env, jclass cls,
    jlong hDma)
{
    struct dma_meta *meta;
    struct dma *m = calloc(1, sizeof(*m) + sizeof(m->page[0]));
    char name[64];

    dma_name(name, sizeof(name), hDma);
    m->user = wd_shm(name, &m->mapped, 0);
    if (!m->user) {
        free(m);
        return dma_result(env, WD(WD_INVALID_PARAMETER), NULL);
    }
    meta = (struct dma_meta *)(m->user + m->mapped - sizeof(*meta));
    m->hDma = hDma;
    m->bytes = m->page[0].bytes = meta->bytes;
    m->page[0].addr = meta->phys;
    m->options = meta->options;
    m->pages = 1;
    return dma_result(env, SUCCESS, m);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1DMABufUnlock(JNIEnv *env, jclass cls,
    jobject pDma)
{
    struct dma *m = pDma ? wd_handle(wd_get_long(env, pDma, "pNDma"), H_DMA) : NULL;
    char name[64];

    if (!m)
        return WD(WD_INVALID_PARAMETER);
    wd_handle_del(m);
    if (m->mapped)
        munmap(m->user, m->mapped);
    if (m->owner) {
        dma_name(name, sizeof(name), m->hDma);
        shm_unlink(name);
    }
    free(m);
    return SUCCESS;
}
