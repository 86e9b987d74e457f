/*
 * Reads one command per line from standard input, runs the matching IPC call and prints "ok" with
 * its result, while messages reaching its handler are printed as "rx" lines with sender, ID and
 * data. It registers as "peer" in subgroup 2 of group 7 and unregisters once input ends.
 */
package com.lorronia;

import static com.lorronia.wdapi.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** IpcTest's second process: runs the IPC calls its input names and prints what it receives. */
public class IpcPeer {
    public static void main(String[] args) throws Exception {
        IPC_MSG_RX_HANDLER print = (m, user) -> System.out.println(
                "rx " + m.dwSenderUID + " " + m.dwMsgID + " " + m.qwMsgData);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.split(" ");
            Object out = switch (w[0]) {
                case "reg" -> WDS_IpcRegister("peer", 2, 7, WD_IPC_ALL_MSG, print, null);
                case "shared" -> WDS_SharedIntEnable("peer", 2, 7, WD_IPC_ALL_MSG, print, null);
                case "isshared" -> WDS_IsSharedIntsEnabledLocally();
                case "mc" -> WDS_IpcMulticast(Long.parseLong(w[1]), Long.parseLong(w[2]));
                default -> {
                    WD_KERNEL_BUFFER b = WDS_SharedBufferGet(Long.parseLong(w[1])).kerBuf;
                    byte[] bytes = new byte[(int) b.qwBytes];
                    b.nativeData.get(bytes);
                    WDS_SharedBufferFree(b);
                    // trim also drops the zero bytes after the text, so a 16-byte buffer holding
                    // "shared" prints as "shared".
                    yield new String(bytes).trim();
                }
            };
            System.out.println("ok " + out);
        }
        WDS_IpcUnRegister();
    }
}
