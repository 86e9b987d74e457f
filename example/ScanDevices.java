/*
 * Runs the device-access calls end to end as one program: a failed driver open stops it, a device
 * that fails to open is skipped, and every device that opens is closed before the next one, with
 * the driver closed last.
 */
import static com.lorronia.wdapi.*;

/**
 * The README's example: opens the driver, scans the PCI bus, opens each device found, prints what
 * its WDC_DEVICE record holds, reads its vendor ID from configuration space, writes a BAR0
 * register and reads it back, and closes everything.
 */
public class ScanDevices {
    public static void main(String[] args) {
        long status = WDC_DriverOpen(WDC_DRV_OPEN_CHECK_VER, null);
        if (status != WD_STATUS_SUCCESS) {
            System.out.println("WDC_DriverOpen: " + Stat2Str(status));
            return;
        }
        // Zero vendor and device IDs act as wildcards, so the scan lists every device on the bus.
        WDC_PCI_SCAN_RESULT scan = WDC_PciScanDevices(0, 0).pPciScanResult;
        System.out.println(scan.dwNumDevices + " PCI devices");
        for (WD_PCI_SLOT slot : scan.deviceSlot) {
            WD_PCI_CARD_INFO info = new WD_PCI_CARD_INFO(slot);
            // The card record must be filled from the slot before the open call, which takes its
            // native data.
            WDC_PciGetDeviceInfo(info.nativeData);
            WDCResultLong open = WDC_PciDeviceOpen(info.nativeData, null);
            if (open.dwStatus != WD_STATUS_SUCCESS) {
                System.out.println("WDC_PciDeviceOpen: " + Stat2Str(open.dwStatus));
                continue;
            }
            long hDev = open.result;
            WDC_DEVICE dev = new WDC_DEVICE(hDev);
            System.out.printf("%04X:%04X at %d:%d.%d, %s%n", dev.id.dwVendorId,
                    dev.id.dwDeviceId, dev.slot.dwBus, dev.slot.dwSlot, dev.slot.dwFunction,
                    dev.cardReg.cDescription);
            for (int i = 0; i < dev.dwNumAddrSpaces; i++) {
                if (WDC_AddrSpaceIsActive(dev, i)) {
                    WDC_ADDR_DESC a = dev.getAddrDesc(i);
                    System.out.printf("  space %d: %s at 0x%X, %d bytes%n", i,
                            WDC_ADDR_IS_MEM(a) ? "memory" : "I/O", a.pAddr, a.qwBytes);
                }
            }
            System.out.printf("  vendor ID in configuration space: %04X%n",
                    WDC_PciReadCfg16(hDev, 0).result);
            // The written value puts the device ID into the low bits, so device 0x0001 gives
            // 0xCAFE0001 and the readback shows which device answered.
            WDC_WriteAddr32(hDev, 0, 0x10, 0xCAFE0000 | (int) dev.id.dwDeviceId);
            System.out.printf("  BAR0 register 0x10: wrote and read back %08X%n",
                    WDC_ReadAddr32(hDev, 0, 0x10).result);
            WDC_PciDeviceClose(hDev);
        }
        WDC_DriverClose();
    }
}
