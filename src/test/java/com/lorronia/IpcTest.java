/*
 * Tests inter-process messaging, shared buffers and shared interrupts between this JVM and an
 * IpcPeer child process. The peer starts once for the class and stays registered as "peer" in
 * subgroup 2. Each test registers this process as "test" in subgroup 1 of group 7, then
 * unregisters and clears both receive queues. Commands go to the peer's standard input, and a
 * reader thread splits its output into "rx" lines in peerRx and replies in peerReplies.
 */
package com.lorronia;

import static com.lorronia.wdapi.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IpcTest {
    static final BlockingQueue<String> peerRx = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> peerReplies = new LinkedBlockingQueue<>();
    static final BlockingQueue<WDS_IPC_MSG_RX> rx = new LinkedBlockingQueue<>();
    /**
     * Our process ID, which the tests expect both as our IPC handle in scans and as the sender UID
     * of our messages.
     */
    static final long me = ProcessHandle.current().pid();
    static Process peer;

    @BeforeAll
    static void startPeer() throws Exception {
        // The child uses the same Java, class path and native library path, so it loads the same
        // library; its stderr is inherited so its failures show in the test output.
        peer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                IpcPeer.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Thread reader = new Thread(() -> new BufferedReader(
                new InputStreamReader(peer.getInputStream())).lines()
                .forEach(l -> (l.startsWith("rx") ? peerRx : peerReplies).add(l)));
        reader.setDaemon(true);
        reader.start();
        assertEquals("ok 0", peer("reg"));
    }

    @AfterAll
    static void stopPeer() throws Exception {
        // Closing the peer's input ends its read loop, after which it unregisters and exits.
        peer.getOutputStream().close();
        peer.waitFor();
    }

    static String peer(String command) throws InterruptedException {
        // Autoflush sends each command at once; if no reply comes within 10 s, null is returned.
        PrintStream out = new PrintStream(peer.getOutputStream(), true);
        out.println(command);
        return peerReplies.poll(10000, MILLISECONDS);
    }

    @BeforeEach
    void register() {
        assertEquals(WD_STATUS_SUCCESS,
                WDS_IpcRegister("test", 1, 7, WD_IPC_ALL_MSG, (m, user) -> rx.add(m), null));
    }

    @AfterEach
    void unregister() {
        WDS_IpcUnRegister();
        rx.clear();
        peerRx.clear();
    }

    @Test
    void scanListsBothProcesses() {
        WDCResultIpcScan scan = WDS_IpcScanProcs();
        assertEquals(WD_STATUS_SUCCESS, scan.dwStatus);
        assertEquals(2, scan.procInfo.length);
        for (WD_IPC_PROCESS p : scan.procInfo) {
            assertEquals(p.hIpc == me ? "test" : "peer", p.cProcessName);
            assertEquals(p.hIpc == me ? 1 : 2, p.dwSubGroupID);
            assertTrue(p.hIpc == me || p.hIpc == peer.pid());
        }
    }

    @Test
    void multicastReachesTheOthersOnly() throws Exception {
        assertEquals(WD_STATUS_SUCCESS, WDS_IpcMulticast(10, 100));
        assertEquals("rx " + me + " 10 100", peerRx.poll(5000, MILLISECONDS));
        // A multicast does not reach its own sender, as the empty local queue shows.
        assertNull(rx.poll(200, MILLISECONDS));
        assertEquals("ok 0", peer("mc 11 101"));
        WDS_IPC_MSG_RX m = rx.poll(5000, MILLISECONDS);
        assertEquals(peer.pid(), m.dwSenderUID);
        assertEquals(11, m.dwMsgID);
        assertEquals(101, m.qwMsgData);
    }

    @Test
    void subgroupMulticastAndUnicastPickTheirRecipients() throws Exception {
        // Subgroup 3 has no members, so nothing reaches the peer; subgroup 2 is the peer's.
        WDS_IpcSubGroupMulticast(3, 12, 102);
        assertNull(peerRx.poll(200, MILLISECONDS));
        WDS_IpcSubGroupMulticast(2, 12, 102);
        assertEquals("rx " + me + " 12 102", peerRx.poll(5000, MILLISECONDS));
        assertEquals(WD_STATUS_SUCCESS, WDS_IpcUidUnicast(peer.pid(), 13, 103));
        assertEquals("rx " + me + " 13 103", peerRx.poll(5000, MILLISECONDS));
        // UID 1 belongs to no registered process, so the unicast is refused.
        assertEquals(WD_INVALID_PARAMETER, WDS_IpcUidUnicast(1, 13, 103));
    }

    @Test
    void aBurstOfUnicastsToASlowHandlerArrivesWhole() throws Exception {
        // Reregisters with a handler slowed by 2 ms per message, so fifty unicasts to ourselves
        // pile up; they must all arrive in sending order.
        WDS_IpcUnRegister();
        WDS_IpcRegister("test", 1, 7, WD_IPC_ALL_MSG, (m, user) -> {
            LockSupport.parkNanos(2_000_000);
            rx.add(m);
        }, null);
        for (int i = 0; i < 50; i++)
            assertEquals(WD_STATUS_SUCCESS, WDS_IpcUidUnicast(me, 16, i));
        for (int i = 0; i < 50; i++)
            assertEquals(i, rx.poll(5000, MILLISECONDS).qwMsgData);
    }

    @Test
    void unregisteredProcessTakesNothing() throws Exception {
        WDS_IpcUnRegister();
        assertFalse(WDS_IsIpcRegistered());
        assertEquals("ok 0", peer("mc 14 104"));
        assertNull(rx.poll(300, MILLISECONDS));
        assertEquals(WD_INVALID_HANDLE, WDS_IpcMulticast(15, 105));
        assertEquals(WD_INVALID_HANDLE, WDS_IpcScanProcs().dwStatus);
    }

    @Test
    void sharedBufferIsReadByHandleInTheOtherProcess() throws Exception {
        WD_KERNEL_BUFFER buf = WDS_SharedBufferAlloc(16, 0).kerBuf;
        buf.nativeData.put("shared".getBytes());
        // The peer looks the buffer up by its global handle and prints its text, showing that both
        // processes see the same memory.
        assertEquals("ok shared", peer("buf " + WDS_SharedBufferGetGlobalHandle(buf)));
        assertEquals(WD_STATUS_SUCCESS, WDS_SharedBufferFree(buf));
        assertEquals(WD_INVALID_PARAMETER, WDS_SharedBufferFree(buf));
        assertEquals(WD_INVALID_PARAMETER, WDS_SharedBufferGet(buf.hKerBuf).dwStatus);
    }

    @Test
    void sharedInterruptsReachEveryProcess() throws Exception {
        assertEquals(WD_STATUS_SUCCESS, WDS_SharedIntEnable("test", 1, 7, 0, null, null));
        assertTrue(WDS_IsSharedIntsEnabledLocally());
        assertEquals("ok 0", peer("shared"));
        WDC_DriverOpen(WDC_DRV_OPEN_CHECK_VER, null);
        long hDev = PciTest.open(PciTest.EXPRESS);
        WDC_IntEnable(hDev, null, 0, 0, null, null, false);
        WDC_WriteAddr32(hDev, 0, 0, 0x99);
        // The interrupt is forwarded as message ID 1 with the written value as data, 0x99 being
        // 153, and reaches the peer as well as this process.
        assertEquals("rx " + me + " 1 153", peerRx.poll(5000, MILLISECONDS));
        assertEquals(0x99, rx.poll(5000, MILLISECONDS).qwMsgData);

        assertEquals(WD_STATUS_SUCCESS, WDS_SharedIntDisableGlobal());
        assertFalse(WDS_IsSharedIntsEnabledLocally());
        // Disabling globally turns shared interrupts off in the peer too.
        assertEquals("ok false", peer("isshared"));
        WDC_PciDeviceClose(hDev);
        WDC_DriverClose();
    }
}
