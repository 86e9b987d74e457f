/*
 * Checks the library's process-wide facilities without a device: version constants, opening and
 * closing the driver under a chosen name, debug output to a file, status texts, OS events and
 * mutexes, sleeping, and the eight-byte DWORD layout used for native records. Tests that change
 * the driver name or the debug options restore them before returning, so other test classes see
 * the defaults.
 */
package com.lorronia;

import static com.lorronia.wdapi.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriverTest {

    @Test
    void classLoadsWithTheVersionFacts() {
        assertEquals(1440, WD_VER);
        assertEquals("1440", WD_VERSION_STR);
        assertEquals("windrvr1440", WD_DEFAULT_DRIVER_NAME_BASE);
        assertTrue(is64bit);
        assertTrue(isLinux64);
        assertFalse(isDebug);
    }

    @Test
    void driverOpensUnderItsNameAndRefusesALicence() {
        assertEquals("testdrv", WD_DriverName("testdrv"));
        // WDC_DRV_OPEN_CHECK_VER succeeds where WDC_DRV_OPEN_DEFAULT is refused with
        // WD_NO_LICENSE, and a null name query returns the name set before opening.
        assertEquals(WD_STATUS_SUCCESS, WDC_DriverOpen(WDC_DRV_OPEN_CHECK_VER, null));
        assertNotEquals(0, WDC_GetWDHandle());
        assertEquals("testdrv", WD_DriverName(null));
        assertEquals(WD_STATUS_SUCCESS, WDC_DriverClose());
        assertEquals(0, WDC_GetWDHandle());
        assertEquals(WD_INVALID_HANDLE, WDC_DriverClose());

        assertEquals(WD_NO_LICENSE, WDC_DriverOpen(WDC_DRV_OPEN_DEFAULT, null));
        assertEquals(0, WDC_GetWDHandle());
        // Restores the default name so later tests open the usual driver.
        WD_DriverName(WD_DEFAULT_DRIVER_NAME_BASE);
    }

    @Test
    void debugOutputGoesToTheFileAtItsLevel(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("debug.log");
        // At the error level traces are dropped. The trace level keeps both and prints
        // PrintDbgMessage with its level and section as numbers, D_INFO as 3 and S_PCI as 0x40.
        assertEquals(WD_STATUS_SUCCESS, WDC_SetDebugOptions(WDC_DBG_FILE_ERR, log.toString()));
        WDC_Trace("dropped trace");
        WDC_Err("kept error");
        WDC_SetDebugOptions(WDC_DBG_FILE_TRACE, log.toString());
        WDC_Trace("kept trace");
        PrintDbgMessage(D_INFO, S_PCI, "kept message");
        WDC_SetDebugOptions(WDC_DBG_NONE, null);
        WDC_Err("dropped error");

        String text = Files.readString(log);
        assertEquals("WDC_Err: kept error\nWDC_Trace: kept trace\n"
                + "WDC_Trace: [level 3, section 0x40] kept message\n", text);
        assertEquals(WD_INVALID_PARAMETER, WDC_SetDebugOptions(WDC_DBG_FILE_ERR, null));
    }

    @Test
    void statusTexts() {
        assertEquals("Invalid parameter", Stat2Str(WD_INVALID_PARAMETER));
        assertEquals("USB: stall PID", Stat2Str(WD_USBD_STATUS_STALL_PID));
        assertEquals("Unrecognized error code 0x12345", Stat2Str(0x12345));
    }

    @Test
    void eventWakesAWaiterAndTimesOutOnceReset() throws Exception {
        WDCResultLong ev = OsEventCreate();
        assertEquals(WD_STATUS_SUCCESS, ev.dwStatus);
        Thread signaller = new Thread(() -> {
            // WDC_Sleep counts in microseconds, so this waits 50 ms before signalling, long enough
            // for the main thread to be blocked in the infinite wait.
            WDC_Sleep(50000, SLEEP_NON_BUSY);
            OsEventSignal(ev.result);
        });
        signaller.start();
        assertEquals(WD_STATUS_SUCCESS, OsEventWait(ev.result, INFINITE));
        signaller.join();
        // The event stays signalled after a successful wait until OsEventReset, so a zero-timeout
        // wait succeeds again.
        assertEquals(WD_STATUS_SUCCESS, OsEventWait(ev.result, 0));

        assertEquals(WD_STATUS_SUCCESS, OsEventReset(ev.result));
        long start = System.nanoTime();
        assertEquals(WD_TIME_OUT_EXPIRED, OsEventWait(ev.result, 100));
        // The timeout is in milliseconds: 100 must take at least 100,000,000 ns.
        assertTrue(System.nanoTime() - start >= 100_000_000L);
        OsEventClose(ev.result);
        assertEquals(WD_INVALID_PARAMETER, OsEventWait(ev.result, 0));

        long closed = OsEventCreate().result;
        FutureTask<Long> waiter = new FutureTask<>(() -> OsEventWait(closed, INFINITE));
        Thread t = new Thread(waiter);
        // As a daemon, a waiter that never wakes cannot keep the JVM running.
        t.setDaemon(true);
        t.start();
        // The pause lets the waiter block first, so closing must wake it with WD_INVALID_PARAMETER
        // rather than hang; the preemptive timeout fails the test if close blocks.
        Thread.sleep(300);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> OsEventClose(closed));
        assertEquals(WD_INVALID_PARAMETER, waiter.get(5, TimeUnit.SECONDS));
    }

    @Test
    void mutexLocksAndRefusesAnUnlockWhenFree() {
        long m = OsMutexCreate().result;
        assertEquals(WD_STATUS_SUCCESS, OsMutexLock(m));
        assertEquals(WD_STATUS_SUCCESS, OsMutexUnlock(m));
        // Unlocking a mutex that is not held fails instead of being ignored.
        assertEquals(WD_OPERATION_FAILED, OsMutexUnlock(m));
        OsMutexClose(m);
        assertEquals(WD_INVALID_PARAMETER, OsMutexLock(m));
    }

    @Test
    void busySleepTakesItsTime() {
        long start = System.nanoTime();
        assertEquals(WD_STATUS_SUCCESS, WDC_Sleep(20000, SLEEP_BUSY));
        assertTrue(System.nanoTime() - start >= 20_000_000L);
    }

    @Test
    void dwordsAreEightBytesAtTheirOffsets() {
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.nativeOrder());
        // putDWORD writes eight bytes at an absolute index and leaves the position at 0, while
        // getDWORD and getPVOID read relatively, so the three reads walk offsets 0, 8 and 16 and
        // end at 24; the value above 32 bits survives.
        putDWORD(b, 8, 0x100000001L);
        putDWORD(b, 16, -1);
        assertEquals(0, b.position());
        assertEquals(0, getDWORD(b));
        assertEquals(0x100000001L, getDWORD(b));
        assertEquals(-1, getPVOID(b));
        assertEquals(24, b.position());
    }
}
