/*
 * Native stand-in for libwdapi_java1440: the records of the simulated PCI and ISA devices, shared
 * by pci.c (scan, open, address spaces, configuration space) and the files that act on an opened
 * device. Not the real library: see wdstub.h.
 *
 * The packed structs are the memory images that wdapi.java decodes on 64-bit Linux, field for
 * field in the order and widths that it reads them.
 */
#ifndef PCI_H
#define PCI_H

#include "wdstub.h"

#define MIN(a, b) ((a) < (b) ? (a) : (b))
#define MAX(a, b) ((a) > (b) ? (a) : (b))
#define CFG_SIZE 4096
#define NUM_SPACES 6
/* Capability IDs: power management, MSI, MSI-X, PCI Express */
#define CAP_PM 0x01
#define CAP_MSI 0x05
#define CAP_MSIX 0x11
#define CAP_EXPRESS 0x10

#pragma pack(push, 1)
typedef struct {
    DWORD item;
    DWORD fNotSharable;
    union {
        struct {
            unsigned long long pPhysicalAddr, qwBytes;
            unsigned long pTransAddr, pUserDirectAddr;
            DWORD dwBar, dwOptions;
            unsigned long pReserved;
        } mem;
        struct {
            unsigned long pAddr;
            DWORD dwBytes, dwBar;
        } io;
        struct {
            DWORD dwInterrupt, dwOptions, hInterrupt, dwReserved1;
            unsigned long pReserved2;
        } intr;
        struct {
            DWORD dwBusType, dwBusNum, dwSlotFunc;
        } bus;
        unsigned char raw[56];
    } I;
} WD_ITEMS;

typedef struct {
    DWORD dwItems;
    WD_ITEMS Item[WD(WD_CARD_ITEMS)];
} WD_CARD;

/* What WDC_PciGetDeviceInfo fills: the slot, then the card. */
typedef struct {
    DWORD dwBus, dwSlot, dwFunction;
    WD_CARD Card;
} WD_PCI_CARD_INFO;

typedef struct {
    DWORD dwAddrSpace, fIsMemory, dwItemIndex, reserved;
    unsigned long long qwBytes;
    unsigned long pAddr;
    unsigned char *pUserDirectMemAddr;
} WDC_ADDR_DESC;

typedef struct {
    unsigned long pPort;
    DWORD cmdTrans, dwBytes, fAutoinc, dwOptions;
    unsigned long long Data;
} WD_TRANSFER;

typedef struct {
    DWORD dwVendorId, dwDeviceId;
    DWORD dwBus, dwSlot, dwFunction;
    DWORD dwNumAddrSpaces;
    WDC_ADDR_DESC *pAddrDesc;
    /* cardReg */
    WD_CARD Card;
    DWORD fCheckLockOnly, hCard, dwOptions;
    char cName[32];
    char cDescription[100];
    /* kerPlug */
    struct {
        DWORD hKernelPlugIn;
        char cDriverName[128];
        char cDriverPath[128];
        unsigned long pOpenData;
    } kerPlug;
    /* Int */
    struct {
        DWORD hInterrupt, dwOptions;
        WD_TRANSFER *Cmd;
        DWORD dwCmds;
        struct {
            DWORD hKernelPlugIn, dwMessage;
            unsigned long pData;
            DWORD dwResult;
        } kpCall;
        DWORD fEnableOk, dwCounter, dwLost, fStopped, dwLastMessage, dwEnabledIntType;
    } Int;
    unsigned long hIntThread;
    /* Event */
    struct {
        DWORD hEvent, dwEventType, dwAction, dwEventId, hKernelPlugIn, dwOptions;
        union {
            struct {
                DWORD dwVendorId, dwDeviceId, dwBus, dwSlot, dwFunction;
            } pci;
            unsigned char raw[48];
        } u;
        DWORD dwNumMatchTables;
        unsigned char matchTable[12];
    } Event;
    unsigned long hEvent;
    unsigned long pCtx;
} WDC_DEVICE;
#pragma pack(pop)

_Static_assert(sizeof(WD_ITEMS) == 72, "WD_ITEMS image");
_Static_assert(sizeof(WD_PCI_CARD_INFO) == 1472, "WD_PCI_CARD_INFO image");
_Static_assert(sizeof(WDC_ADDR_DESC) == 56, "WDC_ADDR_DESC image");
_Static_assert(sizeof(WD_TRANSFER) == 48, "WD_TRANSFER image");
_Static_assert(offsetof(WDC_DEVICE, kerPlug) == 1660, "WDC_DEVICE kerPlug");
_Static_assert(offsetof(WDC_DEVICE, Event) == 2052, "WDC_DEVICE Event");
_Static_assert(sizeof(WDC_DEVICE) == 2184, "WDC_DEVICE image");

/* A simulated PCI device: its configuration space and the memory behind BAR0 and BAR1. */
struct sim_pci {
    DWORD bus, slot, function;
    unsigned char cfg[CFG_SIZE];
    unsigned char bar0[4096];
    unsigned char bar1[256];
};

/* An opened device (its handle is its address): the WDC_DEVICE image, then the stand-in's own. */
struct wd_dev {
    WDC_DEVICE img;
    WDC_ADDR_DESC spaces[WD(WD_CARD_ITEMS)];
    struct sim_pci *pci; /* NULL for an ISA device */
    struct wd_worker *intr, *event; /* the threads of intdma.c, while enabled */
};

/* The open device behind hDev, or NULL. */
struct wd_dev *wd_dev(jlong hDev);

/*
 * The stand-in's memory for n bytes at bus address addr (a port for I/O, a physical address for
 * memory) inside an address space of d of that kind, or NULL; *space gets the space's index.
 */
unsigned char *wd_dev_addr(struct wd_dev *d, int is_mem, unsigned long long addr, size_t n,
    DWORD *space);

/* The offset of the first basic capability id of s, 0 for none. */
DWORD wd_cap_offset(const struct sim_pci *s, DWORD id);

/* intdma.c: n bytes were written at offset in address space space of d. */
void wd_space_written(struct wd_dev *d, DWORD space, unsigned long long offset, size_t n);
/* intdma.c: the power state (0 to 3: D0 to D3) of s changed. */
void wd_power_changed(struct sim_pci *s, int state);
/* intdma.c: d is closing: stops its interrupt and event. */
void wd_int_close(struct wd_dev *d);

#endif
