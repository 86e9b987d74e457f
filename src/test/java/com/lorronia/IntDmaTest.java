/*
 * Exercises interrupts, power events, kernel plug-in calls and DMA buffers on PciTest's express
 * device, with a freshly opened driver and device for each test. The handlers post their results
 * into the received queue, where raise and the tests poll for them with a five-second limit. raise
 * writes the BAR0 register at offset 0, which the tests expect to raise an interrupt. command
 * builds transfer commands on that same BAR0 address, so acknowledge commands act on the register
 * that raised it.
 */
package com.lorronia;

import static com.lorronia.wdapi.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IntDmaTest {
    /**
     * Both interrupt and event results land here, so tests cast what they poll; JUnit makes a new
     * instance per test, so each test starts with an empty queue.
     */
    final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    final PCI_INT_HANDLER onInterrupt = (r, user) -> received.add(r);
    long hDev;
    WDC_DEVICE dev;

    @BeforeEach
    void openDevice() {
        // The driver must be open before PciTest.open, which asserts that the device opens.
        WDC_DriverOpen(WDC_DRV_OPEN_CHECK_VER, null);
        hDev = PciTest.open(PciTest.EXPRESS);
        dev = new WDC_DEVICE(hDev);
    }

    @AfterEach
    void closeDevice() {
        WDC_PciDeviceClose(hDev);
        WDC_DriverClose();
    }

    WD_TRANSFER command(int cmdTrans, long data) {
        WD_TRANSFER t = new WD_TRANSFER();
        t.pPort = dev.getAddrDesc(0).pAddr;
        t.cmdTrans = cmdTrans;
        t.Data = data;
        return t;
    }

    PCI_INT_RESULT raise(int value) throws InterruptedException {
        WDC_WriteAddr32(hDev, 0, 0, value);
        return (PCI_INT_RESULT) received.poll(5000, MILLISECONDS);
    }

    @Test
    void acknowledgedInterruptsReachTheHandler() throws Exception {
        // Reads and then zeroes the BAR0 register; with INTERRUPT_CMD_COPY the value read is
        // copied back into the command, which is why Cmd[0].Data later holds 0x66 and the register
        // reads 0.
        WD_TRANSFER[] ack = {command(RM_int, 0), command(WM_int, 0)};
        assertEquals(WD_STATUS_SUCCESS,
                WDC_IntEnable(hDev, ack, 2, INTERRUPT_CMD_COPY, onInterrupt, null, false));
        assertTrue(WDC_IntIsEnabled(hDev));
        PCI_INT_RESULT first = raise(0x55);
        assertEquals(1, first.dwCounter());
        assertEquals(INTERRUPT_RECEIVED, first.waitResult());
        assertEquals(INTERRUPT_LEVEL_SENSITIVE, first.dwEnabledIntType());
        // The 50 ms pause keeps the two interrupts apart, so the counter reaches 2 with nothing
        // counted as lost.
        WDC_Sleep(50000, SLEEP_NON_BUSY);
        assertEquals(2, raise(0x66).dwCounter());
        assertEquals(0, first.dwLost());

        // The WDC_DEVICE object does not follow later changes; updateDev rereads it to see the
        // interrupt state changed since it was built.
        dev.updateDev(hDev);
        assertEquals(2, dev.Int.dwCmds);
        assertEquals(RM_int, dev.Int.Cmd[0].cmdTrans);
        assertEquals(0x66, dev.Int.Cmd[0].Data);
        assertEquals(2, dev.Int.dwCounter);
        assertEquals(1, dev.Int.fEnableOk);
        assertNotEquals(0, dev.hIntThread);
        assertEquals(0, WDC_ReadAddr32(hDev, 0, 0).result);
    }

    @Test
    void msiWhereTheDeviceHasIt() throws Exception {
        WDC_IntEnable(hDev, null, 0, INTERRUPT_MESSAGE, onInterrupt, null, false);
        PCI_INT_RESULT r = raise(0x1234);
        assertEquals(INTERRUPT_MESSAGE, r.dwEnabledIntType());
        assertEquals(0x1234, r.dwLastMessage());
        dev.updateDev(hDev);
        assertTrue(WDC_INT_IS_MSI(dev.getIntOptions()));

        long conventional = PciTest.open(PciTest.CONVENTIONAL);
        // The conventional device gets no message interrupts, so the same request ends up
        // level-sensitive.
        WDC_IntEnable(conventional, null, 0, INTERRUPT_MESSAGE, onInterrupt, null, false);
        WDC_DEVICE plain = new WDC_DEVICE(conventional);
        assertEquals(INTERRUPT_LEVEL_SENSITIVE, plain.Int.dwEnabledIntType);
        assertFalse(WDC_INT_IS_MSI(plain.getIntOptions()));
        WDC_PciDeviceClose(conventional);
    }

    @Test
    void interruptCallsRefusedOutOfTurn() throws Exception {
        assertEquals(WD_INTERRUPT_NOT_ENABLED, WDC_IntDisable(hDev));
        // Asking for the kernel plug-in path fails while no plug-in is open on the device.
        assertEquals(WD_KERPLUG_FAILURE, WDC_IntEnable(hDev, null, 0, 0, onInterrupt, null, true));
        WDC_IntEnable(hDev, null, 0, 0, onInterrupt, null, false);
        assertEquals(WD_OPERATION_ALREADY_DONE,
                WDC_IntEnable(hDev, null, 0, 0, onInterrupt, null, false));
        assertEquals(WD_STATUS_SUCCESS, WDC_IntDisable(hDev));
        assertFalse(WDC_IntIsEnabled(hDev));
        // After disabling, a write that would have raised an interrupt must deliver nothing within
        // 200 ms.
        WDC_WriteAddr8(hDev, 0, 0, (byte) 1);
        assertNull(received.poll(200, MILLISECONDS));
    }

    @Test
    void powerChangesReachTheEventHandler() throws Exception {
        PCI_EVENT_HANDLER handler = (r, user) -> received.add(r);
        assertEquals(WD_STATUS_SUCCESS, WDC_EventRegister(hDev,
                WD_POWER_CHANGED_D0 | WD_POWER_CHANGED_D3, handler, null, false));
        assertEquals(WD_OPERATION_ALREADY_DONE, WDC_EventRegister(hDev, 0, handler, null, false));
        // Writing 3 to configuration offset 0x44 yields a D3 event and writing 0 a D0 event; the
        // value 1 written by slot in between yields no event, as the final empty poll confirms.
        WDC_PciWriteCfg16(hDev, 0x44, (short) 3);
        PCI_EVENT_RESULT d3 = (PCI_EVENT_RESULT) received.poll(5000, MILLISECONDS);
        assertEquals(WD_POWER_CHANGED_D3, d3.dwAction);
        assertEquals(hDev, d3.hDev);
        WDC_PciWriteCfgBySlot8(PciTest.EXPRESS, 0x44, (byte) 1);
        WDC_PciWriteCfg8(hDev, 0x44, (byte) 0);
        assertEquals(WD_POWER_CHANGED_D0,
                ((PCI_EVENT_RESULT) received.poll(5000, MILLISECONDS)).dwAction);
        assertNull(received.poll(100, MILLISECONDS));

        dev.updateDev(hDev);
        assertEquals(WD_EVENT_TYPE_PCI, dev.Event.dwEventType);
        assertEquals(WD_POWER_CHANGED_D0 | WD_POWER_CHANGED_D3, dev.Event.dwAction);
        assertEquals(0x1A2B, dev.Event.u_struct.pci_struct.cardId.dwVendorId);
        assertEquals(3, dev.Event.u_struct.pci_struct.pciSlot.dwSlot);
        assertNotEquals(0, dev.hEvent);
        assertEquals(WD_STATUS_SUCCESS, WDC_EventUnregister(hDev));
        assertFalse(WDC_EventIsRegistered(hDev));

        // A handler slowed by 5 ms per event, against twenty back-to-back writes, checks that
        // events queue up in order rather than being merged or dropped.
        PCI_EVENT_HANDLER slow = (r, user) -> {
            LockSupport.parkNanos(5_000_000);
            received.add(r);
        };
        WDC_EventRegister(hDev, WD_POWER_CHANGED_D0 | WD_POWER_CHANGED_D3, slow, null, false);
        for (int i = 0; i < 20; i++)
            WDC_PciWriteCfg8(hDev, 0x44, (byte) (i % 2 == 0 ? 3 : 0));
        for (int i = 0; i < 20; i++)
            assertEquals(i % 2 == 0 ? WD_POWER_CHANGED_D3 : WD_POWER_CHANGED_D0,
                    ((PCI_EVENT_RESULT) received.poll(5000, MILLISECONDS)).dwAction);
    }

    @Test
    void kernelPlugInAnswersCalls() {
        assertEquals(WD_KERPLUG_FAILURE, WDC_CallKerPlug(hDev, 7, null).dwStatus);
        assertEquals(WD_STATUS_SUCCESS, WDC_KernelPlugInOpen(hDev, "KP_X", null));
        dev.updateDev(hDev);
        assertTrue(dev.isKP());
        assertEquals("KP_X", dev.kerPlug.cDriverName);
        // Once the plug-in is open, the call that failed before is answered, and interrupts can be
        // enabled with the plug-in flag, tying them to the same plug-in handle.
        assertEquals(7, WDC_CallKerPlug(hDev, 7, null).result);
        assertEquals(WD_STATUS_SUCCESS, WDC_IntEnable(hDev, null, 0, 0, null, null, true));
        dev.updateDev(hDev);
        assertEquals(dev.kerPlug.hKernelPlugIn, dev.Int.kpCall.hKernelPlugIn);
    }

    @Test
    void dmaBuffers() {
        WDCResultDMA contig = WDC_DMAContigBufLock(hDev, 10000, DMA_FROM_DEVICE);
        assertEquals(WD_STATUS_SUCCESS, contig.dwStatus);
        // 10000 bytes fit one contiguous page entry, and the user address is page aligned.
        assertEquals(1, contig.pDma.dwPages);
        assertEquals(0, contig.pDma.pUserAddr % GetPageSize());
        contig.pBuf.put(9999, (byte) 42);
        // Looking the buffer up by its global handle gives a second view of the same memory, so
        // the byte written at 9999 reads back. Each view unlocks once, and a third unlock is
        // refused, as is a later lookup.
        WDCResultDMA again = WDC_DMABufGet(WDC_DMAGetGlobalHandle(contig.pDma));
        assertEquals(10000, again.pDma.dwBytes);
        assertEquals(42, again.pBuf.get(9999));
        assertEquals(WD_STATUS_SUCCESS, WDC_DMABufUnlock(again.pDma));
        assertEquals(WD_STATUS_SUCCESS, WDC_DMABufUnlock(contig.pDma));
        assertEquals(WD_INVALID_PARAMETER, WDC_DMABufUnlock(contig.pDma));
        assertEquals(WD_INVALID_PARAMETER, WDC_DMABufGet(contig.pDma.hDma).dwStatus);

        // Two pages plus one byte must span three pages, whose byte counts add up to the whole
        // buffer.
        ByteBuffer buf = ByteBuffer.allocateDirect((int) GetPageSize() * 2 + 1);
        WD_DMA sg = WDC_DMASGBufLock(hDev, buf, 0, buf.capacity()).pDma;
        assertEquals(3, sg.dwPages);
        assertEquals(buf.capacity(), sg.Page[0].dwBytes + sg.Page[1].dwBytes + sg.Page[2].dwBytes);
        assertEquals(WD_STATUS_SUCCESS, WDC_DMABufUnlock(sg));
    }
}
