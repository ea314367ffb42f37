/*
 * Finds a baud rate at which the device answers and reads its identification words. detectBaudRate
 * runs a worker that switches the link rate as process 1003 and waits on waitLock. When the switch
 * is confirmed, onAdu sends either an extended info request (1001) or a short probe (1002) and
 * decodes the reply into detectedInfo. Every callback calls notifyOn(waitLock) so the worker can
 * move on. found, attempts, detectedInfo and extended are shared with the worker and reset at the
 * start of each detection.
 */
package com.garrilin.mnk.program.core.programmer;

import com.support.base.util.ByteArrays;
import com.support.base.util.ThreadPools;
import com.garrilin.mnk.program.Constants;
import com.garrilin.mnk.program.core.BaseProgramProcess;
import com.garrilin.mnk.program.core.IProgram;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.core.block.DeviceInfo;
import com.garrilin.mnk.program.core.protocol.AduParser2;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;
import com.garrilin.mnk.program.tools.ByteUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class BaudDetector extends BaseProgramProcess {
    private final ProgramAdu probeAdu;
    private final ProgramAdu infoRequest;
    private final Object waitLock;
    private int attempts;
    private DeviceInfo detectedInfo;
    /**
     * Set by a decoded reply; the adaptive loop checks it before each rate so it stops after the
     * first success.
     */
    private boolean found;
    private boolean extended;
    private final ProgramOptions options;

    public BaudDetector(IProgram program, ProgramOptions options) {
        super(program);
        probeAdu = ProgramAdu.read(0x62, 0, 0);
        infoRequest = ProgramAdu.read(0x45, 0x10, 8);
        attempts = 0;
        waitLock = new Object();
        this.options = options;
    }

    /**
     * Blocks the caller until the worker ends. It returns the decoded info, or null when no rate
     * gave a usable reply or the worker threw. isExtend picks the 16-byte info request over the
     * short probe.
     */
    public DeviceInfo detectBaudRate(boolean isExtend) {
        extended = isExtend;
        detectedInfo = null;
        found = false;
        attempts = 0;
        Callable<DeviceInfo> callable = () -> {
            if (options.getBaudRate() == Constants.BaudRate.ADAPTIVE) {
                for (Constants.BaudRate r : Constants.baudRates) {
                    // attempts rises before the found check, so a success on one rate still costs
                    // one more increment before the break.
                    attempts++;
                    if (found) {
                        break;
                    }
                    changeBaudRate(1003, r.data, 1, 0);
                    waitOn(waitLock);
                }
            } else {
                changeBaudRate(1003, options.getBaudRate().data, 1, 0);
                waitOn(waitLock);
            }
            return detectedInfo;
        };
        Future future = ThreadPools.getExecutor().submit(callable);
        // Spins on isDone, so the calling thread stays busy until the worker returns.
        while (!future.isDone()) {
        }
        try {
            return (DeviceInfo) future.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A start event releases the worker the same way a reply does, and for the two probe processes
     * it clears found so that rate counts as failed.
     */
    @Override
    public void onStart(int processType) {
        notifyOn(waitLock);
        if (processType == 1002
                || processType == 1001) {
            found = false;
        }
    }

    @Override
    public void onResult(int processType, int result, Object tag) {
        notifyOn(waitLock);
        if (processType == 1003) {
            // attempts equals the table length only while the last rate is being tried; earlier
            // switch failures leave found alone and let the loop move on.
            if (attempts == Constants.baudRates.length) {
                found = false;
            }
        } else if (processType == 1002
                || processType == 1001) {
            found = false;
        }
    }

    @Override
    public void onAdu(int processType, final ProgramAdu adu, Object tag) {
        switch (processType) {
            case 1003:
                if (extended) {
                    sendCommand(1001, infoRequest.pack(), null, null);
                } else {
                    sendCommand(1002, probeAdu.pack(), null, null);
                }
                break;
            case 1001: {
                assert adu != null;
                byte[] payload = AduParser2.getPayload(adu);
                try {
                    // Eight 2-byte words are read from payload offsets 0 to 15 with the flag true,
                    // so bytes 4 and 5 become word2; word8 has no source in this reply and is
                    // fixed at 0xFFFF.
                    detectedInfo = new DeviceInfo.DeviceInfoBuilder()
                            .word0(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 0, 2), true))
                            .word1(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 2, 4), true))
                            .word2(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 4, 6), true))
                            .word3(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 6, 8), true))
                            .word4(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 8, 10), true))
                            .word5(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 10, 12), true))
                            .word6(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 12, 14), true))
                            .word7(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 14, 16), true))
                            .word8(0xFFFF)
                            .build();
                    found = true;
                } catch (IndexOutOfBoundsException exception) {
                    // A payload shorter than 16 bytes throws before detectedInfo is assigned, so
                    // detectedInfo keeps its earlier value and this rate counts as failed.
                    exception.printStackTrace();
                    found = false;
                } finally {
                    // Runs whether or not decoding succeeded, releasing the worker in both cases.
                    notifyOn(waitLock);
                }
            }
            break;
            case 1002: {
                assert adu != null;
                byte[] payload = AduParser2.getPayload(adu);
                try {
                    // The short reply fills only words 1 to 3, 6 and 7, read with the flag false
                    // from offsets 2 to 7 and 12 to 15; bytes 0, 1 and 8 to 11 are skipped and the
                    // missing words are fixed at 0xFFFF.
                    detectedInfo = new DeviceInfo.DeviceInfoBuilder()
                            .word0(0xFFFF)
                            .word1(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 2, 4), false))
                            .word2(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 4, 6), false))
                            .word3(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 6, 8), false))
                            .word4(0xFFFF)
                            .word5(0xFFFF)
                            .word6(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 12, 14), false))
                            .word7(ByteUtils.bytesToInt(ByteArrays.copyOfRange(payload, 14, 16), false))
                            .word8(0xFFFF)
                            .build();
                    found = true;
                } catch (IndexOutOfBoundsException exception) {
                    exception.printStackTrace();
                    found = false;
                } finally {
                    notifyOn(waitLock);
                }
            }
            break;
        }
    }

}
