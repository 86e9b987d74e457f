/*
 * Tests PCI and ISA access through the driver: bus scans, device resources, opening devices and
 * reading their records, address-space and configuration-space access with its bounds, capability
 * lists and header formatting. The driver is opened once for the class. open and info are also
 * used by IntDmaTest and IpcTest, which open the driver before calling them. The expected values
 * describe three devices: vendor 0x1A2B at bus 0 slots 3 and 4, and vendor 0x3C4D at bus 1 slot 0.
 */
package com.lorronia;

import static com.lorronia.wdapi.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PciTest {
    static final WD_PCI_SLOT EXPRESS = new WD_PCI_SLOT(0, 3, 0);
    static final WD_PCI_SLOT CONVENTIONAL = new WD_PCI_SLOT(1, 0, 0);

    @BeforeAll
    static void openDriver() {
        assertEquals(WD_STATUS_SUCCESS, WDC_DriverOpen(WDC_DRV_OPEN_CHECK_VER, null));
    }

    @AfterAll
    static void closeDriver() {
        WDC_DriverClose();
    }

    /**
     * Fills the card record for a slot, asserting that the device exists, before it can be opened.
     */
    static WD_PCI_CARD_INFO info(WD_PCI_SLOT slot) {
        WD_PCI_CARD_INFO info = new WD_PCI_CARD_INFO(slot);
        assertEquals(WD_STATUS_SUCCESS, WDC_PciGetDeviceInfo(info.nativeData));
        return info;
    }

    static long open(WD_PCI_SLOT slot) {
        WDCResultLong open = WDC_PciDeviceOpen(info(slot).nativeData, null);
        assertEquals(WD_STATUS_SUCCESS, open.dwStatus);
        return open.result;
    }

    @Test
    void scansMatchVendorAndDevice() {
        WDC_PCI_SCAN_RESULT all = WDC_PciScanDevices(0, 0).pPciScanResult;
        assertEquals(3, all.dwNumDevices);
        assertEquals(0x3C4D, all.deviceId[2].dwVendorId);
        assertEquals(1, all.deviceSlot[2].dwBus);
        // Vendor 0x1A2B has two devices. Adding device ID 2 narrows it to the one in slot 4, and
        // 0x0100 matches none because that device ID belongs to vendor 0x3C4D.
        assertEquals(2, WDC_PciScanDevicesByTopology(0x1A2B, 0).pPciScanResult.dwNumDevices);
        WDC_PCI_SCAN_RESULT one = WDC_PciScanRegisteredDevices(0x1A2B, 2).pPciScanResult;
        assertEquals(1, one.dwNumDevices);
        assertEquals(4, one.deviceSlot[0].dwSlot);
        assertEquals(0, WDC_PciScanDevices(0x1A2B, 0x0100).pPciScanResult.dwNumDevices);

        // Scanning needs an open driver; the test reopens it so later tests in the class still
        // have one.
        WDC_DriverClose();
        assertEquals(WD_STATUS_INVALID_WD_HANDLE, WDC_PciScanDevices(0, 0).dwStatus);
        openDriver();
    }

    @Test
    void resourcesListBarsInterruptAndBus() {
        WD_CARD card = info(new WD_PCI_SLOT(0, 4, 0)).GetCard();
        assertEquals(4, card.dwItems);
        assertEquals(ITEM_MEMORY, card.Item[0].item);
        assertEquals(0xF0100000L, card.Item[0].i_struct.mem_struct.pPhysicalAddr);
        assertEquals(4096, card.Item[0].i_struct.mem_struct.qwBytes);
        assertEquals(ITEM_IO, card.Item[1].item);
        assertEquals(0xE100, card.Item[1].i_struct.io_struct.pAddr);
        assertEquals(256, card.Item[1].i_struct.io_struct.dwBytes);
        assertEquals(11, card.Item[2].i_struct.int_struct.dwInterrupt);
        assertEquals(WD_BUS_PCI, card.Item[3].i_struct.Bus.dwBusType);
        // dwSlotFunc packs the slot above a three-bit function number: slot 4, function 0 gives 4
        // << 3 = 32.
        assertEquals(4 << 3, card.Item[3].i_struct.Bus.dwSlotFunc);

        WD_PCI_CARD_INFO none = new WD_PCI_CARD_INFO(new WD_PCI_SLOT(7, 7, 0));
        assertEquals(WD_DEVICE_NOT_FOUND, WDC_PciGetDeviceInfo(none.nativeData));
        assertEquals(WD_DEVICE_NOT_FOUND, WDC_PciDeviceOpen(none.nativeData, null).dwStatus);
    }

    @Test
    void openedDeviceDecodes() {
        ByteBuffer ctx = ByteBuffer.allocateDirect(8);
        long hDev = WDC_PciDeviceOpen(info(EXPRESS).nativeData, ctx).result;
        WDC_DEVICE dev = new WDC_DEVICE(hDev);
        assertEquals(0x1A2B, dev.id.dwVendorId);
        assertEquals(0x0001, dev.id.dwDeviceId);
        assertEquals(3, dev.slot.dwSlot);
        // Six address spaces are listed, of which only spaces 0 and 1 are active; an index past
        // the last gives null rather than failing.
        assertEquals(6, dev.dwNumAddrSpaces);
        assertTrue(WDC_AddrSpaceIsActive(dev, 0) && WDC_AddrSpaceIsActive(hDev, 1));
        assertFalse(WDC_AddrSpaceIsActive(dev, 2) || WDC_AddrSpaceIsActive(hDev, 2));
        WDC_ADDR_DESC bar0 = dev.getAddrDesc(0);
        assertTrue(WDC_ADDR_IS_MEM(bar0));
        assertEquals(0xF0000000L, bar0.pAddr);
        assertEquals(0xE000, dev.getAddrDesc(1).pAddr);
        assertNull(dev.getAddrDesc(6));
        assertEquals(4, dev.cardReg.Card.dwItems);
        // The BAR's user-mode address matches the one in the card's resource item, so both
        // describe the same mapping.
        assertEquals(bar0.pUserDirectMemAddr,
                dev.cardReg.Card.Item[0].i_struct.mem_struct.pUserDirectAddr);
        assertEquals("Simulated PCI Express device 1A2B:0001", dev.cardReg.cDescription);
        assertEquals("", dev.kerPlug.cDriverName);
        assertNotEquals(0, dev.pCtx);
        assertEquals(WD_BUS_PCI, WDC_GetBusType(hDev));

        assertEquals(WD_STATUS_SUCCESS, WDC_PciDeviceClose(hDev));
        assertEquals(WD_INVALID_PARAMETER, WDC_PciDeviceClose(hDev));
        // Closing releases the handle: a second close is refused and its address spaces read as
        // inactive.
        assertFalse(WDC_AddrSpaceIsActive(hDev, 0));
    }

    @Test
    void isaDeviceComesFromItsCard() {
        // Builds a card record by hand: an 8-byte item count, then 72-byte items with room for 20.
        // Each item's type sits at its start, with address and length at offsets 16 and 24, so the
        // second item starts at 8 + 72 = 80.
        ByteBuffer card = ByteBuffer.allocateDirect(8 + 20 * 72).order(ByteOrder.nativeOrder());
        putDWORD(card, 0, 2);
        putDWORD(card, 8, ITEM_IO);
        putDWORD(card, 8 + 16, 0x300);
        putDWORD(card, 8 + 24, 16);
        putDWORD(card, 80, ITEM_MEMORY);
        putDWORD(card, 80 + 16, 0xD0000);
        putDWORD(card, 80 + 24, 0x1000);
        long hDev = WDC_IsaDeviceOpen(card, 0).result;
        WDC_DEVICE dev = new WDC_DEVICE(hDev);
        assertEquals(WD_BUS_ISA, WDC_GetBusType(hDev));
        assertEquals(2, dev.dwNumAddrSpaces);
        assertFalse(dev.getAddrDesc(0).fIsMemory);
        assertEquals(16, dev.getAddrDesc(0).qwBytes);
        assertEquals(0xD0000, dev.getAddrDesc(1).pAddr);
        // 0xD0010 is the memory base 0xD0000 plus 0x10, so the absolute write reads back through
        // space 1 at offset 0x10.
        WDC_WriteMem16(hDev, 0xD0010, (short) 0xBEEF);
        assertEquals((short) 0xBEEF, WDC_ReadAddr16(hDev, 1, 0x10).result);
        assertEquals(WD_INVALID_PARAMETER, WDC_PciReadCfg8(hDev, 0).dwStatus);
        assertEquals(WD_STATUS_SUCCESS, WDC_IsaDeviceClose(hDev));
    }

    @Test
    void addressSpacesReadAndWriteInsideTheirRange() {
        long hDev = open(EXPRESS);
        WDC_WriteAddr8(hDev, 0, 8, (byte) 0x81);
        WDC_WriteAddr16(hDev, 0, 10, (short) 0x8283);
        WDC_WriteAddr32(hDev, 1, 0xF0, 0x84858687);
        // 4088 plus 8 bytes ends exactly at 4096, the end of BAR0, while offset 4089 is refused;
        // the 32-bit read at 0xF0000000 + 4088 returns the low half 0x55667788.
        WDC_WriteAddr64(hDev, 0, 4088, 0x1122334455667788L);
        assertEquals((byte) 0x81, WDC_ReadAddr8(hDev, 0, 8).result);
        assertEquals((short) 0x8283, WDC_ReadAddr16(hDev, 0, 10).result);
        assertEquals(0x84858687, WDC_ReadAddr32(hDev, 1, 0xF0).result);
        assertEquals(0x1122334455667788L, WDC_ReadAddr64(hDev, 0, 4088).result);
        assertEquals(0x55667788, WDC_ReadMem32(hDev, 0xF0000FF8L));

        byte[] out = {1, 2, 3, 4}, in = new byte[4];
        assertEquals(WD_STATUS_SUCCESS, WDC_WriteAddrBlock(hDev, 0, 0x40, 1, out, 4, 0));
        assertEquals(WD_STATUS_SUCCESS, WDC_ReadAddrBlock(hDev, 0, 0x40, 1, in, 4, 0));
        assertArrayEquals(out, in);
        // Without auto-increment, each of the four byte reads hits offset 0x42, which holds out[2]
        // = 3.
        WDC_ReadAddrBlock(hDev, 0, 0x42, 1, in, 4, WDC_ADDR_RW_NO_AUTOINC);
        assertArrayEquals(new byte[] {3, 3, 3, 3}, in);

        assertEquals(WD_INVALID_PARAMETER, WDC_ReadAddr64(hDev, 0, 4089).dwStatus);
        // Space 1 is 256 bytes, so offset 256 is just past the end, and a 4-byte block at 254
        // would run to 258.
        assertEquals(WD_INVALID_PARAMETER, WDC_WriteAddr8(hDev, 1, 256, (byte) 0));
        assertEquals(WD_INVALID_PARAMETER, WDC_ReadAddr8(hDev, 2, 0).dwStatus);
        assertEquals(WD_INVALID_PARAMETER, WDC_ReadAddrBlock(hDev, 1, 254, 0, in, 4, 0));
        WDC_PciDeviceClose(hDev);
        assertEquals(WD_INVALID_PARAMETER, WDC_ReadAddr8(hDev, 0, 0).dwStatus);
    }

    @Test
    void configurationSpaceByHandleAndBySlot() {
        long hDev = open(CONVENTIONAL);
        assertEquals((short) 0x3C4D, WDC_PciReadCfg16(hDev, 0).result);
        // The 32-bit read holds the vendor ID 0x3C4D in its low half and the device ID 0x0100 in
        // its high half.
        assertEquals(0x01003C4D, WDC_PciReadCfgBySlot32(CONVENTIONAL, 0).result);
        assertEquals(WD_STATUS_SUCCESS, WDC_PciWriteCfgBySlot64(CONVENTIONAL, 0xFF8, -2L));
        // Configuration space spans 4096 bytes: 0xFF8 + 8 fits, while 4094 + 4 and 4095 + 2 run
        // past the end.
        assertEquals(-2L, WDC_PciReadCfg64(hDev, 0xFF8).result);
        assertEquals(WD_STATUS_SUCCESS, WDC_PciWriteCfg8(hDev, 0xA0, (byte) 7));
        byte[] b = new byte[2];
        assertEquals(WD_STATUS_SUCCESS, WDC_PciWriteCfg(hDev, 0xA1, new byte[] {9}, 1));
        assertEquals(WD_STATUS_SUCCESS, WDC_PciReadCfg(hDev, 0xA0, b, 2));
        // The two separate writes at 0xA0 and 0xA1 read back together as one two-byte block.
        assertArrayEquals(new byte[] {7, 9}, b);

        assertEquals(WD_INVALID_PARAMETER, WDC_PciReadCfg32(hDev, 4094).dwStatus);
        assertEquals(WD_INVALID_PARAMETER, WDC_PciReadCfg(hDev, 4095, b, 2));
        assertEquals(WD_DEVICE_NOT_FOUND,
                WDC_PciReadCfgBySlot8(new WD_PCI_SLOT(9, 9, 9), 0).dwStatus);
        WDC_PciDeviceClose(hDev);
    }

    @Test
    void capabilitiesAndExpressFacts() {
        long express = open(EXPRESS), conventional = open(CONVENTIONAL);
        WD_PCI_CAP[] caps = WDC_PciScanCaps(express, WD_PCI_CAP_ID_ALL).pPciScanCapsResult.pciCaps;
        assertEquals(3, caps.length);
        assertEquals(0x05, caps[1].dwCapId);
        assertEquals(0x50, caps[1].dwCapOffset);
        // Capability ID 0x10 sits at 0x70, the same offset WDC_PciGetExpressOffset reports.
        assertEquals(0x70, WDC_PciScanCaps(express, 0x10).pPciScanCapsResult.pciCaps[0].dwCapOffset);
        WD_PCI_CAP[] ext = WDC_PciScanExtCaps(express, 3).pPciScanCapsResult.pciCaps;
        assertEquals(1, ext.length);
        assertEquals(0x150, ext[0].dwCapOffset);
        assertEquals(3, WDC_PciGetExpressGen(express));
        assertEquals(2, WDC_PciGetExpressGenBySlot(new WD_PCI_SLOT(0, 4, 0)));
        assertEquals(0x70, WDC_PciGetExpressOffset(express).result);
        assertEquals(0, WDC_PciGetHeaderType(express).result);

        assertEquals(1, WDC_PciScanCapsBySlot(CONVENTIONAL, 0).pPciScanCapsResult.dwNumCaps);
        assertEquals(0, WDC_PciScanExtCaps(conventional, 0).pPciScanCapsResult.dwNumCaps);
        // A device without Express capability reports generation 0 and has no Express offset.
        assertEquals(0, WDC_PciGetExpressGen(conventional));
        assertEquals(WD_INVALID_PARAMETER, WDC_PciGetExpressOffset(conventional).dwStatus);
        WDC_PciDeviceClose(express);
        WDC_PciDeviceClose(conventional);
    }

    @Test
    void headerRegistersAsText() {
        long hDev = open(EXPRESS);
        byte[] header = new byte[64];
        WDC_PciReadCfg(hDev, 0, header, 64);
        // The configuration header is copied into BAR0 at 0x100 so the formatter can read it
        // through the BAR's user-mode address.
        WDC_WriteAddrBlock(hDev, 0, 0x100, 1, header, 64, 0);
        long p = new WDC_DEVICE(hDev).getAddrDesc(0).pUserDirectMemAddr + 0x100;
        String text = PciConfRegData2Str(p, 64);
        assertTrue(text.startsWith("Vendor ID: 0x1A2B\nDevice ID: 0x0001\n"), text);
        assertTrue(text.contains("BAR1: 0x0000E001\n") && text.endsWith("Max latency: 0x00\n"));
        // Three bytes cover only the two-byte vendor ID, so the device ID at bytes 2 and 3 is left
        // out.
        assertEquals("Vendor ID: 0x1A2B\n", PciConfRegData2Str(p, 3));
        WDC_PciDeviceClose(hDev);
    }
}
