/*
 * Native stand-in for libwdapi_java1440: the simulated PCI and ISA devices. PCI scans, resources,
 * device open and close, the WDC_DEVICE record, address spaces and configuration space with its
 * capability lists. Not the real library: see wdstub.h and pci.h.
 */
#include "pci.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS WD(WD_STATUS_SUCCESS)
#define BAR0_ADDR(n) (0xF0000000UL + (n) * 0x100000UL)
#define BAR1_PORT(n) (0xE000UL + (n) * 0x100UL)
#define PCI_CLASS(name) "Lcom/lorronia/wdapi$" name ";"

static const struct { DWORD bus, slot, function, vendor, device, gen; } table[] = {
    { 0, 3, 0, 0x1A2B, 0x0001, 3 },
    { 0, 4, 0, 0x1A2B, 0x0002, 2 },
    { 1, 0, 0, 0x3C4D, 0x0100, 0 },
};
#define NUM_PCI (sizeof(table) / sizeof(table[0]))

static struct sim_pci sims[NUM_PCI];
static pthread_once_t sims_once = PTHREAD_ONCE_INIT;

static void put(unsigned char *p, unsigned long long v, size_t n)
{
    memcpy(p, &v, n);
}

static unsigned long long get(const unsigned char *p, size_t n)
{
    unsigned long long v = 0;

    memcpy(&v, p, n);
    return v;
}

static void sims_init(void)
{
    unsigned char *c;
    size_t n;

    for (n = 0; n < NUM_PCI; n++) {
        sims[n].bus = table[n].bus;
        sims[n].slot = table[n].slot;
        sims[n].function = table[n].function;
        c = sims[n].cfg;
        put(c + 0x00, table[n].vendor, 2);
        put(c + 0x02, table[n].device, 2);
        put(c + 0x06, 0x10, 2);                 /* status: capabilities list */
        put(c + 0x10, BAR0_ADDR(n), 4);         /* BAR0: memory */
        put(c + 0x14, BAR1_PORT(n) | 1, 4);     /* BAR1: I/O */
        c[0x34] = 0x40;
        c[0x3C] = 10 + n;                       /* interrupt line */
        c[0x3D] = 1;                            /* interrupt pin A */
        c[0x40] = CAP_PM;
        if (!table[n].gen)
            continue;
        c[0x41] = 0x50;
        c[0x50] = CAP_MSI;
        c[0x51] = 0x70;
        c[0x70] = CAP_EXPRESS;
        put(c + 0x72, 0x0002, 2);               /* capability version 2, endpoint */
        put(c + 0x7C, table[n].gen, 4);         /* link capabilities: speed */
        put(c + 0x82, table[n].gen | 1 << 4, 2); /* link status: speed, width x1 */
        put(c + 0x100, 0x0001 | 1 << 16 | 0x150UL << 20, 4); /* advanced error reporting */
        put(c + 0x150, 0x0003 | 1 << 16, 4);    /* device serial number */
    }
}

static struct sim_pci *sim_at(DWORD bus, DWORD slot, DWORD function)
{
    size_t n;

    pthread_once(&sims_once, sims_init);
    for (n = 0; n < NUM_PCI; n++) {
        if (sims[n].bus == bus && sims[n].slot == slot && sims[n].function == function)
            return &sims[n];
    }
    return NULL;
}

/* The simulated device at a WD_PCI_SLOT: the status of the lookup, and the device in *s. */
static jlong slot_of(JNIEnv *env, jobject jslot, struct sim_pci **s)
{
    *s = NULL;
    if (!wd_driver_is_open())
        return WD(WD_STATUS_INVALID_WD_HANDLE);
    if (jslot)
        *s = sim_at(wd_get_long(env, jslot, "dwBus"), wd_get_long(env, jslot, "dwSlot"),
            wd_get_long(env, jslot, "dwFunction"));
    return *s ? SUCCESS : WD(WD_DEVICE_NOT_FOUND);
}

struct wd_dev *wd_dev(jlong hDev)
{
    return wd_handle(hDev, H_DEVICE);
}

static struct sim_pci *dev_sim(jlong hDev)
{
    struct wd_dev *d = wd_dev(hDev);

    return d ? d->pci : NULL;
}

/* A result of the class for an n-byte value: WDCResultByte, Short, Integer or Long. */
static jobject width_result(JNIEnv *env, jlong status, unsigned long long v, size_t n)
{
    switch (n) {
    case 1:
        return wd_new(env, "WDCResultByte", "(JB)V", status, (jbyte)v);
    case 2:
        return wd_new(env, "WDCResultShort", "(JS)V", status, (jshort)v);
    case 4:
        return wd_new(env, "WDCResultInteger", "(JI)V", status, (jint)v);
    default:
        return wd_result_long(env, status, (jlong)v);
    }
}

/* ---- scans ---- */

static jobject scan(JNIEnv *env, jlong vendor, jlong device)
{
    jobjectArray ids, slots;
    jobject result;
    size_t n, found = 0, match[NUM_PCI];
    DWORD v, d;

    pthread_once(&sims_once, sims_init);
    for (n = 0; n < NUM_PCI && wd_driver_is_open(); n++) {
        v = get(sims[n].cfg, 2);
        d = get(sims[n].cfg + 2, 2);
        if ((!vendor || (DWORD)vendor == v) && (!device || (DWORD)device == d))
            match[found++] = n;
    }
    ids = (*env)->NewObjectArray(env, found, wd_class(env, "WD_PCI_ID"), NULL);
    slots = (*env)->NewObjectArray(env, found, wd_class(env, "WD_PCI_SLOT"), NULL);
    for (n = 0; n < found; n++) {
        struct sim_pci *s = &sims[match[n]];

        (*env)->SetObjectArrayElement(env, ids, n, wd_new(env, "WD_PCI_ID", "(JJ)V",
            (jlong)get(s->cfg, 2), (jlong)get(s->cfg + 2, 2)));
        (*env)->SetObjectArrayElement(env, slots, n, wd_new(env, "WD_PCI_SLOT", "(JJJ)V",
            (jlong)s->bus, (jlong)s->slot, (jlong)s->function));
    }
    result = wd_new(env, "WDC_PCI_SCAN_RESULT", "()V");
    wd_set_long(env, result, "dwNumDevices", found);
    wd_set_object(env, result, "deviceId", "[" PCI_CLASS("WD_PCI_ID"), ids);
    wd_set_object(env, result, "deviceSlot", "[" PCI_CLASS("WD_PCI_SLOT"), slots);
    return wd_new(env, "WDCResultPciScan", "(J" PCI_CLASS("WDC_PCI_SCAN_RESULT") ")V",
        wd_driver_is_open() ? SUCCESS : WD(WD_STATUS_INVALID_WD_HANDLE), result);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciScanDevices(JNIEnv *env, jclass cls,
    jlong pSearchId, jlong dwOptions)
{
    return scan(env, pSearchId, dwOptions);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciScanDevicesByTopology(JNIEnv *env,
    jclass cls, jlong pSearchId, jlong dwOptions)
{
    return scan(env, pSearchId, dwOptions);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciScanRegisteredDevices(JNIEnv *env,
    jclass cls, jlong pSearchId, jlong dwOptions)
{
    return scan(env, pSearchId, dwOptions);
}

/* ---- capabilities ---- */

/*
 * Walks the basic or the extended capability list of s for capability id (WD_PCI_CAP_ID_ALL:
 * any), keeping up to WD_PCI_MAX_CAPS (ID, offset) pairs in caps; returns how many.
 */
static int walk_caps(const struct sim_pci *s, DWORD id, int extended, DWORD caps[][2])
{
    const unsigned char *c = s->cfg;
    DWORD off, header, cap;
    int n = 0, steps = 0;

    off = extended ? 0x100 : (get(c + 6, 2) & 0x10) ? c[0x34] & 0xFC : 0;
    while (off && n < WD(WD_PCI_MAX_CAPS) && steps++ < CFG_SIZE / 4) {
        header = get(c + off, extended ? 4 : 2);
        if (!header)
            break;
        cap = extended ? header & 0xFFFF : header & 0xFF;
        if (id == WD(WD_PCI_CAP_ID_ALL) || cap == id) {
            caps[n][0] = cap;
            caps[n++][1] = off;
        }
        off = extended ? header >> 20 & 0xFFC : header >> 8 & 0xFC;
    }
    return n;
}

static jobject caps_result(JNIEnv *env, jlong status, const struct sim_pci *s, jlong id,
    int extended)
{
    DWORD caps[WD(WD_PCI_MAX_CAPS)][2];
    int i, n = 0;
    jobjectArray array;
    jobject result;

    if (status == SUCCESS && !s)
        status = WD(WD_INVALID_PARAMETER);
    if (status == SUCCESS)
        n = walk_caps(s, id, extended, caps);
    array = (*env)->NewObjectArray(env, n, wd_class(env, "WD_PCI_CAP"), NULL);
    for (i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, array, i, wd_new(env, "WD_PCI_CAP", "(JJ)V",
            (jlong)caps[i][0], (jlong)caps[i][1]));
    result = wd_new(env, "WDC_PCI_SCAN_CAPS_RESULT", "()V");
    wd_set_long(env, result, "dwNumCaps", n);
    wd_set_object(env, result, "pciCaps", "[" PCI_CLASS("WD_PCI_CAP"), array);
    return wd_new(env, "WDCResultPciScanCaps", "(J" PCI_CLASS("WDC_PCI_SCAN_CAPS_RESULT") ")V",
        status, result);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciScanCaps(JNIEnv *env, jclass cls,
    jlong pSlot, jlong dwOptions)
{
    return caps_result(env, SUCCESS, dev_sim(pSlot), dwOptions, 0);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciScanExtCaps(JNIEnv *env, jclass cls,
    jlong pSlot, jlong dwOptions)
{
    return caps_result(env, SUCCESS, dev_sim(pSlot), dwOptions, 1);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciScanCapsBySlot(JNIEnv *env, jclass cls,
    jobject pciSlot, jlong dwOptions)
{
    struct sim_pci *s;
    jlong status = slot_of(env, pciSlot, &s);

    return caps_result(env, status, s, dwOptions, 0);
}

DWORD wd_cap_offset(const struct sim_pci *s, DWORD id)
{
    DWORD caps[WD(WD_PCI_MAX_CAPS)][2];

    return s && walk_caps(s, id, 0, caps) ? caps[0][1] : 0;
}

/* The link speed in the Link Status register: the generation, 0 for conventional PCI. */
static jlong express_gen(const struct sim_pci *s)
{
    DWORD off = wd_cap_offset(s, CAP_EXPRESS);

    return off ? s->cfg[off + 0x12] & 0xF : 0;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1PciGetExpressGen(JNIEnv *env, jclass cls,
    jlong hDev)
{
    return express_gen(dev_sim(hDev));
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1PciGetExpressGenBySlot(JNIEnv *env,
    jclass cls, jobject pciSlot)
{
    struct sim_pci *s;

    slot_of(env, pciSlot, &s);
    return express_gen(s);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciGetExpressOffset(JNIEnv *env,
    jclass cls, jlong hDev)
{
    DWORD off = wd_cap_offset(dev_sim(hDev), CAP_EXPRESS);

    return wd_result_long(env, off ? SUCCESS : WD(WD_INVALID_PARAMETER), off);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciGetHeaderType(JNIEnv *env, jclass cls,
    jlong hDev)
{
    struct sim_pci *s = dev_sim(hDev);

    return wd_result_long(env, s ? SUCCESS : WD(WD_INVALID_PARAMETER), s ? s->cfg[0x0E] : 0);
}

/* ---- resources and open ---- */

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1PciGetDeviceInfo(JNIEnv *env, jclass cls,
    jobject pDeviceInfo)
{
    WD_PCI_CARD_INFO *info = pDeviceInfo ? (*env)->GetDirectBufferAddress(env, pDeviceInfo) : NULL;
    struct sim_pci *s;
    WD_ITEMS *item;
    size_t n;

    if (!info || (*env)->GetDirectBufferCapacity(env, pDeviceInfo) < (jlong)sizeof(*info))
        return WD(WD_INVALID_PARAMETER);
    if (!wd_driver_is_open())
        return WD(WD_STATUS_INVALID_WD_HANDLE);
    s = sim_at(info->dwBus, info->dwSlot, info->dwFunction);
    if (!s)
        return WD(WD_DEVICE_NOT_FOUND);
    n = s - sims;
    memset(&info->Card, 0, sizeof(info->Card));
    info->Card.dwItems = 4;
    item = info->Card.Item;
    item[0].item = WD(ITEM_MEMORY);
    item[0].I.mem.pPhysicalAddr = BAR0_ADDR(n);
    item[0].I.mem.qwBytes = sizeof(s->bar0);
    item[0].I.mem.dwBar = 0;
    item[1].item = WD(ITEM_IO);
    item[1].I.io.pAddr = BAR1_PORT(n);
    item[1].I.io.dwBytes = sizeof(s->bar1);
    item[1].I.io.dwBar = 1;
    item[2].item = WD(ITEM_INTERRUPT);
    item[2].I.intr.dwInterrupt = s->cfg[0x3C];
    item[2].I.intr.dwOptions = WD(INTERRUPT_LEVEL_SENSITIVE);
    item[3].item = WD(ITEM_BUS);
    item[3].I.bus.dwBusType = WD(WD_BUS_PCI);
    item[3].I.bus.dwBusNum = s->bus;
    item[3].I.bus.dwSlotFunc = s->slot << 3 | s->function;
    return SUCCESS;
}

/* Sets the address space for a memory or I/O item of the card over the stand-in's memory. */
static void add_space(struct wd_dev *d, DWORD space, DWORD item, unsigned long long bytes,
    unsigned char *memory)
{
    WD_ITEMS *it = &d->img.Card.Item[item];
    WDC_ADDR_DESC *a = &d->spaces[space];

    a->fIsMemory = it->item == WD(ITEM_MEMORY);
    a->dwItemIndex = item;
    a->qwBytes = memory ? bytes : 0;
    a->pAddr = a->fIsMemory ? it->I.mem.pPhysicalAddr : it->I.io.pAddr;
    a->pUserDirectMemAddr = memory;
    if (a->fIsMemory) {
        it->I.mem.pTransAddr = a->pAddr;
        it->I.mem.pUserDirectAddr = (unsigned long)memory;
    }
}

static int is_space_item(const WD_ITEMS *it)
{
    return it->item == WD(ITEM_MEMORY) || it->item == WD(ITEM_IO);
}

static unsigned long long item_bytes(const WD_ITEMS *it)
{
    return it->item == WD(ITEM_MEMORY) ? it->I.mem.qwBytes : it->I.io.dwBytes;
}

static jobject open_result(JNIEnv *env, struct wd_dev *d, const char *what)
{
    DWORD i;

    for (i = 0; i < WD(WD_CARD_ITEMS); i++)
        d->spaces[i].dwAddrSpace = i;
    d->img.pAddrDesc = d->spaces;
    d->img.hCard = (DWORD)d;
    snprintf(d->img.cDescription, sizeof(d->img.cDescription), "%s", what);
    wd_handle_add(d, H_DEVICE);
    wd_debug(0, "device opened: %s", what);
    return wd_result_long(env, SUCCESS, (jlong)d);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciDeviceOpen(JNIEnv *env, jclass cls,
    jobject pSlot, jobject pOptions)
{
    WD_PCI_CARD_INFO *info = pSlot ? (*env)->GetDirectBufferAddress(env, pSlot) : NULL;
    struct sim_pci *s;
    struct wd_dev *d;
    char what[100];
    DWORD i, bar;

    if (!info || (*env)->GetDirectBufferCapacity(env, pSlot) < (jlong)sizeof(*info))
        return wd_result_long(env, WD(WD_INVALID_PARAMETER), 0);
    if (!wd_driver_is_open())
        return wd_result_long(env, WD(WD_STATUS_INVALID_WD_HANDLE), 0);
    s = sim_at(info->dwBus, info->dwSlot, info->dwFunction);
    if (!s)
        return wd_result_long(env, WD(WD_DEVICE_NOT_FOUND), 0);
    d = calloc(1, sizeof(*d));
    d->pci = s;
    d->img.dwVendorId = get(s->cfg, 2);
    d->img.dwDeviceId = get(s->cfg + 2, 2);
    d->img.dwBus = s->bus;
    d->img.dwSlot = s->slot;
    d->img.dwFunction = s->function;
    d->img.dwNumAddrSpaces = NUM_SPACES;
    d->img.Card = info->Card;
    for (i = 0; i < d->img.Card.dwItems && i < WD(WD_CARD_ITEMS); i++) {
        WD_ITEMS *it = &d->img.Card.Item[i];

        if (!is_space_item(it))
            continue;
        bar = it->item == WD(ITEM_MEMORY) ? it->I.mem.dwBar : it->I.io.dwBar;
        if (bar == 0)
            add_space(d, 0, i, MIN(item_bytes(it), sizeof(s->bar0)), s->bar0);
        else if (bar == 1)
            add_space(d, 1, i, MIN(item_bytes(it), sizeof(s->bar1)), s->bar1);
    }
    if (pOptions)
        d->img.pCtx = (unsigned long)(*env)->GetDirectBufferAddress(env, pOptions);
    snprintf(what, sizeof(what), "Simulated %s device %04lX:%04lX",
        wd_cap_offset(s, CAP_EXPRESS) ? "PCI Express" : "PCI", d->img.dwVendorId,
        d->img.dwDeviceId);
    return open_result(env, d, what);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1IsaDeviceOpen(JNIEnv *env, jclass cls,
    jobject pDeviceInfo, jlong dwOptions)
{
    WD_CARD *card = pDeviceInfo ? (*env)->GetDirectBufferAddress(env, pDeviceInfo) : NULL;
    struct wd_dev *d;
    unsigned long long bytes;
    DWORD i, n = 0;

    if (!card || (*env)->GetDirectBufferCapacity(env, pDeviceInfo) < (jlong)sizeof(*card))
        return wd_result_long(env, WD(WD_INVALID_PARAMETER), 0);
    if (!wd_driver_is_open())
        return wd_result_long(env, WD(WD_STATUS_INVALID_WD_HANDLE), 0);
    d = calloc(1, sizeof(*d));
    d->img.Card = *card;
    for (i = 0; i < card->dwItems && i < WD(WD_CARD_ITEMS); i++) {
        WD_ITEMS *it = &d->img.Card.Item[i];

        if (!is_space_item(it))
            continue;
        bytes = item_bytes(it);
        add_space(d, n++, i, bytes, bytes ? calloc(1, bytes) : NULL);
    }
    d->img.dwNumAddrSpaces = n;
    return open_result(env, d, "Simulated ISA device");
}

static jlong device_close(jlong hDev)
{
    struct wd_dev *d = wd_dev(hDev);
    DWORD i;

    if (!d)
        return WD(WD_INVALID_PARAMETER);
    wd_handle_del(d);
    wd_int_close(d);
    for (i = 0; i < d->img.dwNumAddrSpaces && !d->pci; i++)
        free(d->spaces[i].pUserDirectMemAddr);
    free(d);
    return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1PciDeviceClose(JNIEnv *env, jclass cls,
    jlong hDev)
{
    return device_close(hDev);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1IsaDeviceClose(JNIEnv *env, jclass cls,
    jlong hDev)
{
    return device_close(hDev);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1GetBusType(JNIEnv *env, jclass cls,
    jlong hDev)
{
    struct wd_dev *d = wd_dev(hDev);

    return !d ? WD(WD_BUS_UNKNOWN) : d->pci ? WD(WD_BUS_PCI) : WD(WD_BUS_ISA);
}

/* ---- the records ---- */

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1GetWDC_1DEVICE(JNIEnv *env, jclass cls,
    jlong hDev)
{
    struct wd_dev *d = wd_dev(hDev);

    return d ? wd_buffer(env, &d->img, sizeof(d->img)) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1GetWDC_1ADDR_1DESC(JNIEnv *env, jclass cls,
    jlong pAddrDesc, jint dwNumAddrSpaces)
{
    return wd_buffer(env, (void *)pAddrDesc,
        pAddrDesc ? dwNumAddrSpaces * sizeof(WDC_ADDR_DESC) : 0);
}

JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1GetWD_1TRANSFER(JNIEnv *env, jclass cls,
    jlong pCmd, jlong dwCmds)
{
    return wd_buffer(env, (void *)pCmd, pCmd ? dwCmds * sizeof(WD_TRANSFER) : 0);
}

/* ---- address spaces ---- */

/* The stand-in's memory for n bytes at offset in an active address space of d, or NULL. */
static unsigned char *space_ptr(struct wd_dev *d, jlong space, jlong offset, size_t n)
{
    WDC_ADDR_DESC *a;

    if (!d || space < 0 || space >= (jlong)d->img.dwNumAddrSpaces)
        return NULL;
    a = &d->spaces[space];
    if (!a->qwBytes || offset < 0 || (unsigned long long)offset + n > a->qwBytes)
        return NULL;
    return a->pUserDirectMemAddr + offset;
}

unsigned char *wd_dev_addr(struct wd_dev *d, int is_mem, unsigned long long addr, size_t n,
    DWORD *space)
{
    WDC_ADDR_DESC *a;
    DWORD i;

    for (i = 0; i < d->img.dwNumAddrSpaces; i++) {
        a = &d->spaces[i];
        if (a->qwBytes && !a->fIsMemory == !is_mem && addr >= a->pAddr
            && addr - a->pAddr + n <= a->qwBytes) {
            *space = i;
            return a->pUserDirectMemAddr + (addr - a->pAddr);
        }
    }
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_lorronia_wdapi_WDC_1AddrSpaceIsActive(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwAddrSpace)
{
    return space_ptr(wd_dev(hDev), dwAddrSpace, 0, 0) != NULL;
}

static jobject read_addr(JNIEnv *env, jlong hDev, jlong space, jlong offset, size_t n)
{
    unsigned char *p = space_ptr(wd_dev(hDev), space, offset, n);

    return width_result(env, p ? SUCCESS : WD(WD_INVALID_PARAMETER), p ? get(p, n) : 0, n);
}

static jlong write_addr(jlong hDev, jlong space, jlong offset, unsigned long long v, size_t n)
{
    struct wd_dev *d = wd_dev(hDev);
    unsigned char *p = space_ptr(d, space, offset, n);

    if (!p)
        return WD(WD_INVALID_PARAMETER);
    put(p, v, n);
    wd_space_written(d, space, offset, n);
    return SUCCESS;
}

#define READ_ADDR(bits, type) \
JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1ReadAddr##bits(JNIEnv *env, jclass cls, \
    jlong hDev, jlong dwAddrSpace, jlong dwOffset) \
{ \
    return read_addr(env, hDev, dwAddrSpace, dwOffset, bits / 8); \
} \
JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1WriteAddr##bits(JNIEnv *env, jclass cls, \
    jlong hDev, jlong dwAddrSpace, jlong dwOffset, type value) \
{ \
    return write_addr(hDev, dwAddrSpace, dwOffset, value, bits / 8); \
}
READ_ADDR(8, jbyte)
READ_ADDR(16, jshort)
READ_ADDR(32, jint)
READ_ADDR(64, jlong)

static jlong block(JNIEnv *env, jlong hDev, jlong space, jlong offset, jbyteArray buffer,
    jlong n, jlong options, int write)
{
    int fixed = (options & WD(WDC_ADDR_RW_NO_AUTOINC)) != 0;
    struct wd_dev *d = wd_dev(hDev);
    unsigned char *p;
    jbyte *b;
    jlong i;

    if (!buffer || n < 0 || n > (*env)->GetArrayLength(env, buffer))
        return WD(WD_INVALID_PARAMETER);
    p = space_ptr(d, space, offset, fixed ? 1 : n);
    if (!p)
        return WD(WD_INVALID_PARAMETER);
    b = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (i = 0; i < n; i++) {
        if (write)
            p[fixed ? 0 : i] = b[i];
        else
            b[i] = p[fixed ? 0 : i];
    }
    (*env)->ReleaseByteArrayElements(env, buffer, b, write ? JNI_ABORT : 0);
    if (write)
        wd_space_written(d, space, offset, fixed ? 1 : n);
    return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1ReadAddrBlock(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwAddrSpace, jlong dwOffset, jlong fIsMemory, jbyteArray pBuffer,
    jlong dwBytes, jlong dwOptions)
{
    return block(env, hDev, dwAddrSpace, dwOffset, pBuffer, dwBytes, dwOptions, 0);
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1WriteAddrBlock(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwAddrSpace, jlong dwOffset, jlong fIsMemory, jbyteArray pBuffer,
    jlong dwBytes, jlong dwOptions)
{
    return block(env, hDev, dwAddrSpace, dwOffset, pBuffer, dwBytes, dwOptions, 1);
}

/* The stand-in's memory for n bytes at physical address addr in a memory BAR of hDev. */
static unsigned char *mem_ptr(jlong hDev, jlong addr, size_t n, struct wd_dev **d, DWORD *space)
{
    unsigned char *p;

    *d = wd_dev(hDev);
    p = *d ? wd_dev_addr(*d, 1, addr, n, space) : NULL;
    if (!p)
        wd_debug(1, "WDC_ReadMem/WriteMem: no memory of the device at 0x%llx",
            (unsigned long long)addr);
    return p;
}

#define READ_MEM(bits, type) \
JNIEXPORT type JNICALL Java_com_lorronia_wdapi_WDC_1ReadMem##bits(JNIEnv *env, jclass cls, \
    jlong hDev, jlong pAddr) \
{ \
    struct wd_dev *d; \
    DWORD space; \
    unsigned char *p = mem_ptr(hDev, pAddr, bits / 8, &d, &space); \
    return p ? (type)get(p, bits / 8) : 0; \
} \
JNIEXPORT void JNICALL Java_com_lorronia_wdapi_WDC_1WriteMem##bits(JNIEnv *env, jclass cls, \
    jlong hDev, jlong pAddr, type value) \
{ \
    struct wd_dev *d; \
    DWORD space; \
    unsigned char *p = mem_ptr(hDev, pAddr, bits / 8, &d, &space); \
    if (!p) \
        return; \
    put(p, value, bits / 8); \
    wd_space_written(d, space, p - d->spaces[space].pUserDirectMemAddr, bits / 8); \
}
READ_MEM(8, jbyte)
READ_MEM(16, jshort)
READ_MEM(32, jint)
READ_MEM(64, jlong)

/* ---- configuration space ---- */

/* The n bytes at offset in the configuration space of s, if the lookup succeeded, or NULL. */
static unsigned char *cfg_ptr(jlong *status, struct sim_pci *s, jlong offset, size_t n)
{
    if (*status == SUCCESS && (!s || offset < 0 || offset + n > CFG_SIZE))
        *status = WD(WD_INVALID_PARAMETER);
    return *status == SUCCESS ? s->cfg + offset : NULL;
}

static jobject cfg_read(JNIEnv *env, jlong status, struct sim_pci *s, jlong offset, size_t n)
{
    unsigned char *p = cfg_ptr(&status, s, offset, n);

    return width_result(env, status, p ? get(p, n) : 0, n);
}

/* The power state bits (D0 to D3) of the PM capability's PMCSR, -1 without the capability. */
static int power_state(const struct sim_pci *s)
{
    DWORD off = wd_cap_offset(s, CAP_PM);

    return off ? s->cfg[off + 4] & 3 : -1;
}

static jlong cfg_write(jlong status, struct sim_pci *s, jlong offset, const void *src, size_t n)
{
    unsigned char *p = cfg_ptr(&status, s, offset, n);
    int before, after;

    if (!p)
        return status;
    before = power_state(s);
    memcpy(p, src, n);
    after = power_state(s);
    if (after != before && after >= 0)
        wd_power_changed(s, after);
    return status;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1PciReadCfg(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwOffset, jbyteArray pBuffer, jlong dwBytes)
{
    jlong status = SUCCESS;
    unsigned char *p;

    if (!pBuffer || dwBytes < 0 || dwBytes > (*env)->GetArrayLength(env, pBuffer))
        return WD(WD_INVALID_PARAMETER);
    p = cfg_ptr(&status, dev_sim(hDev), dwOffset, dwBytes);
    if (p)
        (*env)->SetByteArrayRegion(env, pBuffer, 0, dwBytes, (jbyte *)p);
    return status;
}

JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1PciWriteCfg(JNIEnv *env, jclass cls,
    jlong hDev, jlong dwOffset, jbyteArray pBuffer, jlong dwBytes)
{
    jbyte *b;
    jlong status;

    if (!pBuffer || dwBytes < 0 || dwBytes > (*env)->GetArrayLength(env, pBuffer))
        return WD(WD_INVALID_PARAMETER);
    b = (*env)->GetByteArrayElements(env, pBuffer, NULL);
    status = cfg_write(SUCCESS, dev_sim(hDev), dwOffset, b, dwBytes);
    (*env)->ReleaseByteArrayElements(env, pBuffer, b, JNI_ABORT);
    return status;
}

#define CFG(bits, type) \
JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciReadCfg##bits(JNIEnv *env, jclass cls, \
    jlong hDev, jlong dwOffset) \
{ \
    return cfg_read(env, SUCCESS, dev_sim(hDev), dwOffset, bits / 8); \
} \
JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1PciWriteCfg##bits(JNIEnv *env, jclass cls, \
    jlong hDev, jlong dwOffset, type value) \
{ \
    return cfg_write(SUCCESS, dev_sim(hDev), dwOffset, &value, bits / 8); \
} \
JNIEXPORT jobject JNICALL Java_com_lorronia_wdapi_WDC_1PciReadCfgBySlot##bits(JNIEnv *env, \
    jclass cls, jobject pciSlot, jlong dwOffset) \
{ \
    struct sim_pci *s; \
    jlong status = slot_of(env, pciSlot, &s); \
    return cfg_read(env, status, s, dwOffset, bits / 8); \
} \
JNIEXPORT jlong JNICALL Java_com_lorronia_wdapi_WDC_1PciWriteCfgBySlot##bits(JNIEnv *env, \
    jclass cls, jobject pciSlot, jlong dwOffset, type value) \
{ \
    struct sim_pci *s; \
    jlong status = slot_of(env, pciSlot, &s); \
    return cfg_write(status, s, dwOffset, &value, bits / 8); \
}
CFG(8, jbyte)
CFG(16, jshort)
CFG(32, jint)
CFG(64, jlong)

/* ---- register texts ---- */

struct reg { int offset, size; const char *name; };

static const struct reg header_regs[] = {
    { 0x00, 2, "Vendor ID" }, { 0x02, 2, "Device ID" }, { 0x04, 2, "Command" },
    { 0x06, 2, "Status" }, { 0x08, 1, "Revision ID" }, { 0x09, 3, "Class code" },
    { 0x0C, 1, "Cache line size" }, { 0x0D, 1, "Latency timer" }, { 0x0E, 1, "Header type" },
    { 0x0F, 1, "BIST" }, { 0x10, 4, "BAR0" }, { 0x14, 4, "BAR1" }, { 0x18, 4, "BAR2" },
    { 0x1C, 4, "BAR3" }, { 0x20, 4, "BAR4" }, { 0x24, 4, "BAR5" },
    { 0x28, 4, "CardBus CIS pointer" }, { 0x2C, 2, "Subsystem vendor ID" },
    { 0x2E, 2, "Subsystem ID" }, { 0x30, 4, "Expansion ROM base address" },
    { 0x34, 1, "Capabilities pointer" }, { 0x3C, 1, "Interrupt line" },
    { 0x3D, 1, "Interrupt pin" }, { 0x3E, 1, "Min grant" }, { 0x3F, 1, "Max latency" },
    { 0 }
};

static const struct reg express_regs[] = {
    { 0x00, 1, "Capability ID" }, { 0x01, 1, "Next capability" },
    { 0x02, 2, "PCI Express capabilities" }, { 0x04, 4, "Device capabilities" },
    { 0x08, 2, "Device control" }, { 0x0A, 2, "Device status" },
    { 0x0C, 4, "Link capabilities" }, { 0x10, 2, "Link control" }, { 0x12, 2, "Link status" },
    { 0x14, 4, "Slot capabilities" }, { 0x18, 2, "Slot control" }, { 0x1A, 2, "Slot status" },
    { 0x1C, 2, "Root control" }, { 0x1E, 2, "Root capabilities" }, { 0x20, 4, "Root status" },
    { 0x24, 4, "Device capabilities 2" }, { 0x28, 2, "Device control 2" },
    { 0x2A, 2, "Device status 2" }, { 0x2C, 4, "Link capabilities 2" },
    { 0x30, 2, "Link control 2" }, { 0x32, 2, "Link status 2" },
    { 0 }
};

/* One line per register found whole in the n bytes at p: its name and hex value. */
static jstring regs_text(JNIEnv *env, const struct reg *r, jlong p, jlong n)
{
    char text[2048];
    size_t len = 0;

    text[0] = 0;
    for (; r->name && p; r++) {
        if (r->offset + r->size <= n)
            len += snprintf(text + len, sizeof(text) - len, "%s: 0x%0*llX\n", r->name,
                2 * r->size, get((unsigned char *)p + r->offset, r->size));
    }
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_com_lorronia_wdapi_PciConfRegData2Str(JNIEnv *env, jclass cls,
    jlong pBuffer, jlong dwBytes)
{
    return regs_text(env, header_regs, pBuffer, dwBytes);
}

JNIEXPORT jstring JNICALL Java_com_lorronia_wdapi_PciExpressConfRegData2Str(JNIEnv *env,
    jclass cls, jlong pBuffer, jlong dwBytes)
{
    return regs_text(env, express_regs, pBuffer, dwBytes);
}
