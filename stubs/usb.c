/*
 * Native stand-in for libwdapi_java1440: the simulated USB device and the USB calls (WDU_*, the
 * WDC_GetWDU_* record getters and WDC_FindActive*). Not the real library: see wdstub.h.
 *
 * The device (vendor 0x1A2B, product 0x0200) has one configuration and one interface with two
 * alternate settings: 0 with bulk and interrupt pipes, 1 with isochronous pipes as well. Bytes
 * written to an OUT pipe are read back from the IN pipe of the same type; pipe 0 serves the
 * standard requests and keeps the data of a vendor request.
 */
#include "wdstub.h"

#include <errno.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define VENDOR 0x1A2B
#define PRODUCT 0x0200
#define CLASS_VENDOR 0xFF
#define NUM_ENDPOINTS 6
#define QUEUE_SIZE 65536

/* ---- records, laid out as wdapi.java reads them ---- */

struct dev_desc {
    uint8_t bLength, bDescriptorType;
    uint16_t bcdUSB;
    uint8_t bDeviceClass, bDeviceSubClass, bDeviceProtocol, bMaxPacketSize0;
    uint16_t idVendor, idProduct, bcdDevice;
    uint8_t iManufacturer, iProduct, iSerialNumber, bNumConfigurations;
} __attribute__((packed));

struct cfg_desc {
    uint8_t bLength, bDescriptorType;
    uint16_t wTotalLength;
    uint8_t bNumInterfaces, bConfigurationValue, iConfiguration, bmAttributes, MaxPower;
} __attribute__((packed));

struct if_desc {
    uint8_t bLength, bDescriptorType, bInterfaceNumber, bAlternateSetting, bNumEndpoints;
    uint8_t bInterfaceClass, bInterfaceSubClass, bInterfaceProtocol, iInterface;
} __attribute__((packed));

struct wdu_endpoint_descriptor {
    uint8_t bLength, bDescriptorType, bEndpointAddress, bmAttributes;
    uint16_t wMaxPacketSize;
    uint8_t bInterval;
} __attribute__((packed));

struct wdu_pipe_info {
    DWORD dwNumber, dwMaximumPacketSize, type, direction, dwInterval;
} __attribute__((packed));

struct wdu_alternate_setting {
    struct if_desc desc;
    uint8_t pad[7];
    struct wdu_endpoint_descriptor *eps;
    struct wdu_pipe_info *pipes;
} __attribute__((packed));

struct wdu_interface {
    struct wdu_alternate_setting *alts;
    DWORD num_alts;
} __attribute__((packed));

struct wdu_configuration {
    struct cfg_desc desc;
    uint8_t pad[7];
    DWORD num_interfaces;
    struct wdu_interface *interfaces;
} __attribute__((packed));

/* WDU_DEVICE; the active interface and alternate setting after pActiveConfig are the stand-in's. */
struct wdu_device {
    struct dev_desc desc;
    uint8_t pad[6];
    struct wdu_pipe_info pipe0;
    struct wdu_configuration *configs, *active_config;
    struct wdu_interface *active_interface;
    struct wdu_alternate_setting *active_alt;
} __attribute__((packed));

/*
 * A WDU_DEVICE and all it points to, in one block. Both alternate settings point at the same
 * endpoints and pipes: 0 uses the first four, 1 all six.
 */
struct usb_info {
    struct wdu_device dev;
    struct wdu_configuration config;
    struct wdu_interface iface;
    struct wdu_alternate_setting alts[2];
    struct wdu_endpoint_descriptor eps[NUM_ENDPOINTS];
    struct wdu_pipe_info pipes[NUM_ENDPOINTS];
};

static const struct dev_desc dev_desc = {
    18, WD(WDU_DEVICE_DESC_TYPE), 0x0200, CLASS_VENDOR, 0, 0, 64, VENDOR, PRODUCT, 0x0100,
    1, 2, 3, 1
};

/* Its total: this descriptor, both interface descriptors and their endpoints. */
static const struct cfg_desc cfg_desc = {
    9, WD(WDU_CONFIG_DESC_TYPE), 9 + 2 * 9 + (4 + 6) * 7, 1, 1, 0, 0xA0, 50
};

static const struct if_desc if_desc[2] = {
    { 9, WD(WDU_INTERFACE_DESC_TYPE), 0, 0, 4, CLASS_VENDOR, 0, 0, 0 },
    { 9, WD(WDU_INTERFACE_DESC_TYPE), 0, 1, 6, CLASS_VENDOR, 0, 0, 0 },
};

/* bmAttributes & WDU_ENDPOINT_TYPE_MASK is the pipe type. */
static const struct wdu_endpoint_descriptor ep_desc[NUM_ENDPOINTS] = {
    { 7, WD(WDU_ENDPOINT_DESC_TYPE), 0x01, WD(PIPE_TYPE_BULK), 512, 0 },
    { 7, WD(WDU_ENDPOINT_DESC_TYPE), 0x81, WD(PIPE_TYPE_BULK), 512, 0 },
    { 7, WD(WDU_ENDPOINT_DESC_TYPE), 0x02, WD(PIPE_TYPE_INTERRUPT), 64, 1 },
    { 7, WD(WDU_ENDPOINT_DESC_TYPE), 0x82, WD(PIPE_TYPE_INTERRUPT), 64, 1 },
    { 7, WD(WDU_ENDPOINT_DESC_TYPE), 0x03, WD(PIPE_TYPE_ISOCHRONOUS), 1024, 1 },
    { 7, WD(WDU_ENDPOINT_DESC_TYPE), 0x83, WD(PIPE_TYPE_ISOCHRONOUS), 1024, 1 },
};

static const char *const strings[] = { NULL, "Example Maker", "Loopback Device", "0001" };
#define NUM_STRINGS (sizeof(strings) / sizeof(strings[0]))

/* A fresh WDU_DEVICE record with this alternate setting active. */
static struct usb_info *info_new(int alt)
{
    struct usb_info *r = calloc(1, sizeof(*r));
    const struct wdu_endpoint_descriptor *e;
    int i;

    r->dev.desc = dev_desc;
    r->dev.pipe0 = (struct wdu_pipe_info){ 0, dev_desc.bMaxPacketSize0, WD(PIPE_TYPE_CONTROL),
        WD(WDU_DIR_IN_OUT), 0 };
    r->dev.configs = r->dev.active_config = &r->config;
    r->dev.active_interface = &r->iface;
    r->dev.active_alt = &r->alts[alt];
    r->config.desc = cfg_desc;
    r->config.num_interfaces = 1;
    r->config.interfaces = &r->iface;
    r->iface.alts = r->alts;
    r->iface.num_alts = 2;
    for (i = 0; i < 2; i++) {
        r->alts[i].desc = if_desc[i];
        r->alts[i].eps = r->eps;
        r->alts[i].pipes = r->pipes;
    }
    for (i = 0; i < NUM_ENDPOINTS; i++) {
        e = &ep_desc[i];
        r->eps[i] = *e;
        r->pipes[i] = (struct wdu_pipe_info){ e->bEndpointAddress, e->wMaxPacketSize,
            e->bmAttributes & WD(WDU_ENDPOINT_TYPE_MASK),
            (e->bEndpointAddress & WD(WDU_ENDPOINT_DIRECTION_MASK))
                ? WD(WDU_DIR_IN) : WD(WDU_DIR_OUT),
            e->bInterval };
    }
    return r;
}

static int alt_index(struct wdu_device *dev)
{
    return dev->active_alt - dev->active_interface->alts;
}

/* ---- the device ---- */

struct fifo {
    unsigned char *data;
    size_t size, head, count;
};

/* The bytes between an OUT pipe and the IN pipe of its type. */
struct queue {
    struct fifo f;
    unsigned halts;     /* HaltTransfer on the IN pipe: a waiting read ends */
    unsigned char data[QUEUE_SIZE];
};

/* The callbacks and user data of a WDU_EVENT_TABLE, by index. */
enum { ATTACH, DETACH, POWER, USER };
static const struct { const char *field, *type, *run; } table_fields[] = {
    { "pfDeviceAttach", "Lcom/lorronia/wdapi$WDU_ATTACH_CALLBACK;", "(JJLjava/lang/Object;)Z" },
    { "pfDeviceDetach", "Lcom/lorronia/wdapi$WDU_DETACH_CALLBACK;", "(JLjava/lang/Object;)V" },
    { "pfPowerChange", "Lcom/lorronia/wdapi$WDU_POWER_CHANGE_CALLBACK;",
        "(JJLjava/lang/Object;)V" },
    { "pUserData", "Ljava/lang/Object;", NULL },
};

/* A WDU_Init: its event table (global references) and the device it controls. */
struct usb_drv {
    jobject table[4];
    struct usb_dev *dev;
};

/* The device as a driver controls it: its handle. */
struct usb_dev {
    pthread_mutex_t lock;
    pthread_cond_t cond;            /* broadcast on any change of the queues */
    struct usb_drv *drv;
    struct usb_info *info;          /* its own WDU_DEVICE, live */
    int wakeup;
    int gone, waiters;              /* being freed; threads waiting on cond */
    struct stream *streams;         /* its open streams */
    struct queue queues[4];         /* by pipe type, control's unused */
    size_t nvendor;
    unsigned char vendor[4096];     /* the data of the last vendor OUT request */
};

/* The one device is controlled by one driver at a time. */
static pthread_mutex_t usb_lock = PTHREAD_MUTEX_INITIALIZER;
static struct usb_dev *attached;

static void streams_pump(struct usb_dev *d);
static void streams_free(struct usb_dev *d);

static struct usb_dev *device_new(struct usb_drv *drv)
{
    struct usb_dev *d = calloc(1, sizeof(*d));
    int i;

    pthread_mutex_init(&d->lock, NULL);
    wd_cond_init(&d->cond);
    d->drv = drv;
    d->info = info_new(0);
    for (i = 0; i < 4; i++) {
        d->queues[i].f.data = d->queues[i].data;
        d->queues[i].f.size = QUEUE_SIZE;
    }
    wd_handle_add(d, H_USB);
    return d;
}

/* Ends the waits on the device and closes its streams first. */
static void device_free(struct usb_dev *d)
{
    wd_handle_del(d);
    wd_end_waits(&d->cond, &d->lock, &d->gone, &d->waiters);
    streams_free(d);
    pthread_mutex_lock(&usb_lock);
    attached = NULL;
    pthread_mutex_unlock(&usb_lock);
    pthread_cond_destroy(&d->cond);
    pthread_mutex_destroy(&d->lock);
    free(d->info);
    free(d);
}

/* A pipe of the active alternate setting, or pipe 0; NULL for none. */
static struct wdu_pipe_info *find_pipe(struct usb_dev *d, jlong num)
{
    struct wdu_alternate_setting *alt = d->info->dev.active_alt;
    int i;

    if (num == 0)
        return &d->info->dev.pipe0;
    for (i = 0; i < alt->desc.bNumEndpoints; i++) {
        if (alt->pipes[i].dwNumber == (DWORD)num)
            return &alt->pipes[i];
    }
    return NULL;
}

static jlong set_interface(struct usb_dev *d, jlong iface, jlong alt)
{
    struct wdu_device *dev = &d->info->dev;

    if (iface != 0 || alt < 0 || alt >= (jlong)dev->active_interface->num_alts)
        return WD(WD_INVALID_PARAMETER);
    dev->active_alt = &dev->active_interface->alts[alt];
    return WD(WD_STATUS_SUCCESS);
}

/* The address of n bytes of a direct buffer; n 0 needs none. */
static int buffer_ok(JNIEnv *env, jobject buf, jlong n, unsigned char **p)
{
    *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    return n == 0 || (*p && n > 0 && n <= (*env)->GetDirectBufferCapacity(env, buf));
}

/* ---- callbacks ---- */

struct call {
    struct usb_dev *dev;
    int which;
    jlong action;
    jboolean result;
};

static void *call_thread(void *arg)
{
    struct call *c = arg;
    jobject *table = c->dev->drv->table;
    jobject fn = table[c->which];
    JNIEnv *env = wd_attach();
    jmethodID run = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, fn), "run",
        table_fields[c->which].run);
    jlong h = (jlong)c->dev;

    if (c->which == ATTACH)
        c->result = (*env)->CallBooleanMethod(env, fn, run, h, (jlong)c->dev->info, table[USER]);
    else if (c->which == DETACH)
        (*env)->CallVoidMethod(env, fn, run, h, table[USER]);
    else
        (*env)->CallVoidMethod(env, fn, run, h, c->action, table[USER]);
    wd_clear_exception(env);
    wd_detach();
    return NULL;
}

/* Calls a callback of the device's driver on a thread of the stand-in and waits for it. */
static jboolean callback(struct usb_dev *d, int which, jlong action)
{
    struct call c = { d, which, action, JNI_FALSE };
    pthread_t t;

    if (!d->drv->table[which])
        return JNI_FALSE;
    pthread_create(&t, NULL, call_thread, &c);
    pthread_join(t, NULL);
    return c.result;
}

/* ---- init ---- */

/* Whether the device matches the table; 0 fields match any. */
static int matches(JNIEnv *env, jobject table)
{
    static const struct { const char *name, *sig; int value; } fields[] = {
        { "wVendorId", "S", VENDOR }, { "wProductId", "S", PRODUCT },
        { "bDeviceClass", "B", CLASS_VENDOR }, { "bDeviceSubClass", "B", 0 },
        { "bInterfaceClass", "B", CLASS_VENDOR }, { "bInterfaceSubClass", "B", 0 },
        { "bInterfaceProtocol", "B", 0 },
    };
    jclass cls = (*env)->GetObjectClass(env, table);
    jfieldID id;
    size_t i;
    int v;

    for (i = 0; i < sizeof(fields) / sizeof(fields[0]); i++) {
        id = (*env)->GetFieldID(env, cls, fields[i].name, fields[i].sig);
        if (fields[i].sig[0] == 'S')
            v = (uint16_t)(*env)->GetShortField(env, table, id);
        else
            v = (uint8_t)(*env)->GetByteField(env, table, id);
        if (v && v != fields[i].value)
            return 0;
    }
    return 1;
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1Init(JNIEnv *env, jclass cls,
    jobject pMatchTables, jlong dwNumMatchTables, jobject pEventTable, jstring sLicense,
    jlong dwOptions)
{
    struct usb_dev *d = NULL;
    struct usb_drv *drv;
    jclass table;
    int i;

    /* The stand-in registers no licence. */
    if (sLicense && (*env)->GetStringLength(env, sLicense))
        return wd_result_long(env, WD(WD_NO_LICENSE), 0);
    if (!pEventTable)
        return wd_result_long(env, WD(WD_INVALID_PARAMETER), 0);
    drv = calloc(1, sizeof(*drv));
    table = (*env)->GetObjectClass(env, pEventTable);
    for (i = 0; i < 4; i++) {
        drv->table[i] = (*env)->NewGlobalRef(env, (*env)->GetObjectField(env, pEventTable,
            (*env)->GetFieldID(env, table, table_fields[i].field, table_fields[i].type)));
    }
    wd_handle_add(drv, H_USB_DRIVER);

    if (pMatchTables && dwNumMatchTables > 0 && matches(env, pMatchTables)) {
        pthread_mutex_lock(&usb_lock);
        if (!attached)
            attached = d = device_new(drv);
        pthread_mutex_unlock(&usb_lock);
    }
    /* With WD_ACKNOWLEDGE, only an attach callback that returns true takes the device. */
    if (d && (callback(d, ATTACH, 0) || !(dwOptions & WD(WD_ACKNOWLEDGE))))
        drv->dev = d;
    else if (d)
        device_free(d);
    return wd_result_long(env, WD(WD_STATUS_SUCCESS), (jlong)drv);
}

JNIEXPORT void JNICALL Java_com_lorronia_wdapi_WDU_1Uninit(JNIEnv *env, jclass cls, jlong hDev)
{
    struct usb_drv *drv = wd_handle(hDev, H_USB_DRIVER);
    int i;

    if (!drv)
        return;
    wd_handle_del(drv);
    if (drv->dev) {
        callback(drv->dev, DETACH, 0);
        device_free(drv->dev);
    }
    for (i = 0; i < 4; i++)
        (*env)->DeleteGlobalRef(env, drv->table[i]);
    free(drv);
}

/* ---- device information ---- */

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1GetDeviceInfo(JNIEnv *env, jclass cls,
    jlong dwUniqueID)
{
    struct usb_dev *d = wd_handle(dwUniqueID, H_USB);
    struct usb_info *r;

    if (!d)
        return wd_result_long(env, WD(WD_INVALID_PARAMETER), 0);
    pthread_mutex_lock(&d->lock);
    r = info_new(alt_index(&d->info->dev));
    pthread_mutex_unlock(&d->lock);
    wd_handle_add(r, H_USB_INFO);
    return wd_result_long(env, WD(WD_STATUS_SUCCESS), (jlong)r);
}

JNIEXPORT void JNICALL Java_com_lorronia_wdapi_WDU_1PutDeviceInfo(JNIEnv *env, jclass cls,
    jlong hDev)
{
    struct usb_info *r = wd_handle(hDev, H_USB_INFO);

    if (!r)
        return;
    wd_handle_del(r);
    free(r);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1GetWDU_1DEVICE(JNIEnv *env, jclass cls,
    jlong hDev)
{
    return wd_buffer(env, (struct wdu_device *)hDev, sizeof(struct wdu_device));
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1GetWDU_1CONFIGURATION(JNIEnv *env,
    jclass cls, jlong pWDU_CONFIGURATION, jint i)
{
    return wd_buffer(env, (struct wdu_configuration *)pWDU_CONFIGURATION + i,
        sizeof(struct wdu_configuration));
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1GetWDU_1INTERFACE(JNIEnv *env,
    jclass cls, jlong pWDU_INTERFACE, jint i)
{
    return wd_buffer(env, (struct wdu_interface *)pWDU_INTERFACE + i, sizeof(struct wdu_interface));
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1GetWDU_1ALTERNATE_1SETTING(JNIEnv *env,
    jclass cls, jlong pWDU_ALTERNATE_SETTING, jint i)
{
    return wd_buffer(env, (struct wdu_alternate_setting *)pWDU_ALTERNATE_SETTING + i,
        sizeof(struct wdu_alternate_setting));
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1GetWDU_1ENDPOINT_1DESCRIPTOR(JNIEnv *env,
    jclass cls, jlong pWDU_ENDPOINT_DESCRIPTOR, jint i)
{
    return wd_buffer(env, (struct wdu_endpoint_descriptor *)pWDU_ENDPOINT_DESCRIPTOR + i,
        sizeof(struct wdu_endpoint_descriptor));
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1GetWDU_1PIPE_1INFO(JNIEnv *env,
    jclass cls, jlong pWDU_PIPE_INFO, jint i)
{
    return wd_buffer(env, (struct wdu_pipe_info *)pWDU_PIPE_INFO + i, sizeof(struct wdu_pipe_info));
}

JNIEXPORT jint JNICALL Java_com_lorronia_wdapi_WDC_1FindActiveConfig(JNIEnv *env, jclass cls,
    jlong hDev)
{
    struct wdu_device *dev = (struct wdu_device *)hDev;

    return dev->active_config - dev->configs;
}

JNIEXPORT jint JNICALL Java_com_lorronia_wdapi_WDC_1FindActiveInterface(JNIEnv *env, jclass cls,
    jlong hDev)
{
    struct wdu_device *dev = (struct wdu_device *)hDev;

    return dev->active_interface - dev->active_config->interfaces;
}

JNIEXPORT jint JNICALL Java_com_lorronia_wdapi_WDC_1FindActiveAltSetting(JNIEnv *env, jclass cls,
    jlong hDev)
{
    return alt_index((struct wdu_device *)hDev);
}

JNIEXPORT jstring JNICALL Java_com_lorronia_wdapi_WDU_1GetStringDesc(JNIEnv *env, jclass cls,
    jlong hDev, jbyte bIndex, jshort wLanguage)
{
    uint8_t i = bIndex;

    if (!wd_handle(hDev, H_USB) || i == 0 || i >= NUM_STRINGS)
        return NULL;
    return (*env)->NewStringUTF(env, strings[i]);
}

JNIEXPORT jstring JNICALL Java_com_lorronia_wdapi_WDU_1GetDeviceRegistryProperty(JNIEnv *env,
    jclass cls, jlong hDev, jint dwProperty)
{
    const char *s = NULL;

    if (!wd_handle(hDev, H_USB))
        return NULL;
    switch (dwProperty) {
    case WD(WdDevicePropertyDeviceDescription):
    case WD(WdDevicePropertyFriendlyName):
        s = strings[dev_desc.iProduct];
        break;
    case WD(WdDevicePropertyManufacturer):
        s = strings[dev_desc.iManufacturer];
        break;
    case WD(WdDevicePropertyHardwareID):
        s = "USB\\VID_1A2B&PID_0200";
        break;
    }
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* ---- device requests ---- */

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1SetInterface(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwInterfaceNum, jlong dwAlternateSetting)
{
    struct usb_dev *d = wd_handle(hDev, H_USB);
    jlong status;

    if (!d)
        return WD(WD_INVALID_PARAMETER);
    pthread_mutex_lock(&d->lock);
    status = set_interface(d, dwInterfaceNum, dwAlternateSetting);
    pthread_mutex_unlock(&d->lock);
    return status;
}

/* ResetPipe empties the pipe's queue; HaltTransfer (halt) ends a read waiting on it. */
static jlong pipe_request(jlong hDev, jlong dwPipeNum, int halt)
{
    struct usb_dev *d = wd_handle(hDev, H_USB);
    struct wdu_pipe_info *pipe;
    struct queue *q;
    jlong status = WD(WD_STATUS_SUCCESS);

    if (!d)
        return WD(WD_INVALID_PARAMETER);
    pthread_mutex_lock(&d->lock);
    pipe = find_pipe(d, dwPipeNum);
    if (!pipe) {
        status = WD(WD_INVALID_PIPE_NUMBER);
    } else if (pipe->type != WD(PIPE_TYPE_CONTROL)) {
        q = &d->queues[pipe->type];
        if (!halt)
            q->f.count = 0;
        else if (pipe->direction == WD(WDU_DIR_IN))
            q->halts++;
        pthread_cond_broadcast(&d->cond);
    }
    pthread_mutex_unlock(&d->lock);
    return status;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1ResetPipe(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwPipeNum)
{
    return pipe_request(hDev, dwPipeNum, 0);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1HaltTransfer(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwPipeNum)
{
    return pipe_request(hDev, dwPipeNum, 1);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1ResetDevice(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwOptions)
{
    struct usb_dev *d = wd_handle(hDev, H_USB);
    int i;

    if (!d)
        return WD(WD_INVALID_PARAMETER);
    pthread_mutex_lock(&d->lock);
    set_interface(d, 0, 0);
    for (i = 0; i < 4; i++)
        d->queues[i].f.count = 0;
    pthread_cond_broadcast(&d->cond);
    pthread_mutex_unlock(&d->lock);
    return WD(WD_STATUS_SUCCESS);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1SelectiveSuspend(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwOptions)
{
    struct usb_dev *d = wd_handle(hDev, H_USB);

    if (!d || (dwOptions != WD(WDU_SELECTIVE_SUSPEND_SUBMIT)
        && dwOptions != WD(WDU_SELECTIVE_SUSPEND_CANCEL)))
        return WD(WD_INVALID_PARAMETER);
    callback(d, POWER, dwOptions == WD(WDU_SELECTIVE_SUSPEND_SUBMIT)
        ? WD(WD_POWER_CHANGED_D2) : WD(WD_POWER_CHANGED_D0));
    return WD(WD_STATUS_SUCCESS);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1Wakeup(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwOptions)
{
    struct usb_dev *d = wd_handle(hDev, H_USB);

    if (!d || (dwOptions != WD(WDU_WAKEUP_ENABLE) && dwOptions != WD(WDU_WAKEUP_DISABLE)))
        return WD(WD_INVALID_PARAMETER);
    pthread_mutex_lock(&d->lock);
    d->wakeup = dwOptions == WD(WDU_WAKEUP_ENABLE);
    pthread_mutex_unlock(&d->lock);
    return WD(WD_STATUS_SUCCESS);
}

/* ---- transfers ---- */

static size_t fifo_put(struct fifo *f, const unsigned char *p, size_t n)
{
    size_t i;

    if (n > f->size - f->count)
        n = f->size - f->count;
    for (i = 0; i < n; i++)
        f->data[(f->head + f->count++) % f->size] = p[i];
    return n;
}

static size_t fifo_get(struct fifo *f, unsigned char *p, size_t n)
{
    size_t i;

    if (n > f->count)
        n = f->count;
    for (i = 0; i < n; i++) {
        p[i] = f->data[f->head];
        f->head = (f->head + 1) % f->size;
    }
    f->count -= n;
    return n;
}

/* Moves what fits from one fifo to another. */
static size_t fifo_move(struct fifo *to, struct fifo *from)
{
    unsigned char c;
    size_t n = 0;

    while (to->count < to->size && fifo_get(from, &c, 1))
        n += fifo_put(to, &c, 1);
    return n;
}

/* A string descriptor: 0 gives the language (0x0409), the others UTF-16LE text; 0 bytes: none. */
static size_t string_desc(unsigned index, unsigned char *out)
{
    size_t i, n;

    if (index == 0) {
        memcpy(out, "\x04\x03\x09\x04", 4);
        return 4;
    }
    if (index >= NUM_STRINGS)
        return 0;
    n = strlen(strings[index]);
    out[0] = 2 + 2 * n;
    out[1] = WD(WDU_STRING_DESC_STRING);
    for (i = 0; i < n; i++) {
        out[2 + 2 * i] = strings[index][i];
        out[3 + 2 * i] = 0;
    }
    return 2 + 2 * n;
}

/* GET_DESCRIPTOR's bytes for (type, index); 0 bytes: none. */
static size_t descriptor(unsigned type, unsigned index, unsigned char *out)
{
    size_t n;
    int i;

    if (type == WD(WDU_STRING_DESC_STRING))
        return string_desc(index, out);
    if (index != 0)
        return 0;
    if (type == WD(WDU_DEVICE_DESC_TYPE)) {
        memcpy(out, &dev_desc, sizeof(dev_desc));
        return sizeof(dev_desc);
    }
    if (type != WD(WDU_CONFIG_DESC_TYPE))
        return 0;
    memcpy(out, &cfg_desc, sizeof(cfg_desc));
    n = sizeof(cfg_desc);
    for (i = 0; i < 2; i++) {
        memcpy(out + n, &if_desc[i], sizeof(if_desc[i]));
        n += sizeof(if_desc[i]);
        memcpy(out + n, ep_desc, if_desc[i].bNumEndpoints * sizeof(ep_desc[0]));
        n += if_desc[i].bNumEndpoints * sizeof(ep_desc[0]);
    }
    return n;
}

/* A request on pipe 0 from its setup packet, p and n its data; anything unknown stalls. */
static jlong control(struct usb_dev *d, const unsigned char *setup, unsigned char *p, size_t n,
    size_t *moved)
{
    unsigned value = setup[2] | setup[3] << 8, length = setup[6] | setup[7] << 8;
    unsigned char reply[128];
    const unsigned char *data = reply;
    size_t len = 0;

    if (n > length)
        n = length;
    if (setup[0] == 0x40) {     /* vendor OUT: keeps the data */
        d->nvendor = *moved = n < sizeof(d->vendor) ? n : sizeof(d->vendor);
        memcpy(d->vendor, p, d->nvendor);
        return WD(WD_STATUS_SUCCESS);
    }
    if (setup[0] == 0xC0) {     /* vendor IN: gives it back */
        data = d->vendor;
        len = d->nvendor;
    } else {
        switch (setup[0] << 8 | setup[1]) {
        case 0x8006:            /* GET_DESCRIPTOR */
            len = descriptor(value >> 8, value & 0xFF, reply);
            if (!len)
                return WD(WD_USBD_STATUS_STALL_PID);
            break;
        case 0x8000:            /* GET_STATUS: bit 1, remote wakeup */
            reply[0] = d->wakeup ? 2 : 0;
            reply[1] = 0;
            len = 2;
            break;
        case 0x8008:            /* GET_CONFIGURATION */
            reply[0] = cfg_desc.bConfigurationValue;
            len = 1;
            break;
        case 0x810A:            /* GET_INTERFACE */
            reply[0] = alt_index(&d->info->dev);
            len = 1;
            break;
        case 0x010B:            /* SET_INTERFACE */
            if (set_interface(d, setup[4] | setup[5] << 8, value) != WD(WD_STATUS_SUCCESS))
                return WD(WD_USBD_STATUS_STALL_PID);
            break;
        default:
            return WD(WD_USBD_STATUS_STALL_PID);
        }
    }
    *moved = len < n ? len : n;
    memcpy(p, data, *moved);
    return WD(WD_STATUS_SUCCESS);
}

/*
 * A write queues what fits; a read takes what is queued (running OUT streams pass on theirs),
 * waiting up to timeout ms for any.
 */
static jlong pipe_transfer(struct usb_dev *d, struct wdu_pipe_info *pipe, int read,
    unsigned char *p, size_t n, jlong timeout, size_t *moved)
{
    struct queue *q = &d->queues[pipe->type];
    const struct timespec *deadline;
    struct timespec ts;
    unsigned halts = q->halts;
    int timed_out = 0;

    if ((pipe->direction == WD(WDU_DIR_IN)) != read)
        return WD(WD_READ_WRITE_CONFLICT);
    if (!read) {
        *moved = fifo_put(&q->f, p, n);
        return WD(WD_STATUS_SUCCESS);
    }
    deadline = wd_deadline(&ts, timeout);
    d->waiters++;
    while (streams_pump(d), !q->f.count && q->halts == halts && !d->gone && !timed_out)
        timed_out = wd_cond_wait(&d->cond, &d->lock, deadline) == ETIMEDOUT;
    d->waiters--;
    pthread_cond_broadcast(&d->cond);
    if (q->halts != halts || d->gone)
        return WD(WD_IRP_CANCELED);
    if (!q->f.count)
        return WD(WD_TIME_OUT_EXPIRED);
    *moved = fifo_get(&q->f, p, n);
    streams_pump(d);
    return WD(WD_STATUS_SUCCESS);
}

/* Every transfer call: type -1 takes any pipe, another type only a pipe of that type. */
static jobject transfer(JNIEnv *env, jlong hDev, jlong dwPipeNum, jlong type, jboolean fRead,
    jobject pBuffer, jlong dwBufferSize, jbyteArray pSetupPacket, jlong dwTimeout)
{
    struct usb_dev *d = wd_handle(hDev, H_USB);
    struct wdu_pipe_info *pipe;
    unsigned char setup[8], *p;
    size_t moved = 0;
    jlong status;

    if (!d || !buffer_ok(env, pBuffer, dwBufferSize, &p))
        return wd_result_long(env, WD(WD_INVALID_PARAMETER), 0);
    pthread_mutex_lock(&d->lock);
    pipe = find_pipe(d, dwPipeNum);
    if (!pipe) {
        status = WD(WD_INVALID_PIPE_NUMBER);
    } else if (type >= 0 && pipe->type != (DWORD)type) {
        status = WD(WD_UNKNOWN_PIPE_TYPE);
    } else if (pipe->type != WD(PIPE_TYPE_CONTROL)) {
        status = pipe_transfer(d, pipe, fRead, p, dwBufferSize, dwTimeout, &moved);
    } else if (!pSetupPacket || (*env)->GetArrayLength(env, pSetupPacket) < 8) {
        status = WD(WD_INVALID_PARAMETER);
    } else {
        (*env)->GetByteArrayRegion(env, pSetupPacket, 0, 8, (jbyte *)setup);
        if (!(setup[0] & 0x80) != !fRead)
            status = WD(WD_READ_WRITE_CONFLICT);
        else
            status = control(d, setup, p, dwBufferSize, &moved);
    }
    if (moved)
        pthread_cond_broadcast(&d->cond);
    pthread_mutex_unlock(&d->lock);
    return wd_result_long(env, status, moved);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1Transfer(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwPipeNum, jboolean fRead, jlong dwOptions, jobject pBuffer,
    jlong dwBufferSize, jbyteArray pSetupPacket, jlong dwTimeout)
{
    return transfer(env, hDev, dwPipeNum, -1, fRead, pBuffer, dwBufferSize, pSetupPacket,
        dwTimeout);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1TransferDefaultPipe(JNIEnv *env,
    jclass cls, jlong hDev, jboolean fRead, jlong dwOptions, jobject pBuffer, jlong dwBufferSize,
    jbyteArray pSetupPacket, jlong dwTimeout)
{
    return transfer(env, hDev, 0, WD(PIPE_TYPE_CONTROL), fRead, pBuffer, dwBufferSize,
        pSetupPacket, dwTimeout);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1TransferBulk(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwPipeNum, jboolean fRead, jlong dwOptions, jobject pBuffer,
    jlong dwBufferSize, jbyteArray pSetupPacket, jlong dwTimeout)
{
    return transfer(env, hDev, dwPipeNum, WD(PIPE_TYPE_BULK), fRead, pBuffer, dwBufferSize,
        pSetupPacket, dwTimeout);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1TransferIsoch(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwPipeNum, jboolean fRead, jlong dwOptions, jobject pBuffer,
    jlong dwBufferSize, jbyteArray pSetupPacket, jlong dwTimeout)
{
    return transfer(env, hDev, dwPipeNum, WD(PIPE_TYPE_ISOCHRONOUS), fRead, pBuffer,
        dwBufferSize, pSetupPacket, dwTimeout);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1TransferInterrupt(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwPipeNum, jboolean fRead, jlong dwOptions, jobject pBuffer,
    jlong dwBufferSize, jbyteArray pSetupPacket, jlong dwTimeout)
{
    return transfer(env, hDev, dwPipeNum, WD(PIPE_TYPE_INTERRUPT), fRead, pBuffer, dwBufferSize,
        pSetupPacket, dwTimeout);
}

/* ---- streams ---- */

/* A buffer between the caller and a pipe's queue; its bytes move only while it runs. */
struct stream {
    struct usb_dev *dev;
    struct stream *next;    /* in the device's list */
    struct queue *q;
    int in, running;
    int closed, waiters;    /* closed: its waits end; threads waiting on it */
    jlong timeout, last_error;
    struct fifo f;
    unsigned char data[];
};

/* Moves bytes between a running stream and its pipe; under the device's lock. */
static void stream_pump(struct stream *s)
{
    if (s->running && (s->in ? fifo_move(&s->f, &s->q->f) : fifo_move(&s->q->f, &s->f)))
        pthread_cond_broadcast(&s->dev->cond);
}

/* Moves the bytes of the device's running OUT streams on to their pipes. */
static void streams_pump(struct usb_dev *d)
{
    struct stream *s;

    for (s = d->streams; s; s = s->next) {
        if (!s->in)
            stream_pump(s);
    }
}

/*
 * Waits up to the stream's timeout until its buffer has bytes (or, empty, has none); a close of
 * the stream or its device ends the wait.
 */
static jlong stream_wait(struct stream *s, int empty)
{
    const struct timespec *deadline;
    struct timespec ts;
    int timed_out = 0;
    jlong status;

    deadline = wd_deadline(&ts, s->timeout);
    s->waiters++;
    s->dev->waiters++;
    for (;;) {
        stream_pump(s);
        if (s->closed || s->dev->gone) {
            status = WD(WD_IRP_CANCELED);
            break;
        }
        if ((s->f.count == 0) == empty) {
            status = WD(WD_STATUS_SUCCESS);
            break;
        }
        if (timed_out) {
            status = s->last_error = WD(WD_TIME_OUT_EXPIRED);
            break;
        }
        timed_out = wd_cond_wait(&s->dev->cond, &s->dev->lock, deadline) == ETIMEDOUT;
    }
    s->waiters--;
    s->dev->waiters--;
    pthread_cond_broadcast(&s->dev->cond);
    return status;
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1StreamOpen(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwPipeNum, jlong dwOptions, jlong dwBufferSize, jboolean fReserved,
    jlong dwRxSize, jlong dwRxTxTimeout)
{
    struct usb_dev *d = wd_handle(hDev, H_USB);
    struct wdu_pipe_info *pipe;
    struct stream *s;

    if (!d || dwBufferSize <= 0)
        return wd_result_long(env, WD(WD_INVALID_PARAMETER), 0);
    pthread_mutex_lock(&d->lock);
    pipe = find_pipe(d, dwPipeNum);
    pthread_mutex_unlock(&d->lock);
    if (!pipe)
        return wd_result_long(env, WD(WD_INVALID_PIPE_NUMBER), 0);
    if (pipe->type == WD(PIPE_TYPE_CONTROL))
        return wd_result_long(env, WD(WD_UNKNOWN_PIPE_TYPE), 0);
    s = calloc(1, sizeof(*s) + dwBufferSize);
    s->dev = d;
    s->q = &d->queues[pipe->type];
    s->in = pipe->direction == WD(WDU_DIR_IN);
    s->timeout = dwRxTxTimeout;
    s->f.data = s->data;
    s->f.size = dwBufferSize;
    pthread_mutex_lock(&d->lock);
    s->next = d->streams;
    d->streams = s;
    pthread_mutex_unlock(&d->lock);
    wd_handle_add(s, H_STREAM);
    return wd_result_long(env, WD(WD_STATUS_SUCCESS), (jlong)s);
}

static jlong stream_run(jlong hStream, int running)
{
    struct stream *s = wd_handle(hStream, H_STREAM);

    if (!s)
        return WD(WD_INVALID_PARAMETER);
    pthread_mutex_lock(&s->dev->lock);
    s->running = running;
    stream_pump(s);
    pthread_mutex_unlock(&s->dev->lock);
    return WD(WD_STATUS_SUCCESS);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1StreamStart(JNIEnv *env, jclass cls,
    jlong hStream)
{
    return stream_run(hStream, 1);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1StreamStop(JNIEnv *env, jclass cls,
    jlong hStream)
{
    return stream_run(hStream, 0);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1StreamClose(JNIEnv *env, jclass cls,
    jlong hStream)
{
    struct stream *s = wd_handle(hStream, H_STREAM), **p;

    if (!s)
        return WD(WD_INVALID_PARAMETER);
    wd_handle_del(s);
    wd_end_waits(&s->dev->cond, &s->dev->lock, &s->closed, &s->waiters);
    pthread_mutex_lock(&s->dev->lock);
    for (p = &s->dev->streams; *p != s; p = &(*p)->next)
        ;
    *p = s->next;
    pthread_mutex_unlock(&s->dev->lock);
    free(s);
    return WD(WD_STATUS_SUCCESS);
}

/* The streams still open when the device goes, once nothing waits on them. */
static void streams_free(struct usb_dev *d)
{
    struct stream *s;

    while ((s = d->streams)) {
        d->streams = s->next;
        wd_handle_del(s);
        free(s);
    }
}

/* Waits until the written bytes are out (an IN stream has none to wait for). */
JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDU_1StreamFlush(JNIEnv *env, jclass cls,
    jlong hStream)
{
    struct stream *s = wd_handle(hStream, H_STREAM);
    jlong status = WD(WD_STATUS_SUCCESS);

    if (!s)
        return WD(WD_INVALID_PARAMETER);
    pthread_mutex_lock(&s->dev->lock);
    if (!s->in)
        status = stream_wait(s, 1);
    pthread_mutex_unlock(&s->dev->lock);
    return status;
}

/* A write buffers what fits; a read waits for bytes, then takes what is there. */
static jobject stream_io(JNIEnv *env, jlong hStream, jobject pData, jlong dwBytes, int in)
{
    struct stream *s = wd_handle(hStream, H_STREAM);
    jlong status = WD(WD_STATUS_SUCCESS);
    unsigned char *p;
    size_t moved = 0;

    if (!s || !buffer_ok(env, pData, dwBytes, &p))
        return wd_result_long(env, WD(WD_INVALID_PARAMETER), 0);
    if (s->in != in)
        return wd_result_long(env, WD(WD_READ_WRITE_CONFLICT), 0);
    pthread_mutex_lock(&s->dev->lock);
    if (!in)
        moved = fifo_put(&s->f, p, dwBytes);
    else if ((status = stream_wait(s, 0)) == WD(WD_STATUS_SUCCESS))
        moved = fifo_get(&s->f, p, dwBytes);
    stream_pump(s);
    pthread_mutex_unlock(&s->dev->lock);
    return wd_result_long(env, status, moved);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1StreamRead(JNIEnv *env, jclass cls,
    jlong hStream, jobject pData, jlong dwBytes)
{
    return stream_io(env, hStream, pData, dwBytes, 1);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1StreamWrite(JNIEnv *env, jclass cls,
    jlong hStream, jobject pData, jlong dwBytes)
{
    return stream_io(env, hStream, pData, dwBytes, 0);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDU_1StreamGetStatus(JNIEnv *env, jclass cls,
    jlong hStream)
{
    struct stream *s = wd_handle(hStream, H_STREAM);
    jclass rc = wd_class(env, "WDCResultUsbStream");
    jobject r = wd_new(env, "WDCResultUsbStream", "(J)V",
        s ? WD(WD_STATUS_SUCCESS) : WD(WD_INVALID_PARAMETER));
    jlong last_error, bytes;
    int running;

    if (!s)
        return r;
    pthread_mutex_lock(&s->dev->lock);
    stream_pump(s);
    running = s->running;
    last_error = s->last_error;
    bytes = s->f.count;
    pthread_mutex_unlock(&s->dev->lock);
    (*env)->SetBooleanField(env, r, (*env)->GetFieldID(env, rc, "fIsRunning", "Z"), running);
    wd_set_long(env, r, "dwLastError", last_error);
    wd_set_long(env, r, "dwBytesInBuffer", bytes);
    return r;
}
