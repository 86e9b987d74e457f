package com.lorronia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * JAVA class containing the WDAPI native functions, structs and constants.
 */
public class wdapi {

    static {
        // This block has to stay above every static field, because static initializers run in text
        // order. IsOS64bit, IsDebug, WDC_VersionString and WDC_Version are native, so if any of
        // the fields that call them moved above this block, class loading would fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("wdapi_java1440");
    }

    public static final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
    public static final boolean is64bit = IsOS64bit();
    /**
     * Any OS that is not Windows counts as Linux in these flags, and so in every struct-layout
     * choice below.
     */
    public static final boolean isLinux64 = is64bit && !isWindows;
    public static final boolean isLinux32 = !is64bit && !isWindows;
    public static final boolean isWindows64 = is64bit && isWindows;
    public static final boolean isWindows32 = !is64bit && isWindows;
    public static final boolean isDebug = IsDebug();
    public static final String WD_VERSION_STR = WDC_VersionString();
    /**
     * Reads the native version, which works only because the library was loaded above. The result
     * is narrowed to int.
     */
    public static final int WD_VER = (int) WDC_Version().result;
    /**
     * The version number is appended as decimal, so a WD_VER of 1234 gives "windrvr1234".
     */
    public static final String WD_DEFAULT_DRIVER_NAME_BASE = "windrvr" + Integer.toString(WD_VER);

    /* Maximum length of the driver name */
    public static final int WD_MAX_DRIVER_NAME_LENGTH = 128;
    /* Maximum name length of a kernel plugin driver */
    public static final int WD_MAX_KP_NAME_LENGTH = 128;
    /* WinDriver status codes */
    public static final long WD_STATUS_SUCCESS = 0x00000000;
    /**
     * The int literal 0xffffffff is -1, so this constant is -1L, not 4294967295L.
     */
    public static final long WD_STATUS_INVALID_WD_HANDLE = 0xffffffff;

    public static final long WD_WINDRIVER_STATUS_ERROR = 0x20000000;
    public static final long WD_INVALID_HANDLE = 0x20000001;
    public static final long WD_INVALID_PIPE_NUMBER = 0x20000002;
    public static final long WD_READ_WRITE_CONFLICT = 0x20000003;
    public static final long WD_ZERO_PACKET_SIZE = 0x20000004;
    public static final long WD_INSUFFICIENT_RESOURCES = 0x20000005;
    public static final long WD_UNKNOWN_PIPE_TYPE = 0x20000006;
    public static final long WD_SYSTEM_INTERNAL_ERROR = 0x20000007;
    public static final long WD_DATA_MISMATCH = 0x20000008;

    public static final long WD_NO_LICENSE = 0x20000009;

    public static final long WD_NOT_IMPLEMENTED = 0x2000000a;
    public static final long WD_KERPLUG_FAILURE = 0x2000000b;
    public static final long WD_FAILED_ENABLING_INTERRUPT = 0x2000000c;
    public static final long WD_INTERRUPT_NOT_ENABLED = 0x2000000d;
    public static final long WD_RESOURCE_OVERLAP = 0x2000000e;
    public static final long WD_DEVICE_NOT_FOUND = 0x2000000f;
    public static final long WD_WRONG_UNIQUE_ID = 0x20000010;
    public static final long WD_OPERATION_ALREADY_DONE = 0x20000011;
    public static final long WD_USB_DESCRIPTOR_ERROR = 0x20000012;
    public static final long WD_SET_CONFIGURATION_FAILED = 0x20000013;
    public static final long WD_CANT_OBTAIN_PDO = 0x20000014;
    public static final long WD_TIME_OUT_EXPIRED = 0x20000015;
    public static final long WD_IRP_CANCELED = 0x20000016;
    public static final long WD_FAILED_USER_MAPPING = 0x20000017;
    public static final long WD_FAILED_KERNEL_MAPPING = 0x20000018;
    public static final long WD_NO_RESOURCES_ON_DEVICE = 0x20000019;
    public static final long WD_NO_EVENTS = 0x2000001a;
    public static final long WD_INVALID_PARAMETER = 0x2000001b;
    public static final long WD_INCORRECT_VERSION = 0x2000001c;
    public static final long WD_TRY_AGAIN = 0x2000001d;
    public static final long WD_WINDRIVER_NOT_FOUND = 0x2000001e;

    public static final long WD_INVALID_IOCTL = 0x2000001f;
    public static final long WD_OPERATION_FAILED = 0x20000020;

    public static final long WD_INVALID_32BIT_APP = 0x20000021;

    public static final long WD_TOO_MANY_HANDLES = 0x20000022;

    public static final long WD_NO_DEVICE_OBJECT = 0x20000023;

    /* USB status codes */
    public static final long WD_USBD_STATUS_SUCCESS = (0x00000000);
    public static final long WD_USBD_STATUS_PENDING = (0x40000000);

    /**
     * These negative decimals are 32-bit codes with the top bit set, read as a signed int and
     * widened to long. For example, -2147483648 is 0x80000000 and -1073741824 is 0xC0000000. A
     * status compared against them has to carry the same sign-extended form.
     */
    public static final long WD_USBD_STATUS_ERROR = -2147483648L;
    public static final long WD_USBD_STATUS_HALTED = -1073741824L;

    public static final long WD_USBD_STATUS_CRC = -1073741823L;
    public static final long WD_USBD_STATUS_BTSTUFF = -1073741822L;
    public static final long WD_USBD_STATUS_DATA_TOGGLE_MISMATCH =
            -1073741821L;
    public static final long WD_USBD_STATUS_STALL_PID = -1073741820L;
    public static final long WD_USBD_STATUS_DEV_NOT_RESPONDING =
            -1073741819L;
    public static final long WD_USBD_STATUS_PID_CHECK_FAILURE =
            -1073741818L;
    public static final long WD_USBD_STATUS_UNEXPECTED_PID =
            -1073741817L;
    public static final long WD_USBD_STATUS_DATA_OVERRUN = -1073741816L;
    public static final long WD_USBD_STATUS_DATA_UNDERRUN = -1073741815L;
    public static final long WD_USBD_STATUS_RESERVED1 = -1073741814L;
    public static final long WD_USBD_STATUS_RESERVED2 = -1073741813L;
    public static final long WD_USBD_STATUS_BUFFER_OVERRUN =
            -1073741812L;
    public static final long WD_USBD_STATUS_BUFFER_UNDERRUN =
            -1073741811L;
    public static final long WD_USBD_STATUS_NOT_ACCESSED =
            -1073741809L;
    public static final long WD_USBD_STATUS_FIFO = -1073741808L;
    public static final long WD_USBD_STATUS_XACT_ERROR = -1073741807L;
    public static final long WD_USBD_STATUS_BABBLE_DETECTED =
            -1073741806L;
    public static final long WD_USBD_STATUS_DATA_BUFFER_ERROR =
            -1073741805L;

    public static final long WD_USBD_STATUS_CANCELED = -1073676288L;
    public static final long WD_USBD_STATUS_ENDPOINT_HALTED =
            -1073741776L;

    public static final long WD_USBD_STATUS_NO_MEMORY = -2147483392L;
    public static final long WD_USBD_STATUS_INVALID_URB_FUNCTION =
            -2147483136L;
    public static final long WD_USBD_STATUS_INVALID_PARAMETER =
            -2147482880L;
    public static final long WD_USBD_STATUS_ERROR_BUSY =
            -2147482624L;
    public static final long WD_USBD_STATUS_REQUEST_FAILED =
            -2147482368L;
    public static final long WD_USBD_STATUS_INVALID_PIPE_HANDLE =
            -2147482112L;
    public static final long WD_USBD_STATUS_NO_BANDWIDTH =
            -2147481856L;
    public static final long WD_USBD_STATUS_INTERNAL_HC_ERROR =
            -2147481600L;
    public static final long WD_USBD_STATUS_ERROR_SHORT_TRANSFER =
            -2147481344L;
    public static final long WD_USBD_STATUS_BAD_START_FRAME =
            -1073739264L;
    public static final long WD_USBD_STATUS_ISOCH_REQUEST_FAILED =
            -1073739008L;
    public static final long WD_USBD_STATUS_FRAME_CONTROL_OWNED =
            -1073738752L;
    public static final long WD_USBD_STATUS_FRAME_CONTROL_NOT_OWNED =
            -1073738496L;
    public static final long WD_USBD_STATUS_NOT_SUPPORTED =
            -1073738240L;
    public static final long WD_USBD_STATUS_INAVLID_CONFIGURATION_DESCRIPTOR =
            -1073737984L;
    public static final long WD_USBD_STATUS_INSUFFICIENT_RESOURCES =
            -1073737728L;
    public static final long WD_USBD_STATUS_SET_CONFIG_FAILED =
            -1073733632L;
    public static final long WD_USBD_STATUS_BUFFER_TOO_SMALL =
            -1073729536L;
    public static final long WD_USBD_STATUS_INTERFACE_NOT_FOUND =
            -1073725440L;
    public static final long WD_USBD_STATUS_INAVLID_PIPE_FLAGS =
            -1073721344L;
    public static final long WD_USBD_STATUS_TIMEOUT = -1073717248L;
    public static final long WD_USBD_STATUS_DEVICE_GONE =
            -1073713152L;
    public static final long WD_USBD_STATUS_STATUS_NOT_MAPPED =
            -1073709056L;

    public static final long WD_USBD_STATUS_ISO_NOT_ACCESSED_BY_HW =
            -1073610752L;
    public static final long WD_USBD_STATUS_ISO_TD_ERROR =
            -1073545216L;
    public static final long WD_USBD_STATUS_ISO_NA_LATE_USBPORT =
            -1073479680L;
    public static final long WD_USBD_STATUS_ISO_NOT_ACCESSED_LATE =
            -1073414144L;

    /* Transaction command codes. */
    public static final int CMD_NONE = 0;
    public static final int CMD_END = 1;
    public static final int CMD_MASK = 2;

    /*
     * Transaction codes for accessing IO and memory address spaces without specifying a specific
     * data width.
     */
    public static final int RP_byte = 10;
    public static final int RP_short = 11;
    public static final int RP_int = 12;
    public static final int WP_byte = 13;
    public static final int WP_short = 14;
    public static final int WP_int = 15;

    public static final int RP_long = 16;
    public static final int WP_long = 17;

    public static final int RP_Sbyte = 20;
    public static final int RP_Sshort = 21;
    public static final int RP_Sint = 22;
    public static final int WP_Sbyte = 23;
    public static final int WP_Sshort = 24;
    public static final int WP_Sint = 25;

    public static final int RP_Slong = 26;
    public static final int WP_Slong = 27;

    /*
     * Transaction codes for accessing IO and memory address spaces without specifying the address
     * space.
     */
    public static final int RM_byte = 30;
    public static final int RM_short = 31;
    public static final int RM_int = 32;
    public static final int WM_byte = 33;
    public static final int WM_short = 34;
    public static final int WM_int = 35;

    public static final int RM_long = 36;
    public static final int WM_long = 37;

    public static final int RM_Sbyte = 40;
    public static final int RM_Sshort = 41;
    public static final int RM_Sint = 42;
    public static final int WM_Sbyte = 43;
    public static final int WM_Sshort = 44;
    public static final int WM_Sint = 45;

    public static final int RM_Slong = 46;
    public static final int WM_Slong = 47;

    /**
     * DMA transfer types.
     */

    /* Number of separately locked pages used for scatter/gather DMA */
    public static final int WD_DMA_PAGES = 256;

    /* DMA transfer option flags */
    /* Allocate a continuous buffer. */
    public static final int DMA_KERNEL_BUFFER_ALLOC = 1;
    /* Allocate a (continuous) buffer under 16 MB physical address. */
    public static final int DMA_KBUF_BELOW_16M = 2;
    /* Use large page allocation if possible (Windows only). */
    public static final int DMA_LARGE_BUFFER = 4;
    /* Allow host buffer caching (Windows x64 only). */
    public static final int DMA_ALLOW_CACHE = 8;
    /*
     * Do not map buffer for user mode access (Windows only). WARNING! Setting this flag will make
     * the buffer inaccessible from the user mode.
     */
    public static final int DMA_KERNEL_ONLY_MAP = 0x0010;
    /* Force DMA transfer direction: FROM the device. */
    public static final int DMA_FROM_DEVICE = 0x0020;
    /* Force DMA transfer direction: TO the device. */
    public static final int DMA_TO_DEVICE = 0x0040;
    /*
     * Optimize the transfer for both FROM and TO the device (Windows only).
     */
    public static final int DMA_TO_FROM_DEVICE =
            (DMA_FROM_DEVICE | DMA_TO_DEVICE);
    /*
     * Allow 64-bit DMA address. Note For WDC API, this flag is always set.
     */
    public static final int DMA_ALLOW_64BIT_ADDRESS = 0x0080;
    /*
     * Allow to allocate a DMA buffer without a card object. Note Not relevant for WDC API.
     */
    public static final int DMA_ALLOW_NO_HCARD = 0x0100;
    /*
     * Check for preallocated DMA buffer. Valid only if the pKernelAddr input parameter is set to
     * NULL.
     */
    public static final int DMA_GET_EXISTING_BUF = 0x0200;
    /*
     * Check for preallocated reserved memory-based DMA buffer. Valid only if the kptr_physicalAddr
     * input parameter is set to NULL.
     */
    public static final int DMA_RESERVED_MEM = 0x0400;

    /**
     * 0x07FF covers every DMA option bit from 0x0001 through 0x0400.
     */
    public static final int DMA_OPTIONS_ALL = 0x07FF;
    /**
     * Same value as DMA_TO_FROM_DEVICE (0x60). ANDing an options word with it isolates the
     * direction bits.
     */
    public static final int DMA_DIRECTION_MASK =
            (DMA_FROM_DEVICE | DMA_TO_DEVICE);

    public static final int DMA_READ_FROM_DEVICE = DMA_FROM_DEVICE;
    public static final int DMA_WRITE_TO_DEVICE = DMA_TO_DEVICE;

    /**
     * WinDriver Kernel Plug-In constants:
     * 
     * WD_MATCH_*: card and driver matching options.
     * 
     * WD_ACKNOWLEDGE: indicates that an event command was fully processed.
     * 
     * WD_ACCEPT_CONTROL: the requesting application asks for the device control.
     * 
     * WD_ACTIONS_ALL: triggers event for all event actions.
     */
    /* Exclude specific cards from triggering events. */
    public static final int WD_MATCH_EXCLUDE = 1;

    /**
     * Kernel buffer options.
     * 
     * KER_BUF_ALLOC_*: options for allocating a device kernel streaming buffer.
     * 
     * INTERRUPT_*: interrupt-related options.
     */
    /* Allocate a device kernel streaming buffer. */
    public static final int KER_BUF_ALLOC_NON_CONTIG = 1;
    public static final int KER_BUF_ALLOC_CONTIG = 2;
    public static final int KER_BUF_ALLOC_CACHED = 4;
    public static final int KER_BUF_GET_EXISTING_BUF = 8;

    /*
     * Status codes for WD_INTERRUPT.fStopped used by
     * WDC_IntWaitForMsg()/WD_IntWaitMessage(), WDC_IntWait()/WD_IntWait()
     */
    public static final int INTERRUPT_RECEIVED = 0;
    public static final int INTERRUPT_STOPPED = 1;
    public static final int INTERRUPT_INTERRUPTED = 2;

    /**
     * Bus types:
     * 
     * WD_BUS_*: general bus type constants.
     * 
     * ITEM_*: resource type identifiers.
     */
    /* General bus type constants. */
    public static final int WD_BUS_USB = -2;
    public static final int WD_BUS_UNKNOWN = 0;
    public static final int WD_BUS_ISA = 1;
    public static final int WD_BUS_EISA = 2;
    public static final int WD_BUS_PCI = 5;

    /* Resource type identifiers */
    public static final int ITEM_NONE = 0;
    public static final int ITEM_INTERRUPT = 1;
    public static final int ITEM_MEMORY = 2;
    public static final int ITEM_IO = 3;
    public static final int ITEM_BUS = 5;

    /**
     * WD_ITEM_MEM_* Memory resource description (struct mem) flags.
     */
    public static final int WD_ITEM_MEM_DO_NOT_MAP_KERNEL = 0x0001;
    public static final int WD_ITEM_MEM_ALLOW_CACHE = 0x0002;

    public static final int WD_CARD_ITEMS = 20;
    public static final int WD_PROCESS_NAME_LENGTH = 128;
    public static final int WD_IPC_MAX_PROCS = 64;

    /**
     * Inter-process communication messaging options.
     * 
     * WD_IPC_*: options for receiving or sending a WinDriver IPC message
     */
    public static final int WD_IPC_UID_UNICAST = 1;
    public static final int WD_IPC_SUBGROUP_MULTICAST = 2;
    public static final int WD_IPC_MULTICAST = 4;

    /* Force cleaning up the card even if it is in use by other applications. */
    public static final int WD_FORCE_CLEANUP = 1;

    /**
     * PCI scan options:
     * 
     * WD_PCI_*: options for scanning PCI devices.
     * 
     * WD_PCI_CAP_ID_ALL: find capabilities of all types.
     * 
     * WD_PCI_SCAN_CAPS_*: options for scanning PCI capabilities.
     */

    /* Maximum number of cards (devices) to be found in a PCI scan search */
    public static final int WD_PCI_CARDS = 256;

    /* Scan for all PCI devices present in the system. */
    public static final int WD_PCI_SCAN_DEFAULT = 0;
    /* Scan for PCI devices by using the PCI topology (Windows only). */
    public static final int WD_PCI_SCAN_BY_TOPOLOGY = 0x0001;
    /* Scan for all PCI devices registered in the system's registry (Windows only). */
    public static final int WD_PCI_SCAN_REGISTERED = 0x0002;

    public static final int WD_PCI_MAX_CAPS = 50;
    public static final int WD_PCI_CAP_ID_ALL = 0;

    /*
     * Scan for the basic PCI capabilities, which require the basic PCI configuration space (256 byte).
     */
    public static final int WD_PCI_SCAN_CAPS_BASIC = 1;

    /*
     * Scan for the extended PCIe capabilities, which require the extended PCI configuration space (4096
     * bytes)
     */
    public static final int WD_PCI_SCAN_CAPS_EXTENDED = 2;

    /* Error codes that can be returned by the PciConfXXX() functions */
    public static final int PCI_ACCESS_OK = 0;
    public static final int PCI_ACCESS_ERROR = 1;
    public static final int PCI_BAD_BUS = 2;
    public static final int PCI_BAD_SLOT = 3;

    public static final int SLEEP_BUSY = 0;
    public static final int SLEEP_NON_BUSY = 1;

    /**
     * Debug options
     * 
     * D_*: debug level constants
     * 
     * S_*: debug section constants
     */
    public static final int D_OFF = 0;
    public static final int D_ERROR = 1;
    public static final int D_WARN = 2;
    public static final int D_INFO = 3;
    public static final int D_TRACE = 4;
    /**
     * The int literal 0xffffffff is -1 with every bit set, so S_ALL includes every S_* section
     * bit.
     */
    public static final int S_ALL = 0xffffffff;
    public static final int S_IO = 0x00000008;
    public static final int S_MEM = 0x00000010;
    public static final int S_INT = 0x00000020;
    public static final int S_PCI = 0x00000040;
    public static final int S_DMA = 0x00000080;
    public static final int S_MISC = 0x00000100;
    public static final int S_LICENSE = 0x00000200;
    public static final int S_PNP = 0x00001000;
    public static final int S_CARD_REG = 0x00002000;
    public static final int S_KER_DRV = 0x00004000;
    public static final int S_USB = 0x00008000;
    public static final int S_KER_PLUG = 0x00010000;
    public static final int S_EVENT = 0x00020000;
    public static final int S_IPC = 0x00040000;
    public static final int S_KER_BUF = 0x00080000;

    /* Debug commands */
    public static final int DEBUG_STATUS = 1;
    public static final int DEBUG_SET_FILTER = 2;
    public static final int DEBUG_SET_BUFFER = 3;
    public static final int DEBUG_CLEAR_BUFFER = 4;
    public static final int DEBUG_DUMP_SEC_ON = 5;
    public static final int DEBUG_DUMP_SEC_OFF = 6;
    public static final int KERNEL_DEBUGGER_ON = 7;
    public static final int KERNEL_DEBUGGER_OFF = 8;
    public static final int DEBUG_DUMP_CLOCK_ON = 9;
    public static final int DEBUG_DUMP_CLOCK_OFF = 10;
    public static final int DEBUG_CLOCK_RESET = 11;

    /** The length of the string buffer used for storing the debugger user output */
    public static final int DEBUG_USER_BUF_LEN = 2048;

    /**
     * Device types
     * 
     * WD_DEVICE_*: device types
     */
    /* PCI device */
    public static final int WD_DEVICE_PCI = 1;
    /* USB device */
    public static final int WD_DEVICE_USB = 2;

    public static final int WDC_DRV_OPEN_CHECK_VER = 0x1;
    public static final int WDC_DRV_OPEN_REG_LIC = 0x2;
    /**
     * BASIC and KP are both 0, so ORing either in changes nothing. ALL and DEFAULT are both 0x3.
     */
    public static final int WDC_DRV_OPEN_BASIC = 0;
    public static final int WDC_DRV_OPEN_KP = 0;
    public static final int WDC_DRV_OPEN_ALL =
            (WDC_DRV_OPEN_CHECK_VER | WDC_DRV_OPEN_REG_LIC);
    public static final int WDC_DRV_OPEN_DEFAULT = WDC_DRV_OPEN_ALL;

    // WDC Debug Macros
    // Sets the debug output of WDC_Err() and WDC_Trace() to go to the debug
    // monitor
    public static final int WDC_DBG_OUT_DBM = 0x00000001;
    // Writes debug output of WDC_Err() and WDC_Trace() to file
    public static final int WDC_DBG_OUT_FILE = 0x00000002;

    // Sets WDC_Err() as the debug default
    public static final int WDC_DBG_LEVEL_ERR = 0x00000010;
    // Sets WDC_Trace() as the debug default
    public static final int WDC_DBG_LEVEL_TRACE = 0x00000020;

    // Sets no debug output
    public static final int WDC_DBG_NONE = 0x00000100;

    // Sets default debug settings (WDC_DBG_LEVEL_TRACE with
    // WDC_DBG_OUT_DBM output)
    public static final int WDC_DBG_DEFAULT = 0x00000021;

    // Sets WDC_Err() as the debug default and debug output to go to the
    // debug monitor
    public static final int WDC_DBG_DBM_ERR =
            (WDC_DBG_LEVEL_ERR | WDC_DBG_OUT_DBM);
    // Sets WDC_Trace() as the debug default and debug output to go to the
    // debug monitor
    public static final int WDC_DBG_DBM_TRACE =
            (WDC_DBG_LEVEL_TRACE | WDC_DBG_OUT_DBM);

    // Sets WDC_Err() as the debug default and writes debug output to file
    public static final int WDC_DBG_FILE_ERR =
            (WDC_DBG_LEVEL_ERR | WDC_DBG_OUT_FILE);
    // Sets WDC_Trace() as the debug default and writes debug output to file
    public static final int WDC_DBG_FILE_TRACE =
            (WDC_DBG_LEVEL_TRACE | WDC_DBG_OUT_FILE);

    // Sets WDC_Err() as the debug default and debug output to go to the
    // debug monitor and to file
    public static final int WDC_DBG_DBM_FILE_ERR =
            (WDC_DBG_LEVEL_ERR | WDC_DBG_OUT_DBM | WDC_DBG_OUT_FILE);
    // Sets WDC_Trace() as the debug default and debug output to go to the
    // debug monitor and to file
    public static final int WDC_DBG_DBM_FILE_TRACE =
            (WDC_DBG_LEVEL_TRACE | WDC_DBG_OUT_DBM | WDC_DBG_OUT_FILE);

    /**
     * WDC_DBG_LEVEL_TRACE | WDC_DBG_OUT_DBM | WDC_DBG_OUT_FILE gives 0x20 | 0x01 | 0x02 = 0x23.
     */
    public static final int WDC_DBG_FULL = WDC_DBG_DBM_FILE_TRACE;

    // Event action bit flags
    public static final int WD_INSERT = 0x01;
    public static final int WD_REMOVE = 0x02;

    public static final int WD_OBSOLETE = 0x08;

    public static final int WD_POWER_CHANGED_D0 = 0x10;
    public static final int WD_POWER_CHANGED_D1 = 0x20;
    public static final int WD_POWER_CHANGED_D2 = 0x40;
    public static final int WD_POWER_CHANGED_D3 = 0x80;

    /**
     * WD_ACTIONS_POWER (0x3BF0) is the D0 to D3 bits (0xF0) plus 0x0100, 0x0200, 0x0800, 0x1000
     * and 0x2000. Bit 0x0400 and WD_OBSOLETE (0x08) are not part of it, and WD_ACTIONS_ALL adds
     * only WD_INSERT and WD_REMOVE, giving 0x3BF3.
     */
    public static final int WD_POWER_SYSTEM_WORKING = 0x0100;
    public static final int WD_POWER_SYSTEM_SLEEPING1 = 0x0200;
    public static final int WD_POWER_SYSTEM_SLEEPING2 = 0x0400;
    public static final int WD_POWER_SYSTEM_SLEEPING3 = 0x0800;
    public static final int WD_POWER_SYSTEM_HIBERNATE = 0x1000;
    public static final int WD_POWER_SYSTEM_SHUTDOWN = 0x2000;

    // for IPC events
    public static final int WD_IPC_UNICAST_MSG = 0x4000;
    public static final int WD_IPC_MULTICAST_MSG = 0x8000;
    /**
     * 0x4000 | 0x8000 gives 0xC000.
     */
    public static final int WD_IPC_ALL_MSG = (WD_IPC_UNICAST_MSG | WD_IPC_MULTICAST_MSG);

    /*
     * Indicate that an event command was fully processed.
     */
    public static final int WD_ACKNOWLEDGE = 0x0001;

    /* Indicate the requesting application wishes to have the device control. */
    public static final int WD_ACCEPT_CONTROL = 0x0002;

    /* Power action flags for WD_Event::dwAction. */
    public static final int WD_ACTIONS_POWER = 0x3BF0;
    /* All possible action flags for WD_Event::dwAction. */
    public static final int WD_ACTIONS_ALL =
            (WD_INSERT | WD_REMOVE | WD_ACTIONS_POWER);

    /* Event types for PLUG_IN_EVENT.dwEventType */
    public static final int WD_EVENT_TYPE_UNKNOWN = 0x0000;
    public static final int WD_EVENT_TYPE_PCI = 0x0001;
    public static final int WD_EVENT_TYPE_USB = 0x0003;
    public static final int WD_EVENT_TYPE_IPC = 0x0004;

    /**
     * Reset values for dwResetType in WD_USB_DEVICE_RESET_DATA
     * 
     * WD_USB_*
     */
    public static final int WD_USB_HARD_RESET = 0x00000001;
    public static final int WD_USB_CYCLE_PORT = 0x00000002;

    /* Maximum length of legacy device name */
    public static final int MAX_NAME = 128;
    /* Maximum length of device description */
    public static final int MAX_DESC = 128;
    /* Maximum length name display */
    public static final int MAX_NAME_DISPLAY = 22;

    /**
     * WDC address space read/write transfer commands
     * 
     * WDC_*: common address space read/write transfer commands.
     * 
     * WDC_ADDR_RW_*: general address space read/write transfer commands.
     */
    public static final int WDC_WRITE = 0x00;
    public static final int WDC_READ = 0x01;
    public static final int WDC_READ_WRITE = 0x02;

    public static final int WDC_ADDR_RW_DEFAULT = 0x00000000;
    public static final int WDC_ADDR_RW_NO_AUTOINC = 0x00000004;

    /**
     * WDC transfer data size and mode flags
     * 
     * WDC_SIZE_*: flags for specifying the address space data size for read/write transfer commands.
     * 
     * WDC_MODE_*: flags for specifying the address space mode for block transfer commands.
     */
    public static final int WDC_SIZE_8 = 0x01;
    /**
     * The WDC_SIZE_* values equal the access width in bytes (1, 2, 4 and 8), and the WDC_MODE_*
     * values reuse the same numbers.
     */
    public static final int WDC_SIZE_16 = 0x02;
    public static final int WDC_SIZE_32 = 0x04;
    public static final int WDC_SIZE_64 = 0x08;

    public static final int WDC_MODE_8 = 0x01;
    public static final int WDC_MODE_16 = 0x02;
    public static final int WDC_MODE_32 = 0x04;
    public static final int WDC_MODE_64 = 0x08;

    /**
     * WDC PCI address spaces slot types
     * 
     * WDC_AD_*: address space slot types.
     */
    /* PCI configuration space */
    public static final int WDC_AD_CFG_SPACE = 0xFF;

    /**
     * USB pipe types
     * 
     * PIPE_TYPE_*: USB pipe types
     * 
     * WD_USB_MAX_*: USB device database limitation constants
     */
    /* Control */
    public static final int PIPE_TYPE_CONTROL = 0;
    /* Isochronous */
    public static final int PIPE_TYPE_ISOCHRONOUS = 1;
    /* Bulk */
    public static final int PIPE_TYPE_BULK = 2;
    /* Interrupt */
    public static final int PIPE_TYPE_INTERRUPT = 3;
    // Maximum number of pipes supported by WinDriver for a single
    // alternate setting of an interface at a single configuration
    public static final int WD_USB_MAX_PIPE_NUMBER = 32;
    // Maximum number of endpoints supported by WinDriver for a single
    // alternate setting of an interface at a single configuration
    public static final int WD_USB_MAX_ENDPOINTS = 32;
    // Maximum number of interfaces supported by WinDriver for a single
    // configuration
    public static final int WD_USB_MAX_INTERFACES = 30;
    public static final int WD_USB_MAX_ALT_SETTINGS = 255;

    /**
     * Direction options for pipes/endpoints
     * 
     * WDU_DIR_*: direction options for isochronous and bulk pipes and for USB endpoints (read /
     * write / both).
     */

    /* IN direction - input to the host from the device */
    public static final int WDU_DIR_IN = 1;
    /* OUT direction - output from the host to the device */
    public static final int WDU_DIR_OUT = 2;
    /*
     * Both IN and OUT directions - can be used for getting or setting a pipe / endpoint direction
     */
    public static final int WDU_DIR_IN_OUT = (WDU_DIR_IN | WDU_DIR_OUT);

    // USB transfer options
    public static final int USB_ISOCH_RESET = 0x00000010;
    public static final int USB_ISOCH_FULL_PACKETS_ONLY = 0x00000020;
    public static final int USB_ABORT_PIPE = 0x00000040;
    public static final int USB_ISOCH_NOASAP = 0x00000080;
    public static final int USB_BULK_INT_URB_SIZE_OVERRIDE_128K = 0x00000100;
    public static final int USB_STREAM_OVERWRITE_BUFFER_WHEN_FULL = 0x00000200;

    // USB transfer flags
    public static final int USB_TRANSFER_HALT = 0x00000001;
    public static final int USB_SHORT_TRANSFER = 0x00000002;
    public static final int USB_FULL_TRANSFER = 0x00000004;

    public static final int USB_ISOCH_ASAP = 0x00000008;

    /**
     * Standard USB descriptor types
     * 
     * WDU_*_DESC_TYPE: descriptor types
     */
    public static final int WDU_DEVICE_DESC_TYPE = 0x01;
    public static final int WDU_CONFIG_DESC_TYPE = 0x02;
    public static final int WDU_STRING_DESC_STRING = 0x03;
    public static final int WDU_INTERFACE_DESC_TYPE = 0x04;
    public static final int WDU_ENDPOINT_DESC_TYPE = 0x05;

    /* USB descriptor field masks */
    public static final int WDU_ENDPOINT_TYPE_MASK = 0x03;
    /**
     * For a bEndpointAddress of 0x81, & 0x80 gives the IN bit and & 0x0F gives endpoint 1.
     * bmAttributes & WDU_ENDPOINT_TYPE_MASK yields 0 to 3, matching PIPE_TYPE_CONTROL through
     * PIPE_TYPE_INTERRUPT.
     */
    public static final int WDU_ENDPOINT_DIRECTION_MASK = 0x80;
    public static final int WDU_ENDPOINT_ADDRESS_MASK = 0x0F;

    /* Direction options for USB pipes and endpoints */

    /* IN direction - input to the host from the device */
    public static final int USB_DIR_IN = WDU_DIR_IN;
    /* OUT direction - output from the host to the device */
    public static final int USB_DIR_OUT = WDU_DIR_OUT;
    /* Both IN and OUT directions */
    public static final int USB_DIR_IN_OUT = (USB_DIR_IN | USB_DIR_OUT);

    /* Wait indefinitely */
    public static final int INFINITE = (-1);

    /** WinDriver PnP manager device-specific property identifier */
    public static final int WdDevicePropertyDeviceDescription = 1;
    public static final int WdDevicePropertyHardwareID = 2;
    public static final int WdDevicePropertyCompatibleIDs = 3;
    public static final int WdDevicePropertyBootConfiguration = 4;
    public static final int WdDevicePropertyBootConfigurationTranslated = 5;
    public static final int WdDevicePropertyClassName = 6;
    public static final int WdDevicePropertyClassGuid = 7;
    public static final int WdDevicePropertyDriverKeyName = 8;
    public static final int WdDevicePropertyManufacturer = 9;
    public static final int WdDevicePropertyFriendlyName = 10;
    public static final int WdDevicePropertyLocationInformation = 11;
    public static final int WdDevicePropertyPhysicalDeviceObjectName = 12;
    public static final int WdDevicePropertyBusTypeGuid = 13;
    public static final int WdDevicePropertyLegacyBusType = 14;
    public static final int WdDevicePropertyBusNumber = 15;
    public static final int WdDevicePropertyEnumeratorName = 16;
    public static final int WdDevicePropertyAddress = 17;
    public static final int WdDevicePropertyUINumber = 18;
    public static final int WdDevicePropertyInstallState = 19;
    public static final int WdDevicePropertyRemovalPolicy = 20;
    // Enable wakeup
    public static final int WDU_WAKEUP_ENABLE = 0x00000001;

    // Disable wakeup
    public static final int WDU_WAKEUP_DISABLE = 0x00000002;

    public static final int WDU_SELECTIVE_SUSPEND_SUBMIT = 0x00000001;
    public static final int WDU_SELECTIVE_SUSPEND_CANCEL = 0x00000002;

    /*---------------------------------------------------------------------------
     * WinDriver Core Functions
     ---------------------------------------------------------------------------*/

    public static native boolean IsOS64bit();

    public static native boolean IsDebug();

    public static native long WDC_DriverOpen(long dwOptions, String sDriverName);

    public static native long WDC_DriverClose();

    /* PCI Bus PnP functions */

    public static native WDCResultPciScan WDC_PciScanDevices(long pSearchId,
            long dwOptions);

    public static native WDCResultPciScan WDC_PciScanDevicesByTopology(
            long pSearchId, long dwOptions);

    public static native WDCResultPciScan WDC_PciScanRegisteredDevices(
            long pSearchId, long dwOptions);

    public static native WDCResultPciScanCaps WDC_PciScanCaps(long pSlot,
            long dwOptions);

    public static native WDCResultPciScanCaps WDC_PciScanCapsBySlot(
            WD_PCI_SLOT pciSlot, long dwOptions);

    public static native WDCResultPciScanCaps WDC_PciScanExtCaps(long pSlot,
            long dwOptions);

    public static native long WDC_PciGetDeviceInfo(ByteBuffer pDeviceInfo);

    /*
     * Physical PCI device access These functions should ideally be used in the following order: 1.
     * WDC_PciDeviceOpen() - open the device. 2. WDC_SetAddrDesc() - associate addresses with address
     * spaces. 3. Required: WDC_ReadAddr*()/WDC_WriteAddr*()/WDC_ReadAddrBlock/WDC_WriteAddrBlock() -
     * to read and write and data to/from the device. 4. WDC_Int* functions for kernel mode interrupt
     * handing. 5. WDC_PciDeviceClose() - close the device.
     */

    public static native WDCResultLong WDC_PciDeviceOpen(ByteBuffer pSlot,
            ByteBuffer pOptions);

    public static native long WDC_PciDeviceClose(long hDev);

    public static native WDCResultLong WDC_IsaDeviceOpen(
            ByteBuffer pDeviceInfo, long dwOptions);

    public static native long WDC_IsaDeviceClose(long hDev);

    public static native long WDC_Sleep(long dwMicroSeconds, long dwOptions);

    public static native long WDC_GetWDHandle();

    // ExpressGen values
    public static native long WDC_PciGetExpressGen(long hDev);

    public static native long WDC_PciGetExpressGenBySlot(WD_PCI_SLOT pciSlot);

    public static native WDCResultLong WDC_PciGetExpressOffset(long hDev);

    public static native WDCResultLong WDC_PciGetHeaderType(long hDev);

    public static native String PciConfRegData2Str(long pBuffer, long dwBytes);

    public static native String PciExpressConfRegData2Str(long pBuffer,
            long dwBytes);

    /* Kernel plug-in */

    public static native long WDC_KernelPlugInOpen(long hDev,
            String sDriverName, ByteBuffer pOpenData);

    public static native WDCResultLong WDC_CallKerPlug(long hDev,
            long dwMessage, ByteBuffer pData);

    /*
     * Low-level memory read/write functions
     * 
     * These functions should come after WDC_PciDeviceOpen() and can be used instead of
     * WDC_ReadAddr*()/WDC_WriteAddr* to access memory areas, without having to first allocate resources
     * by calling WDC_SetAddrDesc (), and deallocate them afterwards. Note that while these functions
     * are simpler to work with, they require passing them physical addresses.
     */

    // Reads memory at the specified address
    public static native byte WDC_ReadMem8(long hDev, long pAddr);

    public static native short WDC_ReadMem16(long hDev, long pAddr);

    public static native int WDC_ReadMem32(long hDev, long pAddr);

    public static native long WDC_ReadMem64(long hDev, long pAddr);

    // Writes memory at the specified address

    public static native void WDC_WriteMem8(long hDev, long pAddr, byte bValue);

    public static native void WDC_WriteMem16(long hDev, long pAddr, short wValue);

    public static native void WDC_WriteMem32(long hDev, long pAddr, int dwValue);

    public static native void WDC_WriteMem64(long hDev, long pAddr, long qwValue);

    /*
     * Low-level device address space (memory and I/O) read/write functions (PCI, ISA)
     * 
     * These functions should come after: 1. WDC_PciDeviceOpen() or WDC_IsaDeviceOpen() 2.
     * WDC_SetAddrDesc() These are the basic functions to communicate with the hardware (in fact the
     * WDC_IO_*()/WDC_MEM_* macros call these functions)
     */

    // Reads data at the specified address of the specified address space

    public static native WDCResultByte WDC_ReadAddr8(long hDev,
            long dwAddrSpace, long dwOffset);

    public static native WDCResultShort WDC_ReadAddr16(long hDev,
            long dwAddrSpace, long dwOffset);

    public static native WDCResultInteger WDC_ReadAddr32(long hDev,
            long dwAddrSpace, long dwOffset);

    public static native WDCResultLong WDC_ReadAddr64(long hDev,
            long dwAddrSpace, long dwOffset);

    // Writes data to the specified address of the specified address space

    public static native long WDC_WriteAddr8(long hDev, long dwAddrSpace,
            long dwOffset, byte bValue);

    public static native long WDC_WriteAddr16(long hDev, long dwAddrSpace,
            long dwOffset, short wValue);

    public static native long WDC_WriteAddr32(long hDev, long dwAddrSpace,
            long dwOffset, int dwValue);

    public static native long WDC_WriteAddr64(long hDev, long dwAddrSpace,
            long dwOffset, long qwValue);

    // Reads a block from a given address and address space

    public static native long WDC_ReadAddrBlock(long hDev, long dwAddrSpace,
            long dwOffset, long fIsMemory, byte[] pBuffer, long dwBytes,
            long dwOptions);

    // Writes a block to a given address and address space

    public static native long WDC_WriteAddrBlock(long hDev, long dwAddrSpace,
            long dwOffset, long fIsMemory, byte[] pBuffer, long dwBytes,
            long dwOptions);

    // Returns whether the address space is active (the I/O address space is
    // active there is an I/O range assigned to it; if the memory address space
    // is active there is a memory range assigned to it)
    public static native boolean WDC_AddrSpaceIsActive(long hDev,
            long dwAddrSpace);

    /**
     * Decides from the snapshot taken by updateDev, with no native call. Native changes show up
     * only after updateDev runs again. It returns false for a null device, zero address spaces, a
     * null array, an index at or past the array end, or a zero native descriptor pointer.
     * Otherwise it returns true exactly when that space has a positive byte count.
     */
    public static boolean WDC_AddrSpaceIsActive(WDC_DEVICE pDev,
            int dwAddrSpace) {
        if (!(pDev != null && pDev.dwNumAddrSpaces != 0
                && pDev.pAddrDesc != null
                && pDev.pAddrDesc.length > dwAddrSpace
                && pDev.pAddrDesc_addr != 0)) {
            return false;
        }
        return pDev.pAddrDesc[dwAddrSpace].qwBytes > 0;
    }

    /*
     * Low-level PCI device configuration space read/write functions (PCI, ISA)
     * 
     * These functions should come after: 1. WDC_PciGetDeviceInfo() 2. WDC_PciDeviceOpen() 3.
     * WDC_SetAddrDesc() These functions should be called when a low-level read/write access to the
     * device's PCI configuration space is required.
     */

    // Reads from the PCI configuration space

    public static native long WDC_PciReadCfg(long hDev, long dwOffset,
            byte[] pBuffer, long dwBytes);

    // Writes to the PCI configuration space

    public static native long WDC_PciWriteCfg(long hDev, long dwOffset,
            byte[] pBuffer, long dwBytes);

    // Reads from PCI device configuration space by slot (+ read functions for
    // other data sizes)

    public static native WDCResultByte WDC_PciReadCfgBySlot8(
            WD_PCI_SLOT pciSlot, long dwOffset);

    public static native WDCResultShort WDC_PciReadCfgBySlot16(
            WD_PCI_SLOT pciSlot, long dwOffset);

    public static native WDCResultInteger WDC_PciReadCfgBySlot32(
            WD_PCI_SLOT pciSlot, long dwOffset);

    public static native WDCResultLong WDC_PciReadCfgBySlot64(
            WD_PCI_SLOT pciSlot, long dwOffset);

    // Writes to PCI device configuration space by slot (+ write functions for
    // other data sizes)

    public static native long WDC_PciWriteCfgBySlot8(WD_PCI_SLOT pciSlot,
            long dwOffset, byte bValue);

    public static native long WDC_PciWriteCfgBySlot16(WD_PCI_SLOT pciSlot,
            long dwOffset, short wValue);

    public static native long WDC_PciWriteCfgBySlot32(WD_PCI_SLOT pciSlot,
            long dwOffset, int dwValue);

    public static native long WDC_PciWriteCfgBySlot64(WD_PCI_SLOT pciSlot,
            long dwOffset, long qwValue);

    public static native WDCResultByte WDC_PciReadCfg8(long hDev, long dwOffset);

    public static native WDCResultShort WDC_PciReadCfg16(long hDev,
            long dwOffset);

    public static native WDCResultInteger WDC_PciReadCfg32(long hDev,
            long dwOffset);

    public static native WDCResultLong WDC_PciReadCfg64(long hDev,
            long dwOffset);

    public static native long WDC_PciWriteCfg8(long hDev, long dwOffset,
            byte bValue);

    public static native long WDC_PciWriteCfg16(long hDev, long dwOffset,
            short wValue);

    public static native long WDC_PciWriteCfg32(long hDev, long dwOffset,
            int dwValue);

    public static native long WDC_PciWriteCfg64(long hDev, long dwOffset,
            long qwValue);

    public static native long WDC_GetBusType(long hDev);

    /*---------------------------------------------------------------------------
     * WDC Library Functions
     ---------------------------------------------------------------------------*/

    /*
     * WDC_DEVICE API Run-time access to the WDC_DEVICE struct. These functions can be used to work
     * with WDC_DEVICE structs allocated in this library.
     */
    public static native ByteBuffer WDC_GetWDC_DEVICE(long hDev);

    public static native ByteBuffer WDC_GetWDC_ADDR_DESC(long pAddrDesc,
            int dwNumAddrSpaces);

    public static native ByteBuffer WDC_GetWD_TRANSFER(long pCmd, long dwCmds);

    /*
     * Cross-platform access to the kernel DMA buffer Use these functions to allocate and lock DMA
     * buffers in a cross-platform way
     */

    public static native WDCResultDMA WDC_DMAContigBufLock(long hDev,
            long pDma, long dwOptions);

    public static native WDCResultDMA WDC_DMASGBufLock(long hDev,
            ByteBuffer pBuf, long dwOptions, long dwBufSize);

    public static native WDCResultDMA WDC_DMAReservedBufLock(long hDev,
            long pAddr, long dwOptions, long dwBufSize);

    public static native WDCResultDMA WDC_DMABufGet(long hDma);

    /**
     * Returns the hDma field as is, with no native call.
     */
    public static long WDC_DMAGetGlobalHandle(WD_DMA dma) {
        return dma.hDma;
    }

    /*
     * Unlock and free a DMA buffer
     */
    public static native long WDC_DMABufUnlock(WD_DMA pDma);

    /*---------------------------------------------------------------------------
     * WDC Interrupt/Event Functions
     ---------------------------------------------------------------------------*/
    // Interrupt management functions

    public static native boolean WDC_IntIsEnabled(long hDev);

    public static native long WDC_IntDisable(long hDev);

    public static native long WDC_IntEnable(long hDev, WD_TRANSFER[] pCmds,
            long dwCmds, long dwOptions, PCI_INT_HANDLER handler,
            Object pUserData, boolean fUseKP);

    public static native boolean WDC_EventIsRegistered(long hDev);

    public static native long WDC_EventUnregister(long hDev);

    public static native long WDC_EventRegister(long hDev, long dwOptions,
            PCI_EVENT_HANDLER handler, Object pUserData, boolean fUseKp);

    // USB device functions

    /* Initialize the USB WinDriver device and recognized device(s) for the driver */
    public static native WDCResultLong WDU_Init(WDU_MATCH_TABLE pMatchTables,
            long dwNumMatchTables, WDU_EVENT_TABLE pEventTable,
            String sLicense, long dwOptions);

    /* Uninitialize the USB WinDriver device and recognized devices for the driver */
    public static native void WDU_Uninit(long hDev);

    /* Select an alternate setting for an interface */
    public static native long WDU_SetInterface(long hDev,
            long dwInterfaceNum, long dwAlternateSetting);

    /**
     * Get information about a USB device based on its unique ID. Use WDU_PutDeviceInfo() to free
     * the device information when it is not needed anymore.
     */
    public static native WDCResultLong WDU_GetDeviceInfo(long dwUniqueID);

    /** Free allocations made by WDU_GetDeviceInfo() */
    public static native void WDU_PutDeviceInfo(long hDev);

    /* Clear a stalled/halted USB device */
    public static native long WDU_ResetPipe(long hDev, long dwPipeNum);

    public static native WDCResultLong WDU_StreamOpen(long hDev,
            long dwPipeNum, long dwOptions, long dwBufferSize,
            boolean fReserved, long dwRxSize, long dwRxTxTimeout);

    /* Start streaming */
    public static native long WDU_StreamStart(long hStream);

    /* Stop streaming */
    public static native long WDU_StreamStop(long hStream);

    /* Close the USB transfer stream */
    public static native long WDU_StreamClose(long hStream);

    /* Flush the streaming data buffer */
    public static native long WDU_StreamFlush(long hStream);

    /* Read a block of data from the streaming buffer */
    public static native WDCResultLong WDU_StreamRead(long hStream,
            ByteBuffer pData, long dwBytes);

    /* Write a block of data to the streaming buffer */
    public static native WDCResultLong WDU_StreamWrite(long hStream,
            ByteBuffer pData, long dwBytes);

    /* Get current streaming status */
    public static native WDCResultUsbStream WDU_StreamGetStatus(long hStream);

    /* Perform a USB data transfer by specified pipe number */
    public static native WDCResultLong WDU_Transfer(long hDev, long dwPipeNum,
            boolean fRead, long dwOptions, ByteBuffer pBuffer,
            long dwBufferSize, byte[] pSetupPacket, long dwTimeout);

    /* Perform a USB default Pipe 0 read/write transaction */
    public static native WDCResultLong WDU_TransferDefaultPipe(long hDev,
            boolean fRead, long dwOptions, ByteBuffer pBuffer,
            long dwBufferSize, byte[] pSetupPacket, long dwTimeout);

    /* Perform a USB bulk read/write transfer */
    public static native WDCResultLong WDU_TransferBulk(long hDev,
            long dwPipeNum, boolean fRead, long dwOptions, ByteBuffer pBuffer,
            long dwBufferSize, byte[] pSetupPacket, long dwTimeout);

    /* Perform a USB isochronous read/write transfer */
    public static native WDCResultLong WDU_TransferIsoch(long hDev,
            long dwPipeNum, boolean fRead, long dwOptions, ByteBuffer pBuffer,
            long dwBufferSize, byte[] pSetupPacket, long dwTimeout);

    /* Perform a USB interrupt read/write transfer */
    public static native WDCResultLong WDU_TransferInterrupt(long hDev,
            long dwPipeNum, boolean fRead, long dwOptions, ByteBuffer pBuffer,
            long dwBufferSize, byte[] pSetupPacket, long dwTimeout);

    /* Halt any ongoing USB transfer by pipe number */
    public static native long WDU_HaltTransfer(long hDev, long dwPipeNum);

    /* Put the USB device in the suspend state */
    public static native long WDU_SelectiveSuspend(long hDev, long dwOptions);

    /* Get the USB device string descriptor */
    public static native String WDU_GetStringDesc(long hDev, byte bIndex,
            short wLanguage);

    /* Resets the USB device with the specified additional options */
    public static native long WDU_ResetDevice(long hDev, long dwOptions);

    /**
     * Allows the specified USB device to wakeup - according to the specified option - from selective
     * suspense
     */
    public static native long WDU_Wakeup(long hDev, long dwOptions);

    /* Retrieves various of the system's physical device properties */
    public static native String WDU_GetDeviceRegistryProperty(long hDev,
            int dwProperty);

    public static native ByteBuffer WDC_GetWDU_DEVICE(long hDev);

    public static native ByteBuffer WDC_GetWDU_CONFIGURATION(
            long pWDU_CONFIGURATION, int i);

    public static native ByteBuffer WDC_GetWDU_INTERFACE(long pWDU_INTERFACE,
            int i);

    public static native ByteBuffer WDC_GetWDU_ALTERNATE_SETTING(
            long pWDU_ALTERNATE_SETTING, int dwNumAltSettings);

    public static native ByteBuffer WDC_GetWDU_ENDPOINT_DESCRIPTOR(
            long pWDU_ENDPOINT_DESCRIPTOR, int dwNumEndpoints);

    public static native ByteBuffer WDC_GetWDU_PIPE_INFO(long pWDU_PIPE_INFO,
            int dwNumPipes);

    public static native int WDC_FindActiveConfig(long hDev);

    public static native int WDC_FindActiveAltSetting(long hDev);

    public static native int WDC_FindActiveInterface(long hDev);

    /*---------------------------------------------------------------------------
     * Miscellaneous Library Functions
     ---------------------------------------------------------------------------*/
    /* Debug Messages */
    public static native String Stat2Str(long dwStatus);

    public static native void WDC_Trace(String sMessage);

    public static native void WDC_Err(String sMessage);

    public static native String WDC_VersionString();

    public static native void PrintDbgMessage(long dwLevel, long dwSection,
            String sFormat);

    /* WinDriver Versioning */
    public static native WDCResultLong WDC_Version();

    public static native long WDC_SetDebugOptions(long dwDebugOptions,
            String sDebugFile);

    public static native String WD_DriverName(String sName);

    /*---------------------------------------------------------------------------*
     * OS Synchronization Objects Functions *
     ---------------------------------------------------------------------------*/

    public static native long OsEventWait(long hEvent, long dwTimeout);

    /* Create a native OS event object and return its handle. */
    public static native WDCResultLong OsEventCreate();

    /* Close a native OS event object */
    public static native void OsEventClose(long hEvent);

    /* Signal a native OS event object (put the event in signaled state) */
    public static native long OsEventSignal(long hEvent);

    /* Set a native OS event object to non-signaled state */
    public static native long OsEventReset(long hEvent);

    /* MUTUAL EXCLUSION and SYNCHRONIZATION OBJECT */
    /* Create a native OS mutex object and return its handle */
    public static native WDCResultLong OsMutexCreate();

    /* Close a native OS mutex object */
    public static native void OsMutexClose(long hMutex);

    /* Lock a native OS mutex object */
    public static native long OsMutexLock(long hMutex);

    /* Unlock a native OS mutex object */
    public static native long OsMutexUnlock(long hMutex);

    /*---------------------------------------------------------------------------
     * OS-Specific
     ---------------------------------------------------------------------------*/

    /* Get the operating system's memory page size, in bytes */
    public static native long GetPageSize();

    public static native long GetNumberOfProcessors();

    /*---------------------------------------------------------------------------
     * WinDriver Kernel Streaming Functions (ISOCH, DMA, etc.)
     ---------------------------------------------------------------------------*/
    /* WinDriver Inter-process communication (IPC) functions */
    /* Register the current process for WinDriver IPC */
    public static native long WDS_IpcRegister(String sProcName,
            long dwSubGroupID, long dwGroupID, long dwOptions,
            IPC_MSG_RX_HANDLER handler, Object pUserData);

    /* Unregister the current process with WinDriver */
    public static native void WDS_IpcUnRegister();

    /*
     * Check whether the current process was registered with WinDriver for IPC messaging
     */
    public static native boolean WDS_IsIpcRegistered();

    public static native WDCResultIpcScan WDS_IpcScanProcs();

    /* Send multicast message */
    public static native long WDS_IpcMulticast(long dwMsgID, long qwMsgData);

    /* Send multicast message to a specific IPC subgroup */
    public static native long WDS_IpcSubGroupMulticast(long dwSubGroupID,
            long dwMsgID, long qwMsgData);

    /* Send a unicast message */
    public static native long WDS_IpcUidUnicast(long dwRecipientID,
            long dwMsgID, long qwMsgData);

    /* Shared interrupts */
    public static native long WDS_SharedIntEnable(String sProcess,
            long dwSubGroupID, long dwGroupID, long dwOptions,
            IPC_MSG_RX_HANDLER handler, Object pUserData);

    public static native long WDS_SharedIntDisableLocal();

    public static native long WDS_SharedIntDisableGlobal();

    public static native boolean WDS_IsSharedIntsEnabledLocally();

    /* Shared buffers */
    /* Free a device kernel streaming shared buffer */
    public static native long WDS_SharedBufferFree(WD_KERNEL_BUFFER kerBuf);

    public static native WDCResultKerBuf WDS_SharedBufferAlloc(long dwSize,
            long dwOptions);

    public static native WDCResultKerBuf WDS_SharedBufferGet(long hKerBuf);

    /**
     * Returns the hKerBuf field as is, with no native call. It is the same kind of handle that
     * WDS_SharedBufferGet takes.
     */
    public static long WDS_SharedBufferGetGlobalHandle(WD_KERNEL_BUFFER buffer) {
        return buffer.hKerBuf;
    }

    /* Reads a native DWORD (8 bytes on 64-bit Linux, 4 bytes otherwise) */
    public static long getDWORD(ByteBuffer buffer) {
        // This is a relative read that advances the position by 8 or 4, which is how callers walk
        // a struct one field at a time. Four-byte values go through getInt and are sign-extended,
        // so a native 0xFFFFFFFF comes back as -1, not 4294967295.
        if (isLinux64) {
            return buffer.getLong();
        } else {
            return buffer.getInt();
        }
    }

    /* Reads a native pointer (8 bytes on 64-bit systems, 4 bytes otherwise) */
    public static long getPVOID(ByteBuffer buffer) {
        // On 32-bit systems the same sign extension applies: an address at or above 0x80000000
        // comes back as a negative long.
        if (is64bit) {
            return buffer.getLong();
        } else {
            return buffer.getInt();
        }
    }

    /**
     * Writes at the absolute byte offset `where` and leaves the position unchanged. Everywhere
     * except 64-bit Linux only the low 32 bits of value are stored, so 0x100000001L becomes 1.
     */
    public static void putDWORD(ByteBuffer buffer, int where, long value) {
        if (isLinux64) {
            buffer.putLong(where, value);
        } else {
            buffer.putInt(where, (int) value);
        }
    }

    /* The text of the first n bytes of bs, up to its terminating zero */
    static String cString(byte[] bs, int n) {
        int len = 0;
        while (len < n && bs[len] != 0) {
            len++;
        }
        return new String(bs, 0, len, StandardCharsets.UTF_8);
    }

    public static void wdapiTrace(String msg) {
        // isDebug is fixed when the class loads. Changing the native debug state afterwards does
        // not turn this output on or off.
        if (isDebug) {
            System.out.println("Java WDAPI Trace: " + msg);
        }
    }

    /* WinDriver data structures */

    /** Structure for setting the address space descriptors within WDC_DEVICE */
    public static class WDC_ADDR_DESC {
        /** PCI address space (0-5) */
        public long dwAddrSpace;
        /**
         * A switch that lets you decide whether to treat this item as an IO or a MEM item FALSE = IO TRUE =
         * MEM
         */
        public boolean fIsMemory;
        /** IO or MEM index in WD driver */
        public long dwItemIndex;

        /** Reserved */
        public long reserved;
        /** Bytes in the address space */
        public long qwBytes;
        /** I/O address or address offset relative to the bus */
        public long pAddr;
        /** Memory address for direct user-mode access */
        public long pUserDirectMemAddr;

        public WDC_ADDR_DESC(long dwAddrSpace, boolean fIsMemory,
                long dwItemIndex, long reserved, long qwBytes, long pAddr,
                long pUserDirectMemAddr) {
            this.dwAddrSpace = dwAddrSpace;
            this.fIsMemory = fIsMemory;
            this.dwItemIndex = dwItemIndex;
            this.reserved = reserved;
            this.qwBytes = qwBytes;
            this.pAddr = pAddr;
            this.pUserDirectMemAddr = pUserDirectMemAddr;
        }
    }

    /** Device information read from the native WDC_DEVICE struct */
    public static class WDC_DEVICE {
        public WD_PCI_ID id;
        public WD_PCI_SLOT slot;
        public int dwNumAddrSpaces;
        public WDC_ADDR_DESC[] pAddrDesc;
        /**
         * This is the raw native pointer the descriptors were read from. WDC_AddrSpaceIsActive
         * treats 0 here as having no address spaces.
         */
        public long pAddrDesc_addr;
        public WD_CARD_REGISTER cardReg;
        public WD_KERNEL_PLUGIN kerPlug;
        public WD_INTERRUPT Int;
        public long hIntThread;
        public WD_EVENT Event;
        public long hEvent;
        public long pCtx;
        /**
         * The buffer updateDev decodes. It is null when the object came from handle 0 or from the
         * no-argument constructor.
         */
        public ByteBuffer nativeData;
        public long hDev;

        /**
         * Reads nothing and leaves every field at its default.
         */
        public WDC_DEVICE() {
        }

        /**
         * A zero handle leaves every field at its default and nativeData null. On such an object
         * updateDev, isKP and getIntOptions fail with a NullPointerException.
         */
        public WDC_DEVICE(long hDev) {
            this();
            if (hDev == 0)
                return;

            nativeData = WDC_GetWDC_DEVICE(hDev);
            // A new ByteBuffer reads big-endian, and switching it to native order is what makes
            // multi-byte reads match the C struct. Every buffer fetched from native code below
            // needs the same call before its first read.
            nativeData.order(ByteOrder.nativeOrder());
            updateDev(hDev);
        }

        /**
         * Decodes the native WDC_DEVICE image field by field with relative reads, so the order of
         * the statements is the struct layout. Moving, adding or dropping a single read shifts
         * every field after it. Decoding starts at position 0, so calling this again re-decodes
         * whatever the buffer holds now. The nested arrays (address descriptors, interrupt
         * commands) are fetched again from their native pointers on every call.
         */
        public void updateDev(long hDev) {
            wdapiTrace("Update dev: started");
            nativeData.position(0);
            this.hDev = hDev;
            // Java evaluates constructor arguments left to right, so the two and three getDWORD
            // calls here consume the buffer in field order: vendor before device, then bus, slot
            // and function.
            id = new WD_PCI_ID(getDWORD(nativeData), getDWORD(nativeData));
            slot = new WD_PCI_SLOT(getDWORD(nativeData), getDWORD(nativeData),
                    getDWORD(nativeData));
            // dwNumAddrSpaces sizes both the native fetch and pAddrDesc. A value of 0 gives an
            // empty array, and WDC_AddrSpaceIsActive then returns false for every index.
            dwNumAddrSpaces = (int) getDWORD(nativeData);
            wdapiTrace("After reading dwNumAddrSpaces " + dwNumAddrSpaces + " "
                    + nativeData);

            // address space descriptors
            pAddrDesc_addr = getPVOID(nativeData);
            // The main buffer holds only the pointer to the descriptors, so they are fetched
            // separately. Each descriptor is four DWORDs, an 8-byte qwBytes and two pointers, read
            // back to back. That is 56 bytes on 64-bit Linux (4 × 8 + 8 + 2 × 8) and 40 on 64-bit
            // Windows.
            ByteBuffer addrDescBuffer =
                    WDC_GetWDC_ADDR_DESC(pAddrDesc_addr, dwNumAddrSpaces);
            addrDescBuffer.order(ByteOrder.nativeOrder());
            pAddrDesc = new WDC_ADDR_DESC[dwNumAddrSpaces];
            for (int i = 0; i < dwNumAddrSpaces; i++) {
                // Arguments are again read left to right in native field order. The second DWORD
                // becomes fIsMemory, which is true for any non-zero value.
                pAddrDesc[i] = new WDC_ADDR_DESC(getDWORD(addrDescBuffer),
                        getDWORD(addrDescBuffer) != 0,
                        getDWORD(addrDescBuffer), getDWORD(addrDescBuffer),
                        addrDescBuffer.getLong(), getPVOID(addrDescBuffer),
                        getPVOID(addrDescBuffer));
            }
            // Skips 4 bytes on 32-bit Windows so the card record below is read from where the
            // native struct continues.
            if (isWindows32) {
                nativeData.position(nativeData.position() + 4);
            }

            // WD_CARD_REGISTER
            cardReg = new WD_CARD_REGISTER();
            cardReg.Card = new WD_CARD();
            wdapiTrace(Integer.toString(nativeData.position()));
            // This count occupies 8 bytes everywhere except 32-bit Linux, matching the 8 bytes
            // WD_PCI_CARD_INFO reserves for it.
            cardReg.Card.dwItems =
                    isLinux32 ? getDWORD(nativeData) : nativeData.getLong();
            // Each branch below advances the buffer by exactly one native WD_ITEMS entry: 72 bytes
            // on 64-bit Linux, 56 on 64-bit Windows, 48 on 32-bit Windows and 44 on 32-bit Linux.
            // These are the same sizes as WD_PCI_CARD_INFO.WD_ITEMS_SIZE. For example, an ITEM_IO
            // entry on 64-bit Linux takes 8 + 8 for item and fNotSharable, 8 for pAddr, 8 + 8 for
            // dwBytes and dwBar, then skips 32, for a total of 72. If a read is added to a branch,
            // the skip in that branch must shrink by the same amount, or every later field is
            // decoded from the wrong offset. All WD_CARD_ITEMS entries are walked whatever dwItems
            // says, since the fields after the array start at a fixed offset.
            for (int i = 0; i < WD_CARD_ITEMS; i++) {
                cardReg.Card.Item[i] = new WD_ITEMS();
                cardReg.Card.Item[i].item = getDWORD(nativeData);
                cardReg.Card.Item[i].fNotSharable = getDWORD(nativeData);

                if (cardReg.Card.Item[i].item == ITEM_MEMORY) {
                    cardReg.Card.Item[i].i_struct.mem_struct.pPhysicalAddr =
                            nativeData.getLong();
                    cardReg.Card.Item[i].i_struct.mem_struct.qwBytes =
                            nativeData.getLong();
                    cardReg.Card.Item[i].i_struct.mem_struct.pTransAddr =
                            getPVOID(nativeData);
                    cardReg.Card.Item[i].i_struct.mem_struct.pUserDirectAddr =
                            getPVOID(nativeData);
                    cardReg.Card.Item[i].i_struct.mem_struct.dwBar =
                            getDWORD(nativeData);
                    cardReg.Card.Item[i].i_struct.mem_struct.dwOptions =
                            getDWORD(nativeData);
                    cardReg.Card.Item[i].i_struct.mem_struct.pReserved =
                            getPVOID(nativeData);
                    // A memory item on 32-bit Windows reads 44 bytes (4 + 4 + 8 + 8 + five 4-byte
                    // fields), so 4 more are skipped to make 48.
                    if (isWindows32)
                        nativeData.position(nativeData.position() + 4);
                } else if (cardReg.Card.Item[i].item == ITEM_IO) {
                    cardReg.Card.Item[i].i_struct.io_struct.pAddr =
                            getPVOID(nativeData);
                    cardReg.Card.Item[i].i_struct.io_struct.dwBytes =
                            getDWORD(nativeData);
                    cardReg.Card.Item[i].i_struct.io_struct.dwBar =
                            getDWORD(nativeData);
                    nativeData.position(nativeData.position()
                            + (is64bit ? 32 : (isLinux32 ? 24 : 28)));
                } else if (cardReg.Card.Item[i].item == ITEM_INTERRUPT) {
                    cardReg.Card.Item[i].i_struct.int_struct.dwInterrupt =
                            getDWORD(nativeData);
                    cardReg.Card.Item[i].i_struct.int_struct.dwOptions =
                            getDWORD(nativeData);
                    cardReg.Card.Item[i].i_struct.int_struct.hInterrupt =
                            getDWORD(nativeData);
                    cardReg.Card.Item[i].i_struct.int_struct.dwReserved1 =
                            getDWORD(nativeData);
                    cardReg.Card.Item[i].i_struct.int_struct.pReserved2 =
                            getPVOID(nativeData);
                    nativeData.position(nativeData.position()
                            + (isWindows64 ? 24 : (isWindows32 ? 20 : 16)));
                } else if (cardReg.Card.Item[i].item == ITEM_BUS) {
                    cardReg.Card.Item[i].i_struct.Bus.dwBusType =
                            getDWORD(nativeData);
                    cardReg.Card.Item[i].i_struct.Bus.dwBusNum =
                            getDWORD(nativeData);
                    cardReg.Card.Item[i].i_struct.Bus.dwSlotFunc =
                            getDWORD(nativeData);
                    nativeData.position(nativeData.position()
                            + (isLinux64 ? 32
                                    : (isWindows64 ? 36 : (isWindows32 ? 28
                                            : 24))));
                } else if (cardReg.Card.Item[i].item == ITEM_NONE) {
                    // Skips the whole item body after the two header DWORDs, so an empty slot
                    // still advances one full item.
                    nativeData.position(nativeData.position()
                            + (isLinux64 ? 56
                                    : (isWindows64 ? 48 : (isWindows32 ? 40
                                            : 36))));
                }
                wdapiTrace(Integer.toString(nativeData.position()));
            }
            wdapiTrace("After ITEMS read " + nativeData.position());
            cardReg.fCheckLockOnly = getDWORD(nativeData);
            cardReg.hCard = getDWORD(nativeData);
            cardReg.dwOptions = getDWORD(nativeData);
            wdapiTrace(Integer.toString(nativeData.position()));
            // One 128-byte scratch array serves cName (32 bytes read), cDescription (100) and both
            // kernel plug-in strings (128 each). Each string is the text of the bytes it read, up
            // to its terminating zero.
            byte[] bs = new byte[128];
            for (int i = 0; i < 32; i++) {
                bs[i] = nativeData.get();
            }
            cardReg.cName = cString(bs, 32);
            wdapiTrace(Integer.toString(nativeData.position()));
            for (int i = 0; i < 100; i++) {
                bs[i] = nativeData.get();
            }
            cardReg.cDescription = cString(bs, 100);
            wdapiTrace(Integer.toString(nativeData.position()));

            // WD_KERNEL_PLUGIN
            kerPlug = new WD_KERNEL_PLUGIN();
            kerPlug.hKernelPlugIn = getDWORD(nativeData);
            for (int i = 0; i < 128; i++) {
                bs[i] = nativeData.get();
            }
            kerPlug.cDriverName = cString(bs, 128);
            for (int i = 0; i < 128; i++) {
                bs[i] = nativeData.get();
            }
            kerPlug.cDriverPath = cString(bs, 128);
            kerPlug.pOpenData = getPVOID(nativeData);
            // On 64-bit Windows a 4-byte gap follows pOpenData before WD_INTERRUPT begins. This
            // read only consumes it.
            if (isWindows && is64bit) {
                getDWORD(nativeData);
            }
            wdapiTrace(Integer.toString(nativeData.position()));

            // WD_INTERRUPT
            Int = new WD_INTERRUPT();
            Int.hInterrupt = getDWORD(nativeData);
            Int.dwOptions = getDWORD(nativeData);
            long pCmd = getPVOID(nativeData);
            Int.dwCmds = getDWORD(nativeData);
            // The command array lives behind pCmd, and a dwCmds of 0 gives an empty Cmd array.
            // Each WD_TRANSFER is one pointer, four DWORDs and an 8-byte Data field: 48 bytes on
            // 64-bit Linux (8 + 4 × 8 + 8).
            ByteBuffer cmdBuffer = WDC_GetWD_TRANSFER(pCmd, Int.dwCmds);
            cmdBuffer.order(ByteOrder.nativeOrder());
            Int.Cmd = new WD_TRANSFER[(int) Int.dwCmds];
            for (int i = 0; i < Int.dwCmds; i++) {
                Int.Cmd[i] = new WD_TRANSFER();
                Int.Cmd[i].pPort = getPVOID(cmdBuffer);
                Int.Cmd[i].cmdTrans = getDWORD(cmdBuffer);
                Int.Cmd[i].dwBytes = getDWORD(cmdBuffer);
                Int.Cmd[i].fAutoinc = getDWORD(cmdBuffer);
                Int.Cmd[i].dwOptions = getDWORD(cmdBuffer);
                Int.Cmd[i].Data = cmdBuffer.getLong();
            }
            // Consumes 4 bytes on 64-bit Windows so kpCall is read from its native offset. The
            // same gap follows dwResult further down.
            if (isWindows64) {
                getDWORD(nativeData);
            }
            Int.kpCall = new WD_KERNEL_PLUGIN_CALL();
            Int.kpCall.hKernelPlugIn = getDWORD(nativeData);
            Int.kpCall.dwMessage = getDWORD(nativeData);
            Int.kpCall.pData = getPVOID(nativeData);
            Int.kpCall.dwResult = getDWORD(nativeData);
            if (isWindows64) {
                getDWORD(nativeData);
            }
            Int.fEnableOk = getDWORD(nativeData);
            Int.dwCounter = getDWORD(nativeData);
            Int.dwLost = getDWORD(nativeData);
            Int.fStopped = getDWORD(nativeData);
            Int.dwLastMessage = getDWORD(nativeData);
            Int.dwEnabledIntType = getDWORD(nativeData);
            wdapiTrace("After WD_INTERRUPT read:" + nativeData.position());
            hIntThread = getPVOID(nativeData);
            // Consumes 4 bytes after hIntThread on 32-bit Windows, before WD_EVENT begins.
            if (isWindows32) {
                getDWORD(nativeData);
            }

            // WD_EVENT
            Event = new WD_EVENT();
            Event.hEvent = getDWORD(nativeData);
            Event.dwEventType = getDWORD(nativeData);
            Event.dwAction = getDWORD(nativeData);
            Event.dwEventId = getDWORD(nativeData);
            Event.hKernelPlugIn = getDWORD(nativeData);
            Event.dwOptions = getDWORD(nativeData);
            // Every case consumes one native event union of fixed size: 48 bytes on 64-bit Linux,
            // 32 on Windows and 28 on 32-bit Linux. For example, PCI on Windows reads five 4-byte
            // fields (20) and skips 12, making 32. IPC on 64-bit Linux reads five 8-byte DWORDs
            // plus the 8-byte qwMsgData, making 48 with nothing skipped. Types not listed,
            // WD_EVENT_TYPE_UNKNOWN included, fall to default, which skips the whole union and
            // leaves u_struct at its zero defaults.
            switch ((int) Event.dwEventType) {
                case WD_EVENT_TYPE_PCI:
                    Event.u_struct.pci_struct.cardId.dwVendorId =
                            getDWORD(nativeData);
                    Event.u_struct.pci_struct.cardId.dwDeviceId =
                            getDWORD(nativeData);
                    Event.u_struct.pci_struct.pciSlot.dwBus =
                            getDWORD(nativeData);
                    Event.u_struct.pci_struct.pciSlot.dwSlot =
                            getDWORD(nativeData);
                    Event.u_struct.pci_struct.pciSlot.dwFunction =
                            getDWORD(nativeData);
                    nativeData.position(nativeData.position()
                            + (isWindows ? 12 : 8));
                    break;
                case WD_EVENT_TYPE_USB:
                    Event.u_struct.usb_struct.dwUniqueID = getDWORD(nativeData);
                    nativeData.position(nativeData.position()
                            + (isLinux64 ? 40 : (isWindows ? 28 : 24)));
                    break;
                case WD_EVENT_TYPE_IPC:
                    Event.u_struct.ipc_struct.hIpc = getDWORD(nativeData);
                    Event.u_struct.ipc_struct.dwSubGroupID =
                            getDWORD(nativeData);
                    Event.u_struct.ipc_struct.dwGroupID = getDWORD(nativeData);
                    Event.u_struct.ipc_struct.dwSenderUID =
                            getDWORD(nativeData);
                    Event.u_struct.ipc_struct.dwMsgID = getDWORD(nativeData);
                    Event.u_struct.ipc_struct.qwMsgData = nativeData.getLong();
                    // On Windows the IPC fields take 28 of the 32-byte union (five 4-byte fields
                    // plus 8), and this read consumes the remaining 4.
                    if (isWindows) {
                        getDWORD(nativeData);
                    }
                    break;
                default:
                    nativeData.position(nativeData.position()
                            + (isLinux64 ? 48 : (isWindows ? 32 : 28)));
                    break;
            }
            Event.dwNumMatchTables = getDWORD(nativeData);
            // Only the first match table is decoded, because matchTables has length 1, whatever
            // dwNumMatchTables says. It spans 12 native bytes: 2 + 2 + five 1-byte fields make 9,
            // and the 1 + 2 reads after them skip the rest.
            Event.matchTables[0] = new WDU_MATCH_TABLE();
            Event.matchTables[0].wVendorId = nativeData.getShort();
            Event.matchTables[0].wProductId = nativeData.getShort();
            Event.matchTables[0].bDeviceClass = nativeData.get();
            Event.matchTables[0].bDeviceSubClass = nativeData.get();
            Event.matchTables[0].bInterfaceClass = nativeData.get();
            Event.matchTables[0].bInterfaceSubClass = nativeData.get();
            Event.matchTables[0].bInterfaceProtocol = nativeData.get();
            // padding
            nativeData.get();
            nativeData.getShort();
            wdapiTrace("After WD_EVENT read : " + nativeData.position());
            // hEvent and pCtx close the struct, and nothing after pCtx is read.
            hEvent = getPVOID(nativeData);
            pCtx = getPVOID(nativeData);
            wdapiTrace("Ended WDC_DEVICE read: " + nativeData.position());
        }

        @Override
        public String toString() {
            return "WDC_DEVICE [id=" + id + ", slot=" + slot
                    + ", dwNumAddrSpaces=" + dwNumAddrSpaces + ", pAddrDesc="
                    + Arrays.toString(pAddrDesc) + ", cardReg=" + cardReg
                    + ", kerPlug=" + kerPlug + ", Int=" + Int
                    + ", hIntThread=" + hIntThread + ", Event=" + Event
                    + ", hEvent=" + hEvent + ", pCtx=" + pCtx + "]";
        }

        /**
         * True when a kernel plug-in handle is set. This needs kerPlug, which only updateDev
         * creates.
         */
        public boolean isKP() {
            return kerPlug.hKernelPlugIn != 0;
        }

        /**
         * Also needs Int, which only updateDev creates.
         */
        public long getIntOptions() {
            return Int.dwOptions;
        }

        /**
         * Returns null past the last descriptor instead of throwing.
         */
        public WDC_ADDR_DESC getAddrDesc(int i) {
            if (pAddrDesc.length <= i) {
                return null;
            }
            return pAddrDesc[i];
        }
    }

    public static final boolean WDC_ADDR_IS_MEM(WDC_ADDR_DESC pAddrDesc) {
        return pAddrDesc.fIsMemory;
    }

    /*
     * WD_INTERRUPT::dwOptions bit (flag) definitions for WDC_IntEnable()/WDC_IntEnableEx() and
     * WD_IntEnable()
     */
    /* Latched (edge-triggered) interrupt */
    public static final int INTERRUPT_LATCHED = 0x0000;
    /* Level-sensitive interrupt */
    public static final int INTERRUPT_LEVEL_SENSITIVE = 0x0001;
    /* Copy interrupt transfer commands */
    public static final int INTERRUPT_CMD_COPY = 0x0002;
    public static final int INTERRUPT_CE_INT_ID = 0x0004;
    public static final int INTERRUPT_CMD_RETURN_VALUE = 0x0008;
    /*
     * Message signalled interrupts (MSI). Indicates that the requested interrupt should be allocated
     * as a message signalled interrupt (MSI), if supported by the system.
     */
    public static final int INTERRUPT_MESSAGE = 0x0010;
    /*
     * Extended message signalled interrupts (MSI-X). Indicates that the requested interrupt should be
     * allocated as a MSI-X, if supported by the system.
     */
    public static final int INTERRUPT_MESSAGE_X = 0x0020;

    /**
     * Identifies whether MSI interrupt options should be used
     * 
     * @param dwOptions
     *            - WDC_DEVICE::Int::dwOptions
     */
    public static boolean WDC_INT_IS_MSI(long dwOptions) {
        // INTERRUPT_MESSAGE | INTERRUPT_MESSAGE_X is 0x30, so either bit counts. For example, 0x11
        // gives true, while 0x01 (level-sensitive only) gives false.
        return ((dwOptions & (INTERRUPT_MESSAGE | INTERRUPT_MESSAGE_X)) != 0);
    }

    /* Structure for accessing kernel DMA buffers (Scatter / Gather) */
    /** Holds memory blocs with information on their start without being continuous */
    public static class WD_DMA_PAGE {
        public long pPhysicalAddr;
        public long dwBytes;
    }

    /**
     * Holds all the information about memory needed for DMA transfer
     * 
     */
    public static class WD_DMA {
        /** Handle for DMA buffer use with other Windriver API functions */
        public long hDma;
        /**
         * A mapped version of the DMA buffer that can be used in User-space
         */
        public long pUserAddr;
        /** DMA physical address for access by the device */
        public long pKernelAddr;
        /**
         * The DMA buffer contiguous memory size, in case of contiguous memory, or the total amount of
         * memory locked, for S/G buffers
         */
        public long dwBytes;
        /**
         * DMA options (DMA_* flags)
         */
        public long dwOptions;
        /** Number of pages in the Scatter/Gather list */
        public long dwPages;
        /** HCARD used to link the DMA buffer with the card. */
        public long hCard;
        /**
         * Holds memory blocs with information on their start without being continuous
         * 
         */
        public WD_DMA_PAGE[] Page;
        public long pNDma;
    }

    /** WD_KERNEL_BUFFER holds information on a kernel buffer to be used for streaming data */
    public static class WD_KERNEL_BUFFER {
        /**
         * Handle of the kernel buffer
         */
        public long hKerBuf;
        /** Kernel buffer allocation options (KER_BUF_ALLOC_* macros) */
        public long dwOptions;
        /** Kernel buffer total size, in bytes */
        public long qwBytes;
        /** Kernel buffer kernel address */
        public long pKernelAddr;
        /** Mapped version of the kernel buffer for use in user mode */
        public long pUserAddr;

        public ByteBuffer nativeData;

        public WD_KERNEL_BUFFER(long hKerBuf, long dwOptions, long qwBytes,
                long pKernelAddr, long pUserAddr, ByteBuffer nativeData) {
            this.hKerBuf = hKerBuf;
            this.dwOptions = dwOptions;
            this.qwBytes = qwBytes;
            this.pKernelAddr = pKernelAddr;
            this.pUserAddr = pUserAddr;
            this.nativeData = nativeData;
        }
    }

    /*
     * WD_TRANSFER holds each of the seperate transfer commands to be performed in one transaction
     * call
     */
    public static class WD_TRANSFER {
        // Address where transaction should be performed
        public long pPort;
        // Transaction command
        public long cmdTrans;
        // Bytes to transfer
        public long dwBytes;
        // should the pPort be auto incremented
        public long fAutoinc;
        // various options for transactions
        public long dwOptions;
        // Returned data or single parameter data
        public long Data;
    }

    /**
     * Interrupt handling data structures (kernel mode WD_* and WDC_* functions):
     * 
     * WD_TRANSFER: transaction array struct used in kernel mode by the Cmd array within WD_INTERRUPT
     * 
     * WD_KERNEL_PLUGIN_CALL: structure for calling the kernel plug-in DLL WD_INTERRUPT: interrupt
     * structure
     *
     * WD_INTERRUPT (WDC_DEVICE::Int) members
     */
    public static class WD_KERNEL_PLUGIN_CALL {
        /** Handle of the kernel plugin */
        public long hKernelPlugIn;
        /** message number of the method to call from the kernel plugin */
        public long dwMessage;
        /** pointer to the data passed to the kernel plugin */
        public long pData;
        /** result returned by the kernel plugin */
        public long dwResult;
    }

    /** this class contains details of an interrupt and how it should be handled */
    public static class WD_INTERRUPT {
        public long hInterrupt; // identifies the interrupt to the Kernel Driver
        public long dwOptions; // interrupt options. See INTERRUPT_* macros
        public WD_TRANSFER[] Cmd; // transfer commands to perform on interrupt
        public long dwCmds; // specifies the number of commands in the
                            // transfer command array
        WD_KERNEL_PLUGIN_CALL kpCall; // kernel plugin call data
        public long fEnableOk;
        public long dwCounter; // counts the number of interrupts
        public long dwLost; // Counts the number of interrupts that occured
        // while a previous interrupt was still being handled
        public long fStopped; // Status is high (non-zero) if interrupt is
        // stopped or disabled
        public long dwLastMessage; // last message received (for MSI and MSI-X interrupts)
        public long dwEnabledIntType; // enabled interrupt type (according to
                                      // INTERRUPT_* bit flag definitions)
    }

    /* WinDriver version information (used by WD_Version()) */
    public static class WD_VERSION {
        public long dwVer;
        public char[] cVer = new char[128];
    }

    /**
     * Resource item holds data about a resource (memory, IO, Interrupt)
     * 
     *
     */
    public static class WD_ITEMS {
        /**
         * Item type: ITEM_NONE, ITEM_INTERRUPT, ITEM_MEMORY, ITEM_IO, ITEM_BUS
         */
        public long item;
        /**
         * A flag that states if the item is not sharable
         */
        public long fNotSharable;
        public I i_struct;

        /**
         * The actual resource information (memory, IO, Interrupt)
         * 
         *
         */
        public class I {
            public class Mem {
                /** pPhysicalAddr holds the physical address of the memory item */
                public long pPhysicalAddr;
                /** The number of bytes of the address memory item */
                public long qwBytes;
                /** The translated address of the memory item */
                public long pTransAddr;
                /** pUserDirectAddr holds address itself so the user can be access the memory directly */
                public long pUserDirectAddr;
                /** pci bar value */
                public long dwBar;
                /**
                 * bit flags that add options to mappings: options (WD_ITEM_MEM_DO_NOT_MAP_KERNEL /
                 * WD_ITEM_MEM_ALLOW_CACHE)
                 */
                public long dwOptions;
                public long pReserved;
            }

            public class IO {
                /* IO address */
                public long pAddr;
                // number of bytes controlled by the IO resource
                public long dwBytes;
                /** pci bar value */
                public long dwBar;
            }

            public class Int {
                /**
                 * Interrupt number (interrupt index)
                 */
                public long dwInterrupt;
                // attributes of the interrupt (such as level-sensitive,
                // latched, edge-triggered, etc)
                public long dwOptions;
                /**
                 * HANDLE to interrupt used by WinDriver
                 */
                public long hInterrupt;
                /**
                 * For internal use
                 */
                public long dwReserved1;
                /**
                 * For internal use
                 */
                public long pReserved2;
            }

            public Mem mem_struct = new Mem();
            public IO io_struct = new IO();
            public Int int_struct = new Int();
            public WD_BUS Bus = new WD_BUS();

        }

        public WD_ITEMS() {
            i_struct = new I();
        }

        @Override
        public String toString() {
            return "WD_ITEMS [item=" + item + ", fNotSharable=" + fNotSharable
                    + ", i_struct=" + i_struct + "]";
        }
    }

    public static class WD_BUS {
        public long dwBusType;
        public long dwBusNum;
        public long dwSlotFunc;
    }

    /**
     * Holds data about a card and its resources without knowing it's slot or id
     * 
     *
     */
    public static class WD_CARD {
        /**
         * Number of Items present in the card
         */
        public long dwItems;
        /**
         * Entries start out null and are filled only by WDC_DEVICE.updateDev or
         * WD_PCI_CARD_INFO.GetCard.
         */
        public WD_ITEMS[] Item = new WD_ITEMS[WD_CARD_ITEMS];
    }

    /* Card registration data */
    public static class WD_CARD_REGISTER {
        public WD_CARD Card;
        public long fCheckLockOnly;
        public long hCard; // returned card handle
        public long dwOptions;
        public String cName; // used for internal purposes only
        public String cDescription; // specifies a text string that describes the
                                    // device
    }

    public static class WD_IPC_PROCESS {
        public String cProcessName;
        // The WinDriver subgroup in which the IPC process is registered
        public long dwSubGroupID;
        // The WinDriver group in which the IPC process is registered
        public long dwGroupID;
        // The handle of the WinDriver process - as provided to the user on
        // successful registration - only applicable when retrieved as a result
        // of
        // a Multicast scan
        public long hIpc;

        public WD_IPC_PROCESS(String cProcessName, long dwSubGroupID,
                long dwGroupID, long hIpc) {
            this.cProcessName = cProcessName;
            this.dwSubGroupID = dwSubGroupID;
            this.dwGroupID = dwGroupID;
            this.hIpc = hIpc;
        }
    }

    /**
     * The argument for WDS_IpcRegister()
     */
    public static class WD_IPC_REGISTER {
        public WD_IPC_PROCESS procInfo;
        // Various options for the registration
        public long dwOptions;
    }

    /**
     * The argument for WDS_IpcMulticast(), WDS_IpcSubGroupMulticast() and WDS_IpcUidUnicast()
     */
    public static class WD_IPC_SEND {
        public long hIpc;
        public long dwOptions;
        public long dwRecipientID;
        public long dwMsgID;
        public long qwMsgData;
    }

    public static class WDS_IPC_MSG_RX {
        public long dwSenderUID;
        public long dwMsgID;
        public long qwMsgData;

        public WDS_IPC_MSG_RX(long dwSenderUID, long dwMsgID, long qwMsgData) {
            this.dwSenderUID = dwSenderUID;
            this.dwMsgID = dwMsgID;
            this.qwMsgData = qwMsgData;
        }
    }

    /**
     * The pArg parameter for WD_CardCleanupSetup(), WD_CardCleanup() and WD_CardUnregister()
     */
    public static class WD_CARD_CLEANUP {
        public long hCard;
        // WD_TRANS commands to execute on the card before unmapping
        public WD_TRANSFER[] Cmd;
        // total number of WD_TRANS in the Cmd array
        public long dwCmds;
        /*
         * cleanup options. Currently the following options are available: WD_FORCE_CLEANUP - force
         * cleaning up the card even if it is in use by other applications.
         */
        public long dwOptions;
    }

    // PCI
    /**
     * PCI data structures
     * 
     * WD_PCI_SLOT: PCI slot information structure
     *
     */
    public static class WD_PCI_SLOT {
        public long dwBus;
        public long dwSlot;
        public long dwFunction;

        public WD_PCI_SLOT(long dwBus, long dwSlot, long dwFunction) {
            this.dwBus = dwBus;
            this.dwSlot = dwSlot;
            this.dwFunction = dwFunction;
        }
    }

    /** A Vendor and Device id for a PCI card */
    public static class WD_PCI_ID {
        /** Vendor ID */
        public long dwVendorId;
        /** Device ID */
        public long dwDeviceId;

        public WD_PCI_ID(long dwVendor, long dwDeviceId) {
            this.dwVendorId = dwVendor;
            this.dwDeviceId = dwDeviceId;
        }

    }

    /**
     * Holds data for up to 256 PCI cards and their slot locations
     * 
     *
     */
    public static class WD_PCI_SCAN_CARDS {
        WD_PCI_ID searchId;
        /** Number of PCI cards found */
        public long dwCards;
        /** A holder for up the 256 Vendor and Device Id's */
        WD_PCI_ID[] cardId = new WD_PCI_ID[WD_PCI_CARDS];
        /** A holder for up the 256 PCI cards slot locations */
        WD_PCI_SLOT[] cardSlot = new WD_PCI_SLOT[WD_PCI_CARDS];
        /**
         * various options for the scan
         */
        public long dwOptions;
    }

    /**
     * Data structure about a PCI card's capabilities
     * 
     *
     */
    public static class WD_PCI_CAP {
        /** The PCI capability ID */
        public long dwCapId;
        /**
         * The PCI capability configuration space offset. The basic capability offset: 0x40 - 0xfc The
         * extended capability offset: 0x100 - 0xffc
         */
        public long dwCapOffset;

        public WD_PCI_CAP(long dwCapId, long dwCapOffset) {
            this.dwCapId = dwCapId;
            this.dwCapOffset = dwCapOffset;
        }
    }

    /**
     * Parameter for WD_PciScanCaps()
     * 
     *
     */
    public static class WD_PCI_SCAN_CAPS {
        /** The PCI slot information of the device that its capabilities are scanned */
        public WD_PCI_SLOT pciSlot;
        /** Specifies the scanned capability ID type (or WD_PCI_CAP_ID_ALL to scan all types) */
        public long dwCapId;
        /* various options for the scan. Use one of the following options: flags: WD_PCI_SCAN_CAPS_BASIC or WD_PCI_SCAN_CAPS_EXTENDED. */
        public long dwOptions;
        /*
         * The number of PCI capabilities found (on output).
         */
        public long dwNumCaps;
        /** Array to hold details on up to 50 different PCI capabilities. */
        public WD_PCI_CAP[] pciCaps = new WD_PCI_CAP[WD_PCI_MAX_CAPS];
    }

    public static class WD_PCI_SRIOV {
        public WD_PCI_SLOT pciSlot; // The PCI slot information of the Physical
                                    // Function (PF)
        public long dwNumVFs; // The total number of SRIOV Virtual Functions
                              // (VFs)
    }

    public static class WD_PCI_CARD_INFO {
        public long dwNumDevices;
        public ByteBuffer nativeData;
        /**
         * Native byte sizes of WD_PCI_SLOT and WD_ITEMS per platform. The constructor's size sum
         * and every offset in GetCard depend on them. On 64-bit Linux the slot is three 8-byte
         * DWORDs, giving 24.
         */
        final int WD_PCI_SLOT_SIZE = isLinux64 ? 24 : isWindows ? 16 : 12;
        final int WD_ITEMS_SIZE = isLinux64 ? 72 : isWindows64 ? 56
                : isWindows32 ? 48 : 44;

        /**
         * Sizes the buffer as the slot, then dwItems (8 bytes on 64-bit Linux and Windows, 4 on
         * 32-bit Linux), then the WD_CARD_ITEMS (20) items that GetCard walks. That gives 24 + 8 +
         * 20 × 72 = 1472 on 64-bit Linux, 16 + 8 + 20 × 56 = 1144 on 64-bit Windows, 16 + 8 + 20 ×
         * 48 = 984 on 32-bit Windows and 12 + 4 + 20 × 44 = 896 on 32-bit Linux.
         */
        public WD_PCI_CARD_INFO(WD_PCI_SLOT pciSlot) {
            // native buffer: slot, dwItems and the items array
            int size = WD_PCI_SLOT_SIZE
                    + (isLinux64 || isWindows ? 8 : 4) + WD_CARD_ITEMS * WD_ITEMS_SIZE;
            // allocateDirect zero-fills the buffer. Until something writes the card part, GetCard
            // therefore sees dwItems 0 and every item as ITEM_NONE.
            nativeData = ByteBuffer.allocateDirect(size);
            nativeData.order(ByteOrder.nativeOrder());
            // Slot fields go at offsets 0, 4 and 8, or 0, 8 and 16 on 64-bit Linux. On Windows the
            // last 4 of the 16 slot bytes stay zero.
            putDWORD(nativeData, 0, pciSlot.dwBus);
            putDWORD(nativeData, isLinux64 ? 8 : 4, pciSlot.dwSlot);
            putDWORD(nativeData, isLinux64 ? 16 : 8, pciSlot.dwFunction);
        }

        /**
         * Decodes the current buffer contents on each call. Because the position is reset to
         * WD_PCI_SLOT_SIZE first, repeated calls give the same result for unchanged data.
         */
        public WD_CARD GetCard() {
            WD_CARD card = new WD_CARD();
            nativeData.position(WD_PCI_SLOT_SIZE);
            card.dwItems = getDWORD(nativeData);
            // On Windows, dwItems is 4 bytes followed by 4 padding bytes, which makes up the 8
            // counted in the constructor's size sum.
            if (isWindows) {
                nativeData.position(nativeData.position() + 4);
            }
            wdapiTrace("number of items: " + card.dwItems);
            // Uses the same per-item stride as WDC_DEVICE.updateDev, and each branch advances
            // exactly WD_ITEMS_SIZE bytes. For example, ITEM_INTERRUPT on 32-bit Windows reads 4 +
            // 4 for the header, four DWORDs (16) and a 4-byte pointer, totalling 28, then skips 20
            // to reach 48.
            for (int i = 0; i < WD_CARD_ITEMS; i++) {
                wdapiTrace("Position : " + nativeData.position());
                card.Item[i] = new WD_ITEMS();

                card.Item[i].item = getDWORD(nativeData);
                card.Item[i].fNotSharable = getDWORD(nativeData);

                if (card.Item[i].item == ITEM_MEMORY) {
                    card.Item[i].i_struct.mem_struct.pPhysicalAddr = nativeData
                            .getLong();
                    card.Item[i].i_struct.mem_struct.qwBytes =
                            nativeData.getLong();
                    card.Item[i].i_struct.mem_struct.pTransAddr =
                            getPVOID(nativeData);
                    card.Item[i].i_struct.mem_struct.pUserDirectAddr =
                            getPVOID(nativeData);
                    card.Item[i].i_struct.mem_struct.dwBar =
                            getDWORD(nativeData);
                    card.Item[i].i_struct.mem_struct.dwOptions =
                            getDWORD(nativeData);
                    card.Item[i].i_struct.mem_struct.pReserved =
                            getPVOID(nativeData);
                    // padding
                    if (isWindows32)
                        nativeData.position(nativeData.position() + 4);
                } else if (card.Item[i].item == ITEM_IO) {
                    card.Item[i].i_struct.io_struct.pAddr = getPVOID(nativeData);
                    card.Item[i].i_struct.io_struct.dwBytes =
                            getDWORD(nativeData);
                    card.Item[i].i_struct.io_struct.dwBar = getDWORD(nativeData);

                    // Skip io padding
                    nativeData.position(nativeData.position()
                            + (is64bit ? 32 : (isLinux32 ? 24 : 28)));
                } else if (card.Item[i].item == ITEM_INTERRUPT) {
                    card.Item[i].i_struct.int_struct.dwInterrupt =
                            getDWORD(nativeData);
                    card.Item[i].i_struct.int_struct.dwOptions =
                            getDWORD(nativeData);
                    card.Item[i].i_struct.int_struct.hInterrupt =
                            getDWORD(nativeData);
                    card.Item[i].i_struct.int_struct.dwReserved1 =
                            getDWORD(nativeData);
                    card.Item[i].i_struct.int_struct.pReserved2 =
                            getPVOID(nativeData);

                    // skip any needed padding
                    nativeData
                            .position(nativeData.position() + (isWindows64 ? 24
                                    : (isWindows32 ? 20 : 16)));
                } else if (card.Item[i].item == ITEM_BUS) {
                    // Read WD_BUS struct
                    card.Item[i].i_struct.Bus.dwBusType =
                            getDWORD(nativeData);
                    card.Item[i].i_struct.Bus.dwBusNum = getDWORD(nativeData);
                    card.Item[i].i_struct.Bus.dwSlotFunc =
                            getDWORD(nativeData);
                    nativeData.position(nativeData.position()
                            + (isLinux64 ? 32
                                    : (isWindows64 ? 36 : (isWindows32 ? 28
                                            : 24))));
                } else if (card.Item[i].item == ITEM_NONE) {
                    nativeData.position(nativeData.position()
                            + (isLinux64 ? 56
                                    : (isWindows64 ? 48 : (isWindows32 ? 40
                                            : 36))));
                }
            }

            wdapiTrace("End Position : " + nativeData.position());

            return card;
        }
    }

    public static class WD_PCI_CONFIG_DUMP {
        public WD_PCI_SLOT pciSlot;
        public long pBuffer;
        public long dwOffset;
        public long dwBytes;
        public long fIsRead;
        public long dwResult;
    }

    public static class WD_SLEEP {
        public long dwMicroSeconds;
        public long dwOptions;
    }

    public static class WD_DEBUG {
        public long dwCmd;
        public long dwLevel;
        public long dwSection;
        public long dwLevelMessageBox;
        public long dwBufferSize;
    }

    public static class WD_DEBUG_DUMP {
        public char[] cBuffer = new char[DEBUG_USER_BUF_LEN];
    }

    public static class WD_DEBUG_ADD {
        public char[] pcBuffer = new char[256];
        public long dwLevel;
        public long dwSection;
    }

    /**
     * A data structure holding the name of the driver and its various other parameters
     * 
     *
     */
    public static class WD_KERNEL_PLUGIN {
        public long hKernelPlugIn;

        public String cDriverName;
        public String cDriverPath;
        /**
         * pointer to a driver-specific open data structure that will passed to the Kernel Plugin's
         * KP_Open().
         */
        public long pOpenData;
    }

    public static class WD_GET_DEVICE_PROPERTY {
        /** data buffer that should contain the desired device's property */
        public long pBuf;
        /** bytes allocated for the buffer that receives the result - on input; bytes received - on output */
        public long dwBytes;
        /** dwProperty is an enum of WinDriver-defined unique code identifying the specific property */
        public long dwProperty;
        /**
         * options specifying the type of information requested.
         */
        public long dwOptions;

        class h {
            /**
             * device Handle
             */
            public long hDevice;
            /**
             * identifier of the device that is returned by WD_GetDeviceInfo().
             */
            public long dwUniqueID;
        }
    }

    /** Event data */
    public static class WD_EVENT {
        // HANDLE to a native OS event object used by WinDriver
        public long hEvent;
        /**
         * Specifies the event type. Possible values: WD_EVENT_TYPE_UNKNOWN WD_EVENT_TYPE_PCI
         * WD_EVENT_TYPE_USB WD_EVENT_TYPE_IPC
         */
        public long dwEventType;
        /**
         * The type of actions that trigger the event ORed from the bit flag definitions
         */
        public long dwAction;
        /**
         * Unique Event ID
         */
        public long dwEventId;
        /** HANDLE to the Kernel PlugIn driver being used by this event (if it exists) */
        public long hKernelPlugIn;
        /** Various options for the specified operation */
        public long dwOptions;
        /*
         * Event-type-specific data (PCI, USB or IPC)
         */
        u u_struct;
        /** Number of match tables */
        public long dwNumMatchTables;
        /** Match tables of the event */
        public WDU_MATCH_TABLE[] matchTables = new WDU_MATCH_TABLE[1];

        class u {
            class Pci {
                /**
                 * Identifies the model of the PCI device
                 */
                public WD_PCI_ID cardId = new WD_PCI_ID(0, 0);
                /* Describes the slot of the card */
                public WD_PCI_SLOT pciSlot = new WD_PCI_SLOT(0, 0, 0);
            }

            class Usb {
                /**
                 * Unique ID of the USB device
                 */
                public long dwUniqueID;
            }

            class Ipc {
                /** IPC HANDLE issued when registering the process */
                public long hIpc;
                public long dwSubGroupID;
                public long dwGroupID;
                public long dwSenderUID;
                public long dwMsgID;
                public long qwMsgData;
            }

            public Pci pci_struct = new Pci();
            public Usb usb_struct = new Usb();
            public Ipc ipc_struct = new Ipc();
        }

        public WD_EVENT() {
            u_struct = new u();
        }
    }

    /**
     * A data structure that holds usage details, about the driver and devices it uses
     * 
     *
     */
    public static class WD_USAGE {
        public long applications_num;
        public long devices_num;
    }

    /**
     * Wrapper class for a C call response with only a status
     * 
     *
     */
    public static class WDCResult {
        /* Status of call to the function */
        public long dwStatus;

        /**
         * Private, but classes nested in wdapi share access, and native code can construct it
         * regardless of Java access rules. The same applies to the private constructors of
         * WDCResultShort and WDCResultByte.
         */
        private WDCResult(long dwStatus) {
            this.dwStatus = dwStatus;
        }

        @Override
        public String toString() {
            return "WDCResult [dwStatus=" + Long.toHexString(dwStatus) + "]";
        }

    }

    /**
     * Wrapper class for a C call response with only a long in it
     * 
     *
     */
    public static class WDCResultLong extends WDCResult {
        /** the main result data */
        public long result;

        public WDCResultLong(long dwStatus, long result) {
            super(dwStatus);
            this.result = result;
        }

        @Override
        public String toString() {
            return "WDCResultLong [dwResult=" + result + ", dwStatus=0x"
                    + Long.toHexString(dwStatus) + "]";
        }

    }

    /**
     * Wrapper class for a C call response with only an int in it
     * 
     *
     */
    public static class WDCResultInteger extends WDCResult {
        /** the main result data */
        public int result;

        public WDCResultInteger(long dwStatus, int result) {
            super(dwStatus);
            this.result = result;
        }

        @Override
        public String toString() {
            return "WDCResultInteger [dwResult=" + result + "] "
                    + super.toString();
        }

    }

    /**
     * Wrapper class for a C call response with only a short in it
     * 
     *
     */
    public static class WDCResultShort extends WDCResult {
        /** the main result data */
        public short result;

        private WDCResultShort(long dwStatus, short result) {
            super(dwStatus);
            this.result = result;
        }

        @Override
        public String toString() {
            return "WDCResultShort [dwResult=" + result + "] "
                    + super.toString();
        }

    }

    /**
     * Wrapper class for a C call response with only a byte in it
     * 
     *
     */
    public static class WDCResultByte extends WDCResult {
        /** the main result data */
        public byte result;

        private WDCResultByte(long dwStatus, byte result) {
            super(dwStatus);
            this.result = result;
        }

        @Override
        public String toString() {
            return "WDCResultByte [dwResult=" + result + "] "
                    + super.toString();
        }

    }

    /**
     * PCI scan result structure
     * 
     *
     */
    public static class WDCResultPciScan extends WDCResult {
        public WDC_PCI_SCAN_RESULT pPciScanResult;

        public WDCResultPciScan(long dwStatus,
                WDC_PCI_SCAN_RESULT pPciScanResult) {
            super(dwStatus);
            wdapiTrace(Long.toHexString(dwStatus));
            this.pPciScanResult = pPciScanResult;
        }

        @Override
        public String toString() {
            return "WDCResultPciScan [pPciScanResult=" + pPciScanResult + "] "
                    + super.toString();
        }

    }

    /**
     * PCI scan caps result structure
     * 
     *
     */
    public static class WDCResultPciScanCaps extends WDCResult {

        public WDC_PCI_SCAN_CAPS_RESULT pPciScanCapsResult;

        public WDCResultPciScanCaps(long dwStatus,
                WDC_PCI_SCAN_CAPS_RESULT pPciScanCapsResult) {
            super(dwStatus);
            this.pPciScanCapsResult = pPciScanCapsResult;
        }

        @Override
        public String toString() {
            return "WDCResultPciScanCaps [pPciScanCapsResult="
                    + pPciScanCapsResult + ", dwStatus=" + dwStatus + "]";
        }

    }

    /**
     * WD_DMA struct is allocated by the wrapper functions, the user of this API should not allocate or
     * deallocate it
     * 
     * The buffer should be released by calling WDC_DMABufUnlock()
     */
    public static class WDCResultDMA extends WDCResult {

        public WD_DMA pDma;

        /**
         * A direct buffer to the native DMA data
         */
        public ByteBuffer pBuf;

        /**
         * Only the status is set here. pDma and pBuf stay null until assigned.
         */
        public WDCResultDMA(long dwStatus) {
            super(dwStatus);
        }

    }

    /**
     * A class that contains data received from the WDU_StreamGetStatus() function.
     */
    public static class WDCResultUsbStream extends WDCResult {

        /** Tells if USB stream is running. */
        public boolean fIsRunning;
        public long dwLastError;
        /** number of bytes in the internal host buffer. */
        public long dwBytesInBuffer;

        /**
         * Only the status is set here. The stream fields stay false or 0 until assigned.
         */
        public WDCResultUsbStream(long dwStatus) {
            super(dwStatus);
        }

    }

    public static class WDCResultIpcScan extends WDCResult {
        public WD_IPC_PROCESS[] procInfo;

        public WDCResultIpcScan(long dwStatus, WD_IPC_PROCESS[] procInfo) {
            super(dwStatus);
            this.procInfo = procInfo;
        }

        @Override
        public String toString() {
            return "WDCResultIpcScan [procInfo=" + procInfo + ", dwStatus=" + dwStatus + "]";
        }

    }

    /**
     * WD_KERNEL_BUFFER struct is allocated by the wrapper functions, the user of this API should not
     * allocate or deallocate it
     */
    public static class WDCResultKerBuf extends WDCResult {
        public WD_KERNEL_BUFFER kerBuf;

        public WDCResultKerBuf(long dwStatus, WD_KERNEL_BUFFER kerBuf) {
            super(dwStatus);
            this.kerBuf = kerBuf;
        }

        @Override
        public String toString() {
            return "WDCResultKerBuf [kerBuf=" + kerBuf + ", dwStatus=" + dwStatus + "]";
        }

    }

    /**
     * Each accessor reads one DWORD at a fixed offset: 0, 4, 8, 12 and 16, or 0, 8, 16, 24 and 32
     * on 64-bit Linux. Every accessor sets the byte order and an absolute position itself, so they
     * can be called in any order and repeatedly, as toString does with all five.
     */
    public static class PCI_INT_RESULT {
        public ByteBuffer data;

        public long dwCounter() {
            // Setting the order here keeps the read correct whatever order the buffer was handed
            // over in.
            data.order(ByteOrder.nativeOrder());
            data.position(0);
            return getDWORD(data);
        }

        public long dwLost() {
            data.order(ByteOrder.nativeOrder());
            data.position((isLinux64 ? 8 : 4));
            return getDWORD(data);
        }

        /**
         * The DWORD is narrowed to int. On 64-bit Linux only the low 32 bits of the 8-byte value
         * are kept.
         */
        public int waitResult() {
            data.order(ByteOrder.nativeOrder());
            data.position((isLinux64 ? 16 : 8));
            return (int) getDWORD(data);
        }

        public long dwEnabledIntType() {
            data.order(ByteOrder.nativeOrder());
            data.position((isLinux64 ? 24 : 12));
            return getDWORD(data);
        }

        public long dwLastMessage() {
            data.order(ByteOrder.nativeOrder());
            data.position((isLinux64 ? 32 : 16));
            return getDWORD(data);
        }

        @Override
        public String toString() {
            return "PCI_INT_RESULT [dwCounter=" + dwCounter() + ", dwLost="
                    + dwLost() + ", waitResult=" + waitResult()
                    + ", dwEnabledIntType=" + dwEnabledIntType()
                    + ", dwLastMessage=" + dwLastMessage() + "]";
        }

    }

    public static class PCI_EVENT_RESULT {
        public long hDev;
        public int dwAction;
    }

    /**
     * PCI scan caps results structure
     *
     */
    public static class WDC_PCI_SCAN_CAPS_RESULT {
        public long dwNumCaps;
        public WD_PCI_CAP[] pciCaps;

        @Override
        public String toString() {
            return "WDC_PCI_SCAN_CAPS_RESULT [dwNumCaps=" + dwNumCaps + "]";
        }

    }

    /**
     * PCI scan results structure
     * 
     *
     */
    public static class WDC_PCI_SCAN_RESULT {
        /** Number of PCI cards found */
        public long dwNumDevices;
        /** Vendor and Device Id's of found cards */
        public WD_PCI_ID[] deviceId;
        /** PCI card's slot locations */
        public WD_PCI_SLOT[] deviceSlot;
    }

    /* WDU_PIPE_INFO holds information about a pipe */
    public static class WDU_PIPE_INFO {
        // Pipe number (endpoint descriptor address) bits 3 to 0 = endpoint
        // number bit 7= endpoint direction (0 = OUT, 1 = IN), all other bits
        // will be set to 0.
        public long dwNumber;
        // The maximum packet size for the current pipe
        public long dwMaximumPacketSize;
        public long type; // PIPE_TYPE_CONTROL, PIPE_TYPE_BULK,
                          // PIPE_TYPE_INTERRUPT, or PIPE_TYPE_ISOCHRONOUS
        public long direction; // WDU_DIR_IN, WDU_DIR_OUT, or WDU_DIR_IN_OUT
        public long dwInterval; // polling interval (in milliseconds), applies
                                // for the interrupt pipe

        @Override
        public String toString() {
            return "WDU_PIPE_INFO [dwNumber=" + dwNumber
                    + ", dwMaximumPacketSize="
                    + Long.toUnsignedString(dwMaximumPacketSize) + ", type="
                    + type + ", direction=" + direction + ", dwInterval="
                    + dwInterval + "]";
        }

    }

    public static class WDU_INTERFACE_DESCRIPTOR {

        // Size of this descriptor, in bytes
        public byte bLength;
        /*
         * Constant value (0x04) that identifies this as a
         * USB_DT_INTERFACE descriptor
         */
        public byte bDescriptorType;
        // numbered interface
        public byte bInterfaceNumber;
        // enumerated value for setting alternate interface
        public byte bAlternateSetting;
        /*
         * Number of end points USED by this interface (excluding endpoint
         * zero). Zero is a valid value
         */
        public byte bNumEndpoints;
        /*
         * Class code of the interface
         */
        public byte bInterfaceClass;
        // The subordinate class code
        public byte bInterfaceSubClass;
        // The protocol code
        public byte bInterfaceProtocol;
        // An index to a USB string descriptor
        public byte iInterface;

    }

    public static class WDU_ENDPOINT_DESCRIPTOR {
        // Specifies the size if this descriptor, in bytes
        public byte bLength;
        // this describes the endpoints descriptor type
        public byte bDescriptorType;
        /*
         * Specifies the address of the endpoint on the USB device described by this
         * descriptor
         */
        public byte bEndpointAddress;
        /*
         * This field describes the endpoints attributes when it is configured using
         * the bConfigurationValue. Use the following masks to extract the associated
         * data. bmAttributes & 0x03 => Transfer Type 00 = Control 01 = Isochronous
         * 10 = Bulk 11 = Interrupt
         */
        public byte bmAttributes;
        /*
         * This field specifies the maximum packet size (in bytes) that this EndPoint is
         * capable of sending or receiving when this configuration is
         * selected.
         */
        public short wMaxPacketSize;
        /*
         * This field is an interval for polling EndPoint data transfers.
         */
        public byte bInterval;

    }

    /**
     * Java bytes and shorts are signed. A MaxPower of 0xFA reads as -6, and Byte.toUnsignedInt
     * gives 250, which is 500 mA in 2 mA units. A wTotalLength above 0x7FFF reads negative in the
     * same way.
     */
    public static class WDU_CONFIGURATION_DESCRIPTOR {
        // size in bytes of the configuration descriptor
        public byte bLength;
        // this describes the configuration type
        public byte bDescriptorType;
        // The total length of data for this configuration
        public short wTotalLength;
        // The number of interfaces supported by this configuration
        public byte bNumInterfaces;
        // Identification value for this configuration
        public byte bConfigurationValue;
        // The index to a USB string descriptor that describes this configuration
        public byte iConfiguration;
        /*
         * Attributes for this device configuration
         */
        public byte bmAttributes;
        /*
         * this field specifies the maximun power consumption of the USB device from
         * the bus in this specific configuration when the device is fully operational
         */
        public byte MaxPower; // in 2ma units
    }

    /* WDU_DEVICE_DESCRIPTOR - USB descriptors */
    public static class WDU_DEVICE_DESCRIPTOR {
        // Size of this descriptor, in bytes
        public byte bLength;
        // this describes the device descriptor type
        public byte bDescriptorType;
        // Specifies, in binary coded decimal, the highest version of the USB
        // revision that this device complies to
        public short bcdUSB;
        // Class code values of this field are assigned by the USB clearinghouse
        public byte bDeviceClass;
        // Subclass code values of this field are assigned by the USB clearinghouse
        public byte bDeviceSubClass;
        // Protocol code
        public byte bDeviceProtocol;
        // Specifies the size of the EndPoint 0 packet, in bytes
        public byte bMaxPacketSize0;
        /*
         * Vendor Id, assigned by the USB clearinghouse according to the actual
         * vendor of the device
         */
        public short idVendor;
        // Product Id, assigned by the vendor according to the actual product
        public short idProduct;
        // Device release number, in binary coded decimal
        public short bcdDevice;
        // Index of the USB Device string descriptor that describes the vendor name
        public byte iManufacturer;
        // Index of the USB Device string descriptor that describes the product name
        public byte iProduct;
        // Index of the USB Device string descriptor that describes the product serial number
        public byte iSerialNumber;
        // Specifies the number of possible configurations of the device
        public byte bNumConfigurations;

        @Override
        public String toString() {
            // Only bLength is printed unsigned, and the other fields print as signed Java values.
            // An idVendor of 0x9000, for example, shows as -28672.
            return "WDU_DEVICE_DESCRIPTOR [bLength="
                    + Byte.toUnsignedInt(bLength) + ", bDescriptorType="
                    + bDescriptorType + ", bcdUSB=" + bcdUSB
                    + ", bDeviceClass=" + bDeviceClass + ", bDeviceSubClass="
                    + bDeviceSubClass + ", bDeviceProtocol=" + bDeviceProtocol
                    + ", bMaxPacketSize0=" + bMaxPacketSize0 + ", idVendor="
                    + idVendor + ", idProduct=" + idProduct + ", bcdDevice="
                    + bcdDevice + ", iManufacturer=" + iManufacturer
                    + ", iProduct=" + iProduct + ", iSerialNumber="
                    + iSerialNumber + ", bNumConfigurations="
                    + bNumConfigurations + "]";
        }

    }

    /**
     * class pointed to by WDU_INTERFACE
     */
    public static class WDU_ALTERNATE_SETTING {
        public WDU_INTERFACE_DESCRIPTOR Descriptor;
        public WDU_ENDPOINT_DESCRIPTOR[] pEndpointDescriptors;
        public WDU_PIPE_INFO[] pPipes;
    }

    public static class WDU_INTERFACE {
        // array of alternate interface settings
        public WDU_ALTERNATE_SETTING[] pAlternateSettings;
        public long dwNumAltSettings; // number of alternate interface settings
        public int ActiveAltSettingIx; // the active alternate interface setting

    }

    /**
     * class pointed to by WDU_DEVICE
     * 
     *
     */
    public static class WDU_CONFIGURATION {
        public WDU_CONFIGURATION_DESCRIPTOR Descriptor;
        public long dwNumInterfaces; // Number of interfaces for this
                                     // configuration setting
        public WDU_INTERFACE[] pInterfaces; // array of
                                            // interfaces for this configuration setting

    }

    /**
     * USB device information read from the native WDU_DEVICE struct
     * 
     *
     */
    public static class WDU_DEVICE {
        public WDU_DEVICE_DESCRIPTOR Descriptor; // USB device descriptor
        public WDU_PIPE_INFO Pipe0; // pipe info for the default pipe0
        public WDU_CONFIGURATION[] pConfigs; // array of device
                                             // configurations
        public int ActiveConfigIx; // The array index of the device's active configuration
        public int ActiveInterfaceIx; // The array index of the selected interface
        ByteBuffer nativeData;
        public long nativeDataPointer;

        /**
         * A zero pointer leaves the object empty with nativeData null, and updateDev must not be
         * called on it.
         */
        public WDU_DEVICE(long nativeDataPointer) {
            if (nativeDataPointer == 0)
                return;

            this.nativeDataPointer = nativeDataPointer;
            this.nativeData = wdapi.WDC_GetWDU_DEVICE(nativeDataPointer);
            this.nativeData.order(ByteOrder.nativeOrder());
            updateDev();
        }

        /**
         * Walks device, configurations, interfaces, alternate settings, endpoints and pipes. Each
         * level is fetched through its own native getter from a base pointer and an index, so only
         * the fixed position jumps below depend on struct layout.
         */
        public void updateDev() {
            nativeData.position(0);

            Descriptor = new WDU_DEVICE_DESCRIPTOR();

            // WDU_DEVICE_DESCRIPTOR
            Descriptor.bLength = nativeData.get();
            Descriptor.bDescriptorType = nativeData.get();
            Descriptor.bcdUSB = nativeData.getShort();
            Descriptor.bDeviceClass = nativeData.get();
            Descriptor.bDeviceSubClass = nativeData.get();
            Descriptor.bDeviceProtocol = nativeData.get();
            Descriptor.bMaxPacketSize0 = nativeData.get();
            Descriptor.idVendor = nativeData.getShort();
            Descriptor.idProduct = nativeData.getShort();
            Descriptor.bcdDevice = nativeData.getShort();
            Descriptor.iManufacturer = nativeData.get();
            Descriptor.iProduct = nativeData.get();
            Descriptor.iSerialNumber = nativeData.get();
            // The descriptor read above is 18 bytes (1+1+2+1+1+1+1+2+2+2+1+1+1+1). The absolute
            // jump after it lands on Pipe0 at offset 20, or 24 on 64-bit Linux.
            Descriptor.bNumConfigurations = nativeData.get();
            // padding
            nativeData.position((isLinux64 ? 24 : 20));

            wdapiTrace(Descriptor.toString());

            // WDU_DEVICE struct
            Pipe0 = new WDU_PIPE_INFO();

            // WDU_PIPE_INFO
            Pipe0.dwNumber = getDWORD(nativeData);
            Pipe0.dwMaximumPacketSize = getDWORD(nativeData);
            Pipe0.type = getDWORD(nativeData);
            Pipe0.direction = getDWORD(nativeData);
            Pipe0.dwInterval = getDWORD(nativeData);
            wdapiTrace(Integer.toString(nativeData.position()));
            wdapiTrace(Pipe0.toString());

            // array addresses
            long pConfigsAddr = getPVOID(nativeData);
            // active configuration address, not used
            getPVOID(nativeData);
            // The active index comes from a native lookup on the device pointer, not from the
            // active-configuration pointer skipped just above. It is taken before any
            // configuration is read.
            ActiveConfigIx =
                    WDC_FindActiveConfig(nativeDataPointer);

            wdapiTrace("pConfigsAddr: " + Long.toHexString(pConfigsAddr));
            wdapiTrace("ActiveConfigIx " + ActiveConfigIx);

            wdapiTrace("bNumConfigs:" + Descriptor.bNumConfigurations);
            // bNumConfigurations sizes the array. A value of 0 leaves pConfigs empty and skips the
            // loop.
            pConfigs = new WDU_CONFIGURATION[Descriptor.bNumConfigurations];
            for (int i = 0; i < Descriptor.bNumConfigurations; i++) {
                pConfigs[i] = new WDU_CONFIGURATION();
                pConfigs[i].Descriptor = new WDU_CONFIGURATION_DESCRIPTOR();

                // WDC_GetWDU_CONFIGURATION
                ByteBuffer pConfig =
                        WDC_GetWDU_CONFIGURATION(pConfigsAddr, i);
                pConfig.order(ByteOrder.nativeOrder());
                wdapiTrace("\n" + pConfig.capacity());
                wdapiTrace("configuration " + i);
                pConfigs[i].Descriptor.bLength = pConfig.get();
                pConfigs[i].Descriptor.bDescriptorType = pConfig.get();
                pConfigs[i].Descriptor.wTotalLength = pConfig.getShort();
                pConfigs[i].Descriptor.bNumInterfaces = pConfig.get();
                wdapiTrace("configuration " + i);
                pConfigs[i].Descriptor.bConfigurationValue = pConfig.get();
                pConfigs[i].Descriptor.iConfiguration = pConfig.get();
                pConfigs[i].Descriptor.bmAttributes = pConfig.get();
                pConfigs[i].Descriptor.MaxPower = pConfig.get();
                // Padding follows the 9 descriptor bytes. dwNumInterfaces starts at 12, or at 16
                // on 64-bit Linux where it is 8 bytes wide, and the interface pointer follows it.
                pConfig.position(isLinux64 ? 16 : 12);

                pConfigs[i].dwNumInterfaces = getDWORD(pConfig);
                wdapiTrace("configuration " + i + "pConfigs[i].dwNumInterfaces"
                        + pConfigs[i].dwNumInterfaces);

                long pInterfacesAddr = getPVOID(pConfig);
                pConfigs[i].pInterfaces =
                        new WDU_INTERFACE[(int) pConfigs[i].dwNumInterfaces];

                for (int ii = 0; ii < pConfigs[i].dwNumInterfaces; ii++) {
                    pConfigs[i].pInterfaces[ii] = new WDU_INTERFACE();
                    wdapiTrace("Interface " + ii);
                    // WDU_INTERFACE
                    ByteBuffer pInterface =
                            WDC_GetWDU_INTERFACE(pInterfacesAddr, ii);
                    pInterface.order(ByteOrder.nativeOrder());

                    // Each interface record holds the alternate-settings pointer first, then
                    // dwNumAltSettings.
                    long pAlternatesAddr = getPVOID(pInterface);

                    // WDC_FindActiveAltSetting takes only the device pointer, so every interface
                    // of every configuration is given the result of that one lookup.
                    pConfigs[i].pInterfaces[ii].ActiveAltSettingIx =
                            WDC_FindActiveAltSetting(
                                    nativeDataPointer);

                    pConfigs[i].pInterfaces[ii].dwNumAltSettings =
                            getDWORD(pInterface);
                    pConfigs[i].pInterfaces[ii].pAlternateSettings =
                            new WDU_ALTERNATE_SETTING[(int) pConfigs[i].pInterfaces[ii].dwNumAltSettings];

                    wdapiTrace("dwNumAltSettings = "
                            + (int) pConfigs[i].pInterfaces[ii].dwNumAltSettings);

                    for (int iii = 0; iii < pConfigs[i].pInterfaces[ii].dwNumAltSettings; iii++) {
                        pConfigs[i].pInterfaces[ii].pAlternateSettings[iii] =
                                new WDU_ALTERNATE_SETTING();

                        // WDC_GetWDU_ALTERNATE_SETTING
                        ByteBuffer pAlternate = WDC_GetWDU_ALTERNATE_SETTING(
                                pAlternatesAddr, iii);

                        pAlternate.order(ByteOrder.nativeOrder());

                        WDU_INTERFACE_DESCRIPTOR interfaceDesc =
                                new WDU_INTERFACE_DESCRIPTOR();
                        interfaceDesc.bLength = pAlternate.get();
                        interfaceDesc.bDescriptorType = pAlternate.get();
                        interfaceDesc.bInterfaceNumber = pAlternate.get();
                        interfaceDesc.bAlternateSetting = pAlternate.get();
                        interfaceDesc.bNumEndpoints = pAlternate.get();
                        interfaceDesc.bInterfaceClass = pAlternate.get();
                        interfaceDesc.bInterfaceSubClass =
                                pAlternate.get();
                        interfaceDesc.bInterfaceProtocol = pAlternate.get();
                        interfaceDesc.iInterface = pAlternate.get();

                        pConfigs[i].pInterfaces[ii].pAlternateSettings[iii].Descriptor =
                                interfaceDesc;

                        pConfigs[i].pInterfaces[ii].pAlternateSettings[iii].pEndpointDescriptors =
                                new WDU_ENDPOINT_DESCRIPTOR[interfaceDesc.bNumEndpoints];

                        pConfigs[i].pInterfaces[ii].pAlternateSettings[iii].pPipes =
                                new WDU_PIPE_INFO[interfaceDesc.bNumEndpoints];

                        // After the same 9 interface-descriptor bytes, the pointers start at 12,
                        // or at 16 on any 64-bit system. This test is is64bit rather than
                        // isLinux64 because the next fields are pointers, not DWORDs.
                        pAlternate.position(is64bit ? 16 : 12);

                        long pEndpointsAddr = getPVOID(pAlternate);
                        long pPipesAddr = getPVOID(pAlternate);

                        // Endpoints and pipes share the index iv, and both arrays are sized by
                        // bNumEndpoints, so the iv-th pipe is paired with the iv-th endpoint
                        // descriptor. Each endpoint descriptor reads 7 bytes, and each pipe reads
                        // five DWORDs.
                        for (int iv = 0; iv < pConfigs[i].pInterfaces[ii].pAlternateSettings[iii].Descriptor.bNumEndpoints; iv++) {
                            wdapiTrace("Endpoints & pipes " + iv);

                            ByteBuffer pEndpoint = WDC_GetWDU_ENDPOINT_DESCRIPTOR(
                                    pEndpointsAddr, iv);
                            pEndpoint.order(ByteOrder.nativeOrder());

                            WDU_ENDPOINT_DESCRIPTOR endpointDesc =
                                    new WDU_ENDPOINT_DESCRIPTOR();
                            endpointDesc.bLength = pEndpoint.get();
                            endpointDesc.bDescriptorType =
                                    pEndpoint.get();
                            endpointDesc.bEndpointAddress =
                                    pEndpoint.get();
                            endpointDesc.bmAttributes = pEndpoint.get();
                            endpointDesc.wMaxPacketSize =
                                    pEndpoint.getShort();
                            endpointDesc.bInterval = pEndpoint.get();

                            pConfigs[i].pInterfaces[ii].pAlternateSettings[iii].pEndpointDescriptors[iv] =
                                    endpointDesc;

                            ByteBuffer pPipe =
                                    WDC_GetWDU_PIPE_INFO(pPipesAddr, iv);
                            pPipe.order(ByteOrder.nativeOrder());

                            WDU_PIPE_INFO pipeInfo = new WDU_PIPE_INFO();
                            pipeInfo.dwNumber = getDWORD(pPipe);
                            pipeInfo.dwMaximumPacketSize =
                                    getDWORD(pPipe);
                            pipeInfo.type = getDWORD(pPipe);
                            pipeInfo.direction = getDWORD(pPipe);
                            pipeInfo.dwInterval = getDWORD(pPipe);

                            wdapiTrace(pipeInfo.toString());

                            pConfigs[i].pInterfaces[ii].pAlternateSettings[iii].pPipes[iv] =
                                    pipeInfo;

                        }
                    }
                }
            }

            // Looked up once, after the whole walk. Like the other Active indices it comes from
            // native code, not from the decoded arrays.
            ActiveInterfaceIx =
                    WDC_FindActiveInterface(nativeDataPointer);
            wdapiTrace(Integer.toString(ActiveInterfaceIx));
            wdapiTrace(Integer.toString(nativeData.position()));
            wdapiTrace("Finished updateDev");
        }

    }

    public static class WDU_MATCH_TABLE {
        public short wVendorId;
        public short wProductId;
        public byte bDeviceClass;
        public byte bDeviceSubClass;
        public byte bInterfaceClass;
        public byte bInterfaceSubClass;
        public byte bInterfaceProtocol;
    }

    public static class WDU_GET_DEVICE_DATA {
        public long dwUniqueID;
        public long pBuf;
        public long dwBytes;
        public long dwOptions;
    }

    public static class WDU_SET_INTERFACE {
        public long dwUniqueID;
        public long dwInterfaceNum;
        public long dwAlternateSetting;
        public long dwOptions;
    }

    public static class WDU_RESET_PIPE {
        public long dwUniqueID;
        public long dwPipeNum;
        public long dwOptions;
    }

    public static class WDU_HALT_TRANSFER {
        public long dwUniqueID;
        public long dwPipeNum;
        public long dwOptions;
    }

    public static class WDU_WAKEUP {
        public long dwUniqueID;
        public long dwOptions;
    }

    public static class WDU_SELECTIVE_SUSPEND {
        public long dwUniqueID;
        public long dwOptions;
    }

    public static class WDU_RESET_DEVICE {
        public long dwUniqueID;
        public long dwOptions;
    }

    public static class WDU_TRANSFER {
        public long dwUniqueID;
        public long dwPipeNum;
        /** indicates if this is a read or write */
        public long fRead;
        public long dwOptions;
        /** pointer to allocated data buffer to hold data to be read or written */
        public long pBuffer;
        /** the size in bytes of the buffer to hold data for writing or reading */
        public long dwBufferSize;
        /** number of bytes that were actually transferred */
        public long dwBytesTransferred;
        /* buffer containing the setup packet */
        public byte[] SetupPacket;
        /** the amount of time to wait for completion, in milleseconds (INFINITE stands for infinite) */
        public long dwTimeout;
    }

    public static class WDU_GET_DESCRIPTOR {
        public long dwUniqueID;
        public byte bType;
        public byte bIndex;
        public short wLength;
        /* pointer to allocated data buffer to hold the descriptor */
        public long pBuffer;
        public short wLanguage;
    }

    /* WDU_STREAM is used to open a USB transfer stream by calling WDU_StreamOpen() */
    public static class WDU_STREAM {
        /* (IN) The unique device ID */
        public long dwUniqueID;
        /* (IN) various options for the specified operation */
        public long dwOptions;
        /* (IN) source pipe number for USB communication. */
        public long dwPipeNum;
        /* (IN) size of desired streaming buffer */
        public long dwBufferSize;
        /* (IN) size of read buffers */
        public long dwRxSize;
        /* (IN) TRUE for synchronous call. FALSE for asynchronous call */
        public boolean fBlocking;
        /*
         * (IN) time-out for transfers in synchronous mode
         */
        public long dwRxTxTimeout;
        /* (OUT) Reserved for internal use */
        public long dwReserved;
    }

    /** WDU_STREAM_STATUS is used to retrieve the current status of an open USB stream */
    public static class WDU_STREAM_STATUS {
        /* (IN) The unique device ID */
        public long dwUniqueID;
        /* (IN) various options for the specified operation */
        public long dwOptions;
        /* (OUT) Current status */
        public boolean fIsRunning;
        /* (OUT) Last error code */
        public long dwLastError;
        /* (OUT) number of bytes in the internal host buffer */
        public long dwBytesInBuffer;
        /* (OUT) reserved for internal use */
        public long dwReserved;
    }

    /**
     * this is the structure for preparing the callbacks for the WDU functions
     * 
     * 
     * typedef struct { WDU_ATTACH_CALLBACK pfDeviceAttach; WDU_DETACH_CALLBACK pfDeviceDetach;
     * WDU_POWER_CHANGE_CALLBACK pfPowerChange; PVOID pUserData; }WDU_EVENT_TABLE;
     *
     */
    public static class WDU_EVENT_TABLE {
        public WDU_ATTACH_CALLBACK pfDeviceAttach;
        public WDU_DETACH_CALLBACK pfDeviceDetach;
        public WDU_POWER_CHANGE_CALLBACK pfPowerChange;
        public Object pUserData;
    }

    /**
     * typedef BOOL (DLLCALLCONV *WDU_ATTACH_CALLBACK)(long,long,PVOID);
     * 
     *
     */
    public static interface WDU_ATTACH_CALLBACK {
        public boolean run(long hDevice, long pDeviceInfo, Object pUserData);
    }

    /**
     * typedef void (DLLCALLCONV *WDU_DETACH_CALLBACK)(long,PVOID);
     * 
     *
     */
    public static interface WDU_DETACH_CALLBACK {
        public void run(long hDevice, Object pUserData);
    }

    /**
     * typedef void (DLLCALLCONV *WDU_POWER_CHANGE_CALLBACK)(long,long,PVOID);
     * 
     *
     */
    public static interface WDU_POWER_CHANGE_CALLBACK {
        public void run(long hDevice, long dwPowerState, Object pUserData);
    }

    /**
     * Callback for PCI events
     * 
     *
     */
    public static interface PCI_EVENT_HANDLER {
        public void run(PCI_EVENT_RESULT pEventResult, Object pUserData);
    }

    /**
     * Callback for PCI interrupts
     * 
     *
     */
    public static interface PCI_INT_HANDLER {
        public void run(PCI_INT_RESULT pIntResult, Object pUserData);
    }

    public static interface IPC_MSG_RX_HANDLER {
        public void run(WDS_IPC_MSG_RX pIpcRxMsg, Object pUserData);
    }
}
