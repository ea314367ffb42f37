/*
 * Drives a programming session on a looper started by start. It reads the device info through
 * BaudDetector and checks it against the firmware header, then sends the 0x45 check and finish
 * requests and probes the device again. It may switch the device to the configured baud rate
 * before it writes each chained ProgramFile. Writing is a relay in which each onAdu reply sends
 * the next command, while the looper blocks on writeLock per file, readLock per block and ackLock
 * per record until the matching reply releases it. onResult turns a failed process into an error
 * code and quits the looper.
 */
package com.garrilin.mnk.program.core.programmer;

import android.util.Log;

import com.support.base.util.ByteArrays;
import com.garrilin.mnk.program.Constants;
import com.garrilin.mnk.program.callback.IProgramCallback;
import com.garrilin.mnk.program.core.BaseProgramProcess;
import com.garrilin.mnk.program.core.IProgram;
import com.garrilin.mnk.program.core.ProgramOptions;
import com.garrilin.mnk.program.core.block.Block;
import com.garrilin.mnk.program.core.block.DeviceInfo;
import com.garrilin.mnk.program.core.parse.ProgramFile;
import com.garrilin.mnk.program.core.parse.SendOptions;
import com.garrilin.mnk.program.core.protocol.AduParser2;
import com.garrilin.mnk.program.core.protocol.ProgramAdu;
import com.garrilin.mnk.program.tools.ByteUtils;
import com.garrilin.mnk.program.tools.Utils;

import java.util.List;

public class Programmer extends BaseProgramProcess {


    /**
     * The same program passed to super, used directly to send the baud-rate write with the
     * no-respond send options.
     */
    private final IProgram program2;
    protected final Object writeLock = new Object();
    protected final Object readLock = new Object();
    protected final Object ackLock = new Object();

    private final ProgramOptions options;

    private ProgramFile firmware;
    private ProgramFile currentFile;
    private int pageIndex;
    private int totalCount;
    private int doneCount;
    /**
     * Result of the extended detection; verifyInfo reads it to tell a device that never answered
     * (10020) from one that stopped answering afterwards (10008).
     */
    private volatile DeviceInfo info;
    private IProgramCallback callback;
    private final BaudDetector detector;

    public Programmer(IProgram program, ProgramOptions options) {
        super(program);
        this.program2 = program;
        this.options = options;
        detector = new BaudDetector(program, options);
    }

    private void sendBlockLength(Block block) {
        // The value sent after command byte 0x67 is the block's end address, as four bytes with
        // the flag false.
        int length = block.getEndAddress();
        SendOptions options1 = new SendOptions(600, true, 6);
        sendCommand(103, ProgramAdu.assembleCRC(ByteArrays.concat(new byte[]{(byte) options.getStation(), 0x67}, ByteUtils.intToBytes(length, 4, false))), options1, block);
    }

    /**
     * Probes with the short 1002 request at the current rate. With newProgram set, the header
     * check is skipped and writing starts at once; otherwise a matching header goes on to the baud
     * switch.
     */
    private void verifyInfo(boolean newProgram) {
        DeviceInfo info = detector.detectBaudRate(false);
        int errorCode = 10000;
        if (info != null) {
            if (newProgram) {
                programChunks();
                return;
            }
            // the file header has to match the connected device
            DeviceInfo bin = firmware.buildHeader();
            if (bin.getWord1() != info.getWord1() || bin.getWord2() != info.getWord2() || (bin.getWord7() != info.getWord7() && bin.getWord7() != 0)) {
                errorCode = 10009;
            } else {
                applyBaudRate();
                return;
            }
        } else if (this.info == null) {
            errorCode = 10020;
        } else {
            errorCode = 10008;
        }
        callback.onError(Utils.assembleResult(errorCode, 0));
        quitLooper();
    }

    private void sendBlockRecords(Block block) {
        SendOptions options1 = new SendOptions(2000, true, 5);
        pageIndex = 0;
        // Only one record is in flight at a time: each send waits on ackLock until the 1012 reply
        // is handled, and then pageIndex advances. It is reset to 0 afterwards for the next block.
        while (pageIndex < block.getRecords().size()) {
            sendCommand(1012, ((ProgramAdu) block.getRecords().get(pageIndex)).pack(), options1, block);
            waitOn(ackLock);
            pageIndex++;
        }
        pageIndex = 0;
    }

    private void sendStationQuery(ProgramFile file) {
        // The station goes in the high byte of the address, so station 5 gives 0x0500.
        ProgramAdu adu = ProgramAdu.read(0x73, options.getStation() << 8, 0);
        SendOptions options1 = new SendOptions(600, true, 6);
        sendCommand(115, adu.pack(), options1, file);
    }

    private void requestChunk(ProgramFile file) {
        SendOptions options1 = new SendOptions(500, true, 6);
        // Only the low byte of getExtra is sent, so 0x1234 becomes 0x34.
        sendCommand(99, ProgramAdu.read(0x63, file.getExtra() & 255, 0).pack(), options1, file);
    }

    private void prepareProgramming() {
        // Extended detection runs first; a null result falls back to the short probe in
        // verifyInfo, which then picks the error code.
        info = detector.detectBaudRate(true);
        if (info == null) {
            this.verifyInfo(false);
            return;
        }
        DeviceInfo bin = this.firmware.buildHeader();
        // Words 1 and 2 must match; word7 must match unless the header's word7 is 0, which accepts
        // any device value.
        if (bin.getWord1() != this.info.getWord1() || bin.getWord2() != this.info.getWord2() || (bin.getWord7() != this.info.getWord7() && bin.getWord7() != 0)) {
            this.callback.onError(Utils.assembleResult(10005, 0));
            this.quitLooper();
            return;
        }
        this.sendCheckRequest();
    }

    private void programBlocks(ProgramFile file) {
        currentFile = file;
        for (Block block : (List<Block>) file.parseSections(options.getStation())) {
            sendBlockLength(block);
            // Each block waits here until its closing 104 reply releases readLock, so the next
            // block's end address is sent only after that.
            waitOn(readLock);
        }
        // Sent once after all blocks of this file; its 112 reply releases writeLock in
        // programChunks.
        sendChecksum();
    }

    private void sendCheckRequest() {
        SendOptions options = new SendOptions(500, true, 6);
        sendCommand(1010, ProgramAdu.read(0x45, 4, 1).pack(), options, System.currentTimeMillis());
    }

    private void sendFinishRequest() {
        sendCommand(1011, ProgramAdu.read(0x45, 5, 1).pack(), null, null);
    }

    private void applyBaudRate() {
        if (options.getBaudRate() == Constants.BaudRate.ADAPTIVE) {
            programChunks();
            return;
        }
        ProgramAdu adu = ProgramAdu.write(0x60, ByteUtils.baudRateIndex(options.getBaudRate()));
        // Tells the device its new rate, pauses a second, then switches the local side; the 1004
        // reply probes the device again through verifyInfo(true).
        program2.sendWidthOptions(adu.pack(), SendOptions.defaultNoRespondOptions(), null);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        changeBaudRate(1004, options.getBaudRate().data, 1, 0);
    }

    private void programChunks() {
        countTotalRecords();
        ProgramFile next = firmware;
        while (next != null) {
            sendStationQuery(next);
            // The reply chain 115, 99, the per-block writes and 112 ends by releasing writeLock
            // before the next file is queried.
            waitOn(writeLock);
            next = next.getNext();
        }
        callback.finish();
    }

    private void sendChecksum() {
        byte[] crc = ByteUtils.intToBytes(currentFile.getFlagMask(), 4, false);
        sendCommand(112, ProgramAdu.assembleCRC(ByteArrays.concat(new byte[]{(byte) options.getStation(), 0x70}, crc)), null, null);
    }

    private void countTotalRecords() {
        ProgramFile next = firmware;
        while (next != null) {
            for (Block b : (List<Block>) next.parseSections(options.getStation())) {
                totalCount += b.getRecords().size();
            }
            next = next.getNext();
        }
    }


    @Override
    public void onStart(int processType) {
        // A start event is reported as a failure of that process, with result -1.
        this.onResult(processType, -1, null);
    }

    @Override
    public void onResult(int processType, int result, Object tag) {
        this.quitLooper();
        int errorCode;
        switch (processType) {
            case 1001:
                errorCode = 10002;
                break;
            case 1002:
                errorCode = 10008;
                break;
            case 1004:
                errorCode = 10001;
                break;
            case 115:
                errorCode = 10011;
                break;
            case 99:
                errorCode = 10012;
                break;
            case 103:
                errorCode = 10013;
                break;
            case 100:
                errorCode = 10014;
                break;
            case 101:
                errorCode = 10015;
                break;
            case 102:
                errorCode = 10016;
                break;
            case 1012:
                errorCode = 10024;
                break;
            case 1011:
                errorCode = 12013;
                break;
            // A failed checksum is reported but still releases writeLock, unlike the other
            // failures.
            case 112:
                callback.onError(Utils.assembleResult(12014, result));
                notifyOn(writeLock);
                return;
            default:
                errorCode = 10000;
                break;
        }
        callback.onError(Utils.assembleResult(errorCode, result));

    }

    @Override
    public void onAdu(int processType, final ProgramAdu adu, Object tag) {
        int address;
        int length;
        switch (processType) {
            case 1010:
                assert adu != null;
                address = AduParser2.getAddress(adu);
                // Accepts a high byte of 3 or a whole address of 3, such as 0x0305 or 0x0003.
                if (address >> 8 == 0x03 || address == 0x03) {
                    callback.programing(-1, -1);
                    sendFinishRequest();
                } else {
                    callback.onError(Utils.assembleResult(10006, 0));
                    quitLooper();
                }
                break;
            case 1011:
                callback.programing(-1, -1);
                verifyInfo(false);
                break;
            case 1004:
                callback.programing(-1, -1);
                verifyInfo(true);
                break;
            case 115:
                callback.programing(-1, -1);
                requestChunk((ProgramFile) tag);
                break;
            case 99:
                callback.programing(-1, -1);
                programBlocks((ProgramFile) tag);
                break;
            // Block header sequence: end address (103), then start address (100, byte 0x64), then
            // length (101, byte 0x65), then a 0x66 read (102) before the records.
            case 103:
                callback.programing(-1, -1);
                Block block = (Block) tag;
                address = block.getStartAddress();
                sendCommand(100, ProgramAdu.assembleCRC(ByteArrays.concat(new byte[]{(byte) options.getStation(), 0x64}, (ByteUtils.intToBytes(address, 4, false)))), null, tag);
                break;
            case 100:
                callback.programing(-1, -1);
                length = ((Block) tag).getLength();
                sendCommand(101, ProgramAdu.assembleCRC(ByteArrays.concat(new byte[]{(byte) options.getStation(), 0x65}, (ByteUtils.intToBytes(length, 4, false)))), null, tag);
                break;
            case 101:
                callback.programing(-1, -1);
                ProgramAdu adu4 = ProgramAdu.read(0x66, 0xCCCC, 0xCCCC);
                sendCommand(102, adu4.pack(), null, tag);
                break;
            case 102:
                callback.programing(-1, -1);
                sendBlockRecords((Block) tag);
                break;
            case 1012:
                callback.programing(++doneCount, totalCount);
                Block block2 = (Block) tag;
                // Computed before notifyOn, because the released sender loop then advances
                // pageIndex. For example, with 4 records the ack for index 3 gives 3 + 1 == 4.
                boolean lastOne = pageIndex + 1 == block2.getRecords().size();
                notifyOn(ackLock);
                Log.d("PreProcess", pageIndex + " || " + block2.getRecords().size());
                if (lastOne) {
                    address = block2.getAddress();
                    // After the last record, the block's address goes out with byte 0x68; its 104
                    // reply releases readLock.
                    sendCommand(104, ProgramAdu.assembleCRC(ByteArrays.concat(new byte[]{(byte) options.getStation(), 0x68}, (ByteUtils.intToBytes(address, 4, false)))), null, tag);
                }
                break;
            case 104:
                callback.programing(doneCount, totalCount);
                notifyOn(readLock);
                break;
            case 112:
                callback.programing(doneCount, totalCount);
                notifyOn(writeLock);
                break;
        }
    }

    public void start(IProgramCallback callback) {
        this.callback = callback;
        this.doneCount = 0;
        this.totalCount = 0;
        // prepareProgramming runs on the new looper and reads firmware right after detection, so
        // setFirmware has to be called first.
        runOnNewLooper(this::prepareProgramming);
    }


    public void setFirmware(ProgramFile firmware) {
        this.firmware = firmware;
    }

}
