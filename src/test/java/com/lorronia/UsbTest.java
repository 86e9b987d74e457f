/*
 * Tests the USB calls of the wdapi bindings against a device with vendor 0x1A2B whose IN endpoints
 * return what was written to the matching OUT endpoints. Each test first calls open, which goes
 * through init: init registers attach, detach and power callbacks that log to calls, and the
 * attach callback saves the handles in hDev and pDev. Every later call needs those handles, so
 * open must come first. Handles from successful WDU_Init calls collect in drivers, and uninit
 * releases them after each test. Test data sits in direct buffers, array copies it back out, and
 * started moves calls that might block onto a daemon thread.
 */
package com.lorronia;

import static com.lorronia.wdapi.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UsbTest {

    /**
     * The callbacks log here, each entry in arrival order, and the tests compare the whole list
     * with List.of. A copy-on-write list lets those entries be read by the test thread's
     * assertions.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * A test that uninitialises a handle itself first removes it here, so uninit does not release
     * it a second time.
     */
    private final List<Long> drivers = new ArrayList<>();
    /**
     * Set by the latest attach callback and volatile so the test thread reads the callback's
     * write. If no device attached, both stay 0.
     */
    private volatile long hDev, pDev;

    /* WDU_Init for a vendor ID; the callbacks note what they are called with. */
    private long init(int vendor, String licence, long options, boolean accept) {
        WDU_MATCH_TABLE match = new WDU_MATCH_TABLE();
        // The cast keeps the low 16 bits of vendor, so 0x1A2B passes through unchanged.
        match.wVendorId = (short) vendor;
        WDU_EVENT_TABLE events = new WDU_EVENT_TABLE();
        events.pUserData = "ctx";
        // The return value accepts or refuses the device. A refused device still logs "attach ctx"
        // but never logs a detach later.
        events.pfDeviceAttach = (h, p, user) -> {
            hDev = h;
            pDev = p;
            calls.add("attach " + user);
            return accept;
        };
        // Logs whether the detached handle is the one attach saved, e.g. "detach true ctx".
        events.pfDeviceDetach = (h, user) -> calls.add("detach " + (h == hDev) + " " + user);
        events.pfPowerChange = (h, action, user) -> calls.add("power " + action);
        WDCResultLong r = WDU_Init(match, 1, events, licence, options);
        // A failing init returns its status without storing a handle, so there is nothing to
        // release for it.
        if (r.dwStatus == WD_STATUS_SUCCESS)
            drivers.add(r.result);
        return r.dwStatus;
    }

    private void open() {
        assertEquals(WD_STATUS_SUCCESS, init(0x1A2B, null, WD_ACKNOWLEDGE, true));
    }

    @AfterEach
    void uninit() {
        // Uninitialises any handle still in the list; tests that uninit themselves empty it
        // beforehand.
        drivers.forEach(wdapi::WDU_Uninit);
    }

    private static ByteBuffer bytes(int... values) {
        ByteBuffer b = ByteBuffer.allocateDirect(values.length);
        for (int v : values)
            b.put((byte) v);
        // clear puts the position back to 0 without erasing anything, so the bytes just written
        // are read from the start.
        return b.clear();
    }

    /* Runs call on a thread of its own, which a call that never returns does not keep alive. */
    private static <T> FutureTask<T> started(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
        return task;
    }

    private static byte[] array(ByteBuffer b, long n) {
        byte[] a = new byte[(int) n];
        // The absolute get copies from index 0 whatever the buffer's position is, so buffers
        // already used in a transfer can still be compared.
        b.get(0, a);
        return a;
    }

    @Test
    void initAttachesAMatchingDeviceThatDecodesAndUninitDetachesIt() {
        open();
        // The attach log is already present when open returns, so the callback ran during
        // WDU_Init.
        assertEquals(List.of("attach ctx"), calls);
        assertNotEquals(0, hDev);

        WDU_DEVICE dev = new WDU_DEVICE(pDev);
        assertEquals(0x1A2B, dev.Descriptor.idVendor);
        assertEquals(0x0200, dev.Descriptor.idProduct);
        assertEquals(PIPE_TYPE_CONTROL, dev.Pipe0.type);
        assertEquals(1, dev.pConfigs.length);
        assertEquals(1, dev.pConfigs[0].pInterfaces.length);
        WDU_ALTERNATE_SETTING[] alts = dev.pConfigs[0].pInterfaces[0].pAlternateSettings;
        assertEquals(2, alts.length);
        assertEquals(4, alts[0].pEndpointDescriptors.length);
        assertEquals(6, alts[1].pPipes.length);
        WDU_ENDPOINT_DESCRIPTOR isoIn = alts[1].pEndpointDescriptors[5];
        // Bit 7 of the address marks an IN endpoint, so 0x83 is IN endpoint 3.
        assertEquals((byte) 0x83, isoIn.bEndpointAddress);
        assertEquals(1024, isoIn.wMaxPacketSize);
        WDU_PIPE_INFO bulkIn = alts[0].pPipes[1];
        assertEquals(0x81, bulkIn.dwNumber);
        assertEquals(PIPE_TYPE_BULK, bulkIn.type);
        assertEquals(WDU_DIR_IN, bulkIn.direction);
        assertEquals(512, bulkIn.dwMaximumPacketSize);

        // Removing the handle first stops uninit from releasing it again; the detach log shows the
        // saved handle matching.
        WDU_Uninit(drivers.remove(0));
        assertEquals(List.of("attach ctx", "detach true ctx"), calls);
    }

    @Test
    void initAttachesNothingUnmatchedRefusedOrLicensed() {
        // With a vendor that matches no device, init succeeds but no attach is logged.
        assertEquals(WD_STATUS_SUCCESS, init(0x1234, null, 0, true));
        // A licence string with options 0 gives WD_NO_LICENSE and stores no handle, so drivers
        // keeps only the first.
        assertEquals(WD_NO_LICENSE, init(0x1A2B, "a licence", 0, true));
        assertEquals(1, drivers.size());
        assertEquals(List.of(), calls);

        assertEquals(WD_STATUS_SUCCESS, init(0x1A2B, "", WD_ACKNOWLEDGE, false));
        assertEquals(List.of("attach ctx"), calls);
        // After a refused attach the handle saved by the callback is rejected.
        assertEquals(WD_INVALID_PARAMETER, WDU_ResetDevice(hDev, 0));
        // Releasing and clearing here leaves uninit nothing; the log stays unchanged because the
        // refused device never detaches.
        drivers.forEach(wdapi::WDU_Uninit);
        drivers.clear();
        assertEquals(List.of("attach ctx"), calls);
    }

    @Test
    void alternateSetting1ShowsAndOpensTheIsochronousPipes() {
        open();
        ByteBuffer b = bytes(1, 2, 3);
        // Alternate setting 0 has no pipe 0x03, so the isochronous write is rejected until setting
        // 1 is chosen.
        assertEquals(WD_INVALID_PIPE_NUMBER, WDU_TransferIsoch(hDev, 0x03, false, 0, b, 3, null,
                0).dwStatus);
        assertEquals(WD_STATUS_SUCCESS, WDU_SetInterface(hDev, 0, 1));
        assertEquals(1, WDC_FindActiveAltSetting(pDev));
        assertEquals(3, WDU_TransferIsoch(hDev, 0x03, false, 0, b, 3, null, 0).result);
        ByteBuffer in = ByteBuffer.allocateDirect(8);
        // The isochronous IN pipe 0x83 returns the 3 bytes just written to 0x03.
        assertEquals(3, WDU_TransferIsoch(hDev, 0x83, true, 0, in, 8, null, 0).result);
        assertArrayEquals(new byte[] { 1, 2, 3 }, array(in, 3));
    }

    @Test
    void defaultPipeGivesTheDeviceDescriptor() {
        open();
        ByteBuffer b = ByteBuffer.allocateDirect(64);
        // A standard USB GET_DESCRIPTOR setup packet: 0x80 means device-to-host, 6 is the request,
        // wValue 0x0100 (little-endian) asks for the device descriptor, and wLength is 64.
        byte[] setup = { (byte) 0x80, 6, 0, 1, 0, 0, 64, 0 };
        WDCResultLong r = WDU_TransferDefaultPipe(hDev, true, 0, b, 64, setup, 1000);
        assertEquals(WD_STATUS_SUCCESS, r.dwStatus);
        // Only 18 bytes come back, the device descriptor's full length, even though 64 were
        // allowed.
        assertEquals(18, r.result);
        // Decoded: length 18, type 1, USB 0x0200, class 0xFF, max packet 64, then vendor 0x1A2B
        // and product 0x0200, both low byte first.
        assertArrayEquals(new byte[] { 18, 1, 0, 2, (byte) 0xFF, 0, 0, 64, 0x2B, 0x1A, 0, 2 },
                array(b, 12));
    }

    @Test
    void bulkWriteIsReadBack() {
        open();
        ByteBuffer out = bytes(9, 8, 7, 6, 5);
        assertEquals(5, WDU_TransferBulk(hDev, 0x01, false, 0, out, 5, null, 1000).result);
        ByteBuffer in = ByteBuffer.allocateDirect(16);
        // The general WDU_Transfer reads back on IN pipe 0x81 what the bulk write sent to 0x01.
        WDCResultLong r = WDU_Transfer(hDev, 0x81, true, 0, in, 16, null, 1000);
        assertEquals(WD_STATUS_SUCCESS, r.dwStatus);
        assertArrayEquals(array(out, 5), array(in, r.result));
    }

    @Test
    void transfersRefuseAnotherPipeTypeAndTimeOutEmpty() {
        open();
        ByteBuffer b = ByteBuffer.allocateDirect(8);
        // Pipe 0x01 is a bulk pipe, so an interrupt transfer on it fails with
        // WD_UNKNOWN_PIPE_TYPE.
        assertEquals(WD_UNKNOWN_PIPE_TYPE, WDU_TransferInterrupt(hDev, 0x01, false, 0, b, 8, null,
                0).dwStatus);
        long start = System.nanoTime();
        WDCResultLong r = WDU_TransferInterrupt(hDev, 0x82, true, 0, b, 8, null, 100);
        assertEquals(WD_TIME_OUT_EXPIRED, r.dwStatus);
        assertEquals(0, r.result);
        // The empty read must wait out the whole 100 ms timeout, which is 100_000_000 ns.
        assertTrue(System.nanoTime() - start >= 100_000_000L);
    }

    @Test
    void stringsAndRegistryProperties() {
        open();
        assertEquals("Example Maker", WDU_GetStringDesc(hDev, (byte) 1, (short) 0x0409));
        assertEquals("Loopback Device", WDU_GetStringDesc(hDev, (byte) 2, (short) 0x0409));
        assertEquals("0001", WDU_GetStringDesc(hDev, (byte) 3, (short) 0x0409));
        // The device has no string 4, so the result is null.
        assertNull(WDU_GetStringDesc(hDev, (byte) 4, (short) 0x0409));
        assertEquals("Loopback Device",
                WDU_GetDeviceRegistryProperty(hDev, WdDevicePropertyDeviceDescription));
        assertEquals("Example Maker",
                WDU_GetDeviceRegistryProperty(hDev, WdDevicePropertyManufacturer));
        assertEquals("USB\\VID_1A2B&PID_0200",
                WDU_GetDeviceRegistryProperty(hDev, WdDevicePropertyHardwareID));
        assertNull(WDU_GetDeviceRegistryProperty(hDev, WdDevicePropertyClassGuid));
    }

    @Test
    void selectiveSuspendAndItsCancelReachThePowerCallback() {
        open();
        assertEquals(WD_STATUS_SUCCESS, WDU_SelectiveSuspend(hDev, WDU_SELECTIVE_SUSPEND_SUBMIT));
        assertEquals(WD_STATUS_SUCCESS, WDU_SelectiveSuspend(hDev, WDU_SELECTIVE_SUSPEND_CANCEL));
        // Submitting a suspend reports D2, and cancelling it reports D0, in that order.
        assertEquals(List.of("attach ctx", "power " + WD_POWER_CHANGED_D2,
                "power " + WD_POWER_CHANGED_D0), calls);
    }

    @Test
    void streamWrittenAndFlushedIsReadBackThroughTheInSide() {
        open();
        long out = WDU_StreamOpen(hDev, 0x01, 0, 4096, true, 512, 1000).result;
        long in = WDU_StreamOpen(hDev, 0x81, 0, 4096, true, 512, 1000).result;
        assertEquals(WD_STATUS_SUCCESS, WDU_StreamStart(out));
        assertEquals(WD_STATUS_SUCCESS, WDU_StreamStart(in));
        ByteBuffer data = bytes(1, 2, 3, 4, 5, 6);
        assertEquals(6, WDU_StreamWrite(out, data, 6).result);
        // After the flush, the IN stream's buffer holds all 6 written bytes.
        assertEquals(WD_STATUS_SUCCESS, WDU_StreamFlush(out));

        WDCResultUsbStream status = WDU_StreamGetStatus(in);
        assertTrue(status.fIsRunning);
        assertEquals(6, status.dwBytesInBuffer);
        ByteBuffer back = ByteBuffer.allocateDirect(16);
        assertEquals(6, WDU_StreamRead(in, back, 16).result);
        assertArrayEquals(array(data, 6), array(back, 6));

        assertEquals(WD_STATUS_SUCCESS, WDU_StreamStop(in));
        status = WDU_StreamGetStatus(in);
        assertFalse(status.fIsRunning);
        // Stopping the IN stream also empties its buffer.
        assertEquals(0, status.dwBytesInBuffer);
        assertEquals(WD_STATUS_SUCCESS, WDU_StreamClose(out));
        assertEquals(WD_STATUS_SUCCESS, WDU_StreamClose(in));
    }

    @Test
    void streamBytesBeyondThePipeQueueStillReachTheInPipe() {
        open();
        long out = WDU_StreamOpen(hDev, 0x01, 0, 131072, true, 512, 1000).result;
        assertEquals(WD_STATUS_SUCCESS, WDU_StreamStart(out));
        assertEquals(100000, WDU_StreamWrite(out, ByteBuffer.allocateDirect(100000), 100000).result);
        ByteBuffer in = ByteBuffer.allocateDirect(131072);
        long got = 0;
        // Reads in chunks until all 100000 bytes arrive; a read that times out after 500 ms fails
        // the status check.
        while (got < 100000) {
            WDCResultLong r = WDU_TransferBulk(hDev, 0x81, true, 0, in, 131072, null, 500);
            assertEquals(WD_STATUS_SUCCESS, r.dwStatus);
            got += r.result;
        }
    }

    @Test
    void closeAndUninitEndWaitingReadsAndCloseOpenStreams() throws Exception {
        open();
        // INFINITE keeps the read below waiting until something ends it.
        long in = WDU_StreamOpen(hDev, 0x81, 0, 4096, true, 512, INFINITE).result;
        long out = WDU_StreamOpen(hDev, 0x01, 0, 4096, true, 512, INFINITE).result;
        assertEquals(WD_STATUS_SUCCESS, WDU_StreamStart(in));
        FutureTask<WDCResultLong> streamRead =
                started(() -> WDU_StreamRead(in, ByteBuffer.allocateDirect(16), 16));
        // The pause lets the read start waiting before the stream is closed under it.
        Thread.sleep(300);
        assertEquals(WD_STATUS_SUCCESS, WDU_StreamClose(in));
        // Closing the stream cancels the waiting read, which must come back within 5 seconds.
        assertEquals(WD_IRP_CANCELED, streamRead.get(5, TimeUnit.SECONDS).dwStatus);

        FutureTask<WDCResultLong> pipeRead = started(() -> WDU_TransferBulk(hDev, 0x81, true, 0,
                ByteBuffer.allocateDirect(16), 16, null, INFINITE));
        Thread.sleep(300);
        // Uninit must return within 5 seconds even with a bulk read waiting; removing the handle
        // keeps uninit from repeating it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> WDU_Uninit(drivers.remove(0)));
        assertEquals(WD_IRP_CANCELED, pipeRead.get(5, TimeUnit.SECONDS).dwStatus);
        // The OUT stream was never closed here, yet writing to it now fails, so uninit closed it.
        assertEquals(WD_INVALID_PARAMETER, WDU_StreamWrite(out, bytes(1), 1).dwStatus);
    }
}
