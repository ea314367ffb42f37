/*
 * Reads and writes a device's memory over a serial link. NativeHandler frames each request, and on
 * newer protocol versions encrypts it; Y15RS232 carries the exchange. A handshake stores the
 * protocol version, session codes and chip type in the static fields. Most read and write methods
 * then run an 18-second idle check that can redo the handshake and key refresh, map the address to
 * the chip type's prefixes, and run the handshake lazily if no version has been read. They then
 * build the native frame, send it and pass the reply through decMessage. Writes to some addresses
 * are preceded by a fixed protect write, and helpers build the account frame written by initPDA
 * and compute two CRC variants.
 */
package com.fenvoto.mpua.models;

import com.fenvoto.import_base.ConvertModel;
import com.fenvoto.mpua.Y15Model;

import java.util.concurrent.TimeUnit;

import util.NativeHandler;

import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.y15info.Y15INFO;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * All methods share static state set by initRead. TYPE selects the address prefix mapping.
 * COMM_VER selects the message codes and whether replies are decrypted. VER is passed to every
 * native call. Only initRead locks, on Y15RS232.class.
 */
public class Y15RW {

    /**
     * Set only in the handshake's failure path and cleared by initKey. Together with COMM_VER < 0
     * it decides whether a request first runs the handshake. After one failed handshake, requests
     * go on without retrying it until initKey runs.
     */
    private static boolean COMM_INITED = false;
    /**
     * -1 means no version has been read yet. A value at or above START_VER picks message codes 10,
     * 11 and 12 and turns on reply decryption. Anything lower, including -1, picks 20, 21 and 22
     * and leaves replies as received.
     */
    static int COMM_VER = -1;
    static int START_VER = 12288;
    /**
     * Parsed as hex from reply byte 6 in the handshake, e.g. "02" gives 2. It is passed to every
     * native framing, encryption and decryption call.
     */
    public static int VER = 0;
    /**
     * One of 15, 20 or 32, chosen by the handshake's code byte. Both parseHeadR overloads,
     * parseHeadW and the read methods use it to pick address prefixes and byte order.
     */
    private static int TYPE = 15;
    /**
     * Hex text of reply bytes 3 and 8 from the last handshake that got that far. In this class
     * they appear only in the error report of readAddr0 and readAddrV1.
     */
    public static String CODEA = "-1";
    public static String CODEB = "-1";

    /**
     * Writes 14 bytes at 0x407A70: the four hex digits "A55A" (2 bytes) plus the 24-digit frame
     * from YPAD (12 bytes). writeProtect returns false here, because for this address it needs
     * data starting "8001", so no protect write goes first.
     */
    public static void initPDA() {
        try {
            Y15RW.writeAddr(0x407A70L, 14, "A55A" + Y15RW.YPAD());
        } catch (Exception e) {
            LogModel.printEx("YT##Y15RW", e);
        }
    }

    /**
     * Reruns the handshake and stamps the last-activity time that checkLastTime compares against.
     * It then asks KeyModel to refresh, with short sleeps around the refresh. Exceptions from the
     * sleeps or the refresh are logged, not thrown.
     */
    public static void initContent(boolean checkMfg) {
        Y15RW.initKey();
        MyApplication.getInstance().setLastTime(System.currentTimeMillis());
        try {
            TimeUnit.MILLISECONDS.sleep(10);
            String result = KeyModel.refreshY15(MyApplication.getContext(), checkMfg);
            LogModel.i("YT##Y15RW", "result," + result);
            TimeUnit.MILLISECONDS.sleep(10);
        } catch (Exception e) {
            LogModel.printEx("YT##Y15RW", e);
        }
    }

    /**
     * Clearing both flags makes the request guards treat the link as uninitialized. The second
     * attempt runs only when the first attempt or its sleeps throw an Exception, since handshake
     * catches its own exceptions. An AssertionError from a null reply is an Error, so it passes
     * through both catches.
     */
    public static void initKey() {
        COMM_VER = -1;
        COMM_INITED = false;
        try {
            TimeUnit.MILLISECONDS.sleep(40);
            Y15RW.initRead();
            TimeUnit.MILLISECONDS.sleep(80);
        } catch (Exception e) {
            LogModel.printEx("YT##Y15RW", e);
            try {
                TimeUnit.MILLISECONDS.sleep(40);
                Y15RW.initRead();
                TimeUnit.MILLISECONDS.sleep(80);
            } catch (Exception e1) {
                LogModel.printEx("YT##Y15RW", e1);
            }
        }
    }

    /**
     * More than 18000 ms (18 s) since the last stamp reruns initContent with the manufacturer
     * check on, which resets the stamp. E.g. with a stamp at t=0, a call at t=20000 ms
     * reinitializes and a call at t=17000 ms does not.
     */
    private static void checkLastTime() {
        long last = MyApplication.getInstance().getLastTime();
        if (System.currentTimeMillis() - last > 18000) {
            LogModel.i("YT##Y15RW", "checkLastTime" + "," + MyApplication.getInstance().getMfgBase());
            initContent(true);
        }
    }

    /**
     * Same 18-second rule, but the caller picks the flag passed to KeyModel.refreshY15; readAddr1
     * and writeAddr1 pass false.
     */
    private static void checkLastTime(boolean checkMfg) {
        long last = MyApplication.getInstance().getLastTime();
        if (System.currentTimeMillis() - last > 18000) {
            LogModel.i("YT##Y15RW", "checkLastTime");
            initContent(checkMfg);
        }
    }

    /**
     * Runs the same 18-second idle check inline, then calls Y15Model.getNumY15. An exception from
     * either is logged and swallowed.
     */
    public static void initReadY15() {
        try {
            LogModel.i("YT##Y15RW", "init01");
            long last = MyApplication.getInstance().getLastTime();
            if (System.currentTimeMillis() - last > 18000) {
                LogModel.i("YT##Y15RW", "init02");
                initContent(true);
            }
            Y15Model.getNumY15();
        } catch (Exception e) {
            LogModel.printEx("YT##Y15RW", e);
        }
    }

    /**
     * 读Code. Locks Y15RS232.class, the lock of every serial exchange, so a handshake started here
     * and one started by an error reply inside a Y15RS232 exchange wait for one lock only.
     */
    public static void initRead() {
        synchronized (Y15RS232.class) {
            handshake();
        }
    }

    /**
     * Sends the five-byte request 01 65 10 plus two CRC bytes. It then reads the protocol version,
     * the session codes for native code and the chip type from fixed places in the hex reply, two
     * characters per byte.
     */
    private static void handshake() {
        final byte[] send_data = {(byte) 1, (byte) 0x65, (byte) 0x10, 0, 0};
        // The CRC covers only the first three bytes, since crcCheck skips the last two. Splitting
        // its four hex digits puts the low byte in byte 3 and the high byte in byte 4; e.g. a CRC
        // of 0xABCD gives bytes CD AB.
        final String crcCheck = String.format("%04X", Y15RW.crcCheck(send_data));
        send_data[3] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xff);
        send_data[4] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xff);
        Y15RW.byteArrayToHexStr(send_data);
        // The app's chip type is set to 15 before the exchange. If the reply's code byte is none
        // of 00, 01 and 02, the app keeps 15 while TYPE keeps its earlier value.
        MyApplication.getInstance().setChipType(15);
        try {
            final String recv_data = Y15RS232.send(send_data);
            if (recv_data == null) {
                // AssertionError is an Error rather than an Exception, so the catch below does not
                // take it. It leaves handshake with COMM_INITED unchanged.
                throw new AssertionError();
            } else {
                // Reply byte 3 (chars 6-8) and byte 8 (chars 16-18) are the two codes handed to
                // NativeHandler.SetCode. Their hex text is also kept in CODEA and CODEB.
                final byte COMM_CODEA = StringUtils.hexStr2Bytes(recv_data.substring(6, 8))[0];
                final byte COMM_CODEB = StringUtils.hexStr2Bytes(recv_data.substring(16, 18))[0];
                // The version is byte 5 shifted left by (byte 6 + 8). For example, byte 5 = 0x30
                // and byte 6 = 0x00 give 0x30 << 8 = 12288, which is exactly START_VER. Byte 5 is
                // read unsigned.
                COMM_VER = ((StringUtils.hexStr2Bytes(recv_data.substring(10, 12))[0] & 0xFF) << (StringUtils.hexStr2Bytes(recv_data.substring(12, 14))[0] + 8));
                CODEA = recv_data.substring(6, 8);
                CODEB = recv_data.substring(16, 18);

                NativeHandler.SetCode(COMM_CODEA, COMM_CODEB);
                VER = Integer.parseInt(recv_data.substring(12, 14), 16);
                // Reply byte 4 picks the chip type: 00 gives TYPE 15 with PCB type 0, 01 gives 20
                // and 02 gives 32, both with PCB type 1.
                String code = recv_data.substring(8, 10);
                LogModel.i("YT##Y15RW", "code," + code);
                if (code.equals("00")) {
                    int t = NativeHandler.SetPcbType(0);
                    LogModel.i("YT##Y15RW", "t," + t);
                    NativeHandler.SetBasePcbType(0);
                    TYPE = 15;
                    MyApplication.getInstance().setChipType(TYPE);
                } else if (code.equals("01")) {//20
                    int t = NativeHandler.SetPcbType(1);
                    LogModel.i("YT##Y15RW", "t," + t);
                    NativeHandler.SetBasePcbType(1);
                    TYPE = 20;
                    MyApplication.getInstance().setChipType(TYPE);
                } else if (code.equals("02")) {//32
                    int t = NativeHandler.SetPcbType(1);
                    LogModel.i("YT##Y15RW", "t," + t);
                    NativeHandler.SetBasePcbType(1);
                    TYPE = 32;
                    MyApplication.getInstance().setChipType(TYPE);
                }
            }
        } catch (Exception e) {
            int t = NativeHandler.SetPcbType(0);
            LogModel.i("YT##Y15RW", "t," + t);
            NativeHandler.SetBasePcbType(0);
            TYPE = 15;
            LogModel.printEx("YT##Y15RW", e);
            MyApplication.getInstance().setChipType(TYPE);
            COMM_INITED = true;
        }
    }

    /**
     * Formats the address as eight hex digits and maps it once here; readAddr0 maps it again. The
     * second mapping changes nothing, because each target prefix maps to itself, e.g. on type 32
     * "2001C560" and "20029234" come back unchanged.
     */
    public static String readAddr(long address, int addressLen) throws Exception {
        checkLastTime();
        String r_ad = String.format("%08X", address);
        r_ad = parseHeadR(r_ad);
        LogModel.i("YT##Y15RW", r_ad + "," + addressLen);
        // Only on chip type 20, addresses starting with one of the four listed five-digit prefixes
        // get a checked read. The same last three digits are also read under a companion prefix,
        // e.g. "00100ABC" pairs with "00038ABC", and the two data parts are compared. All other
        // addresses go straight to readAddr0.
        if (20 == TYPE) {
            String starts = r_ad.substring(0, 5);
            String ens = r_ad.substring(5, 8);
            String starts4 = null;
            switch (starts) {
                case "00800":
                    starts4 = "00408";
                    break;
                case "00801":
                    starts4 = "00409";
                    break;
                case "00100":
                    starts4 = "00038";
                    break;
                case "00101":
                    starts4 = "00039";
                    break;
            }
            // i only records which of the four prefixes matched; -1 (no match) goes to the default
            // case.
            int i = -1;
            switch (starts) {
                case "00800":
                    i = 0;
                    break;
                case "00801":
                    i = 1;
                    break;
                case "00100":
                    i = 2;
                    break;
                case "00101":
                    i = 3;
                    break;
            }
            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // isCheckTime chooses between polling a busy flag and the double-read
                    // comparison.
                    boolean check3R20 = MyApplication.getInstance().isCheckTime();
                    LogModel.i("YT##Y15RW", "check3R20," + check3R20);
                    if (check3R20) {
                        // wait while the busy flag reads 01
                        while (true) {
                            // The flag is reply byte 3 (chars 6-8), and there is no pause between
                            // polls. After the loop there is no break, so control falls into the
                            // default case below.
                            String flag = readAddr0("0040707B", 1).substring(6, 8);
                            LogModel.i("YT##Y15RW", "flag," + flag);
                            if (!"01".equals(flag)) {
                                break;
                            }
                        }
                    } else {
                        // The data part starts after the reply's three-byte header, so for
                        // addressLen 2 the compared text is chars 6 to 10. A match returns the
                        // main read at once; otherwise both reads are repeated after 1000 ms.
                        String d4 = readAddr0(starts4 + ens, addressLen);//40
                        Thread.sleep(100);
                        String r_v = readAddr0(starts + ens, addressLen);//80
                        if (r_v.substring(6, addressLen * 2 + 6).equals(d4.substring(6, addressLen * 2 + 6))) {
                            return r_v;
                        }
                        Thread.sleep(1000);
                        d4 = readAddr0(starts4 + ens, addressLen);//40
                        Thread.sleep(100);
                        r_v = readAddr0(starts + ens, addressLen);//80
                        if (r_v.substring(6, addressLen * 2 + 6).equals(d4.substring(6, addressLen * 2 + 6))) {
                            return r_v;
                        }
                        // After two mismatches both values are logged and reported under code
                        // "0037" with the manufacturer base ("8000" when null). The main read is
                        // still returned.
                        LogModel.i("YT##Y15RW", r_v.substring(6, addressLen * 2 + 6) + "\n" + d4.substring(6, addressLen * 2 + 6));
                        String mfg = MyApplication.getInstance().getMfgBase();
                        mfg = mfg == null ? "8000" : mfg;
                        LogCollect.collectLog(MyApplication.getContext(), "0037", mfg, starts + ens + "," + r_v.substring(6, addressLen * 2 + 6) + "," + starts4 + ens + "," + d4.substring(6, addressLen * 2 + 6));
                        return r_v;
                    }
                // Reached by addresses outside the four prefixes and, by fall-through, after the
                // busy-flag loop; it reads the requested address once.
                default:
                    return readAddr0(r_ad, addressLen);
            }
        } else if (32 == TYPE) {
            return readAddr0(r_ad, addressLen);
        }
        return readAddr0(r_ad, addressLen);
    }

    /**
     * The request is the mapped address plus the length as four hex digits, e.g. "0040707B" with
     * length 1 gives "0040707B0001" on chip type 15. Unlike readAddr there is no idle check. It
     * returns the whole reply, header included, as uppercase hex.
     */
    public static String readAddr0(String r_ad, int addressLen) throws Exception {
        String s = parseHeadR(r_ad);
        String r_len = String.format("%04X", addressLen);
        String mes = s + r_len;
        if (COMM_VER < 0 && !COMM_INITED) {
            initRead();
        }
        final byte[] send_data;
        // From START_VER up the native read code is 10, below it 20. The same split decides
        // whether decMessage decrypts the reply.
        if (COMM_VER >= START_VER) {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 10, mes, "", VER);
        } else {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 20, mes, "", VER);
        }
        // A one-byte result is a native error code, not a frame. It is reported under "0041" with
        // the session values and then thrown. If the report itself throws, a RuntimeException
        // wrapping that failure is thrown instead.
        if (send_data.length == 1) {
            String error = StringUtils.bytesToHexString(send_data);
            try {
                String mfg = MyApplication.getInstance().getMfgBase();
                mfg = mfg == null ? "8000" : mfg;
                LogCollect.collectLog(MyApplication.getContext(), "0041", mfg, error + "," + CODEA + "," + CODEB + "," + VER + "," + COMM_VER + "," + s + "," + addressLen);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            throw new Exception(MyApplication.getContext().getString(R.string.error_data1) + " - " + error + " - " + VER);
        }
        String recv_data = Y15RS232.readCRC(send_data, addressLen, 1);
        recv_data = decMessage(recv_data);
        // On chip type 32, multi-byte reads outside the 2001 region go through
        // ConvertModel.ConvertBig2LittleByAddress with the mapped address. Single bytes and 2001
        // addresses are returned as read.
        if (TYPE == 32) {
            if (addressLen > 1) {
                if (!s.startsWith("2001")) {
                    return StringUtils.bytesToHexString(ConvertModel.ConvertBig2LittleByAddress(MyApplication.getContext(), StringUtils.hexStr2Bytes(recv_data), s)).toUpperCase();
                }
            }
        }
        return recv_data.toUpperCase();
    }

    /**
     * Same request, error report and decryption as readAddr0, but it never applies the chip type
     * 32 byte-order conversion.
     */
    public static String readAddrV1(String r_ad, int addressLen) throws Exception {
        String s = parseHeadR(r_ad);
        String r_len = String.format("%04X", addressLen);
        String mes = s + r_len;
        if (COMM_VER < 0 && !COMM_INITED) {
            initRead();
        }
        final byte[] send_data;
        if (COMM_VER >= START_VER) {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 10, mes, "", VER);
        } else {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 20, mes, "", VER);
        }
        if (send_data.length == 1) {
            String error = StringUtils.bytesToHexString(send_data);
            try {
                String mfg = MyApplication.getInstance().getMfgBase();
                mfg = mfg == null ? "8000" : mfg;
                LogCollect.collectLog(MyApplication.getContext(), "0041", mfg, error + "," + CODEA + "," + CODEB + "," + VER + "," + COMM_VER + "," + s + "," + addressLen);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            throw new Exception(MyApplication.getContext().getString(R.string.error_data1) + " - " + error + " - " + VER);
        }
        String recv_data = Y15RS232.readCRC(send_data, addressLen, 1);
        recv_data = decMessage(recv_data);
        return recv_data.toUpperCase();
    }

    /**
     * 读通用 和校验
     */
    public static String readAddr1(String address, String len) throws Exception {
        // The address is hex text and the length is decimal text, e.g. ("407A70", "14") reads 14
        // bytes. It returns only the data part: the reply minus its three-byte header, cut to
        // length*2 characters. The error path throws without a report.
        checkLastTime(false);
        String r_ad = String.format("%08X", Long.parseLong(address, 16));
        r_ad = parseHeadR(r_ad);
        int l = Integer.parseInt(len);
        String r_len = String.format("%04X", l);
        String mes = r_ad + r_len;
        if (COMM_VER < 0 && !COMM_INITED) {
            initRead();
        }
        final byte[] send_data;
        if (COMM_VER >= START_VER) {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 10, mes, "", VER);
        } else {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 20, mes, "", VER);
        }
        if (send_data.length == 1) {
            throw new Exception(MyApplication.getContext().getString(R.string.error_data1) + " - " + StringUtils.bytesToHexString(send_data) + " - " + VER);
        }
        String recv_data = Y15RS232.readCRC(send_data, Integer.parseInt(len), 1);
        recv_data = decMessage(recv_data);
        if (TYPE == 32) {
            if (l > 1) {
                if (!r_ad.startsWith("2001")) {
                    return StringUtils.bytesToHexString(ConvertModel.ConvertBig2LittleByAddress(MyApplication.getContext(), StringUtils.hexStr2Bytes(recv_data), r_ad)).toUpperCase().substring(6, l * 2 + 6);
                }
            }
        }
        return recv_data.toUpperCase().substring(6, l * 2 + 6);
    }

    /***
     * 写通用
     */
    public static void writeAddr1(String address, String len, String wData) throws Exception {
        // len is decimal. Data shorter than 2*len hex characters is rejected before any serial
        // traffic; longer data passes this check.
        int addressLen = Integer.parseInt(len);
        if (wData.length() < addressLen * 2) {
            throw new Exception(MyApplication.getContext().getString(R.string.data_error) + ",w");
        }
        checkLastTime(false);
        // The protect check uses the caller's unmapped address, so the protected list is matched
        // in type 15 form on every chip type. On a match the fixed protect write goes first,
        // followed by a 160 ms pause.
        if (writeProtect(Long.parseLong(address, 16), wData)) {
            writeProtectAddr();
            Thread.sleep(160);
        }
        String ad = String.format("%08X", Long.parseLong(address, 16));
        ad = parseHeadR(ad);
        String r_len = String.format("%04X", addressLen);
        // parseHeadW rewrites an address carried inside the data only when the target is the 7560
        // register; other data is sent unchanged. The write code is 11 or 21 by protocol version.
        String s = parseHeadW(ad, wData);
        String mes = ad + r_len;
        LogModel.i("YT##Y15RW", "w1 mes," + mes);
        if (COMM_VER < 0 && !COMM_INITED) {
            initRead();
        }
        final byte[] send_data;
        if (COMM_VER >= START_VER) {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 11, mes, s, VER);
        } else {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 21, mes, s, VER);
        }
        if (send_data.length == 1) {
            throw new Exception(MyApplication.getContext().getString(R.string.error_data1) + " - " + StringUtils.bytesToHexString(send_data) + " - " + VER);
        }
        LogModel.i("YT##Y15RW", "w1 s," + StringUtils.bytesToHexString(send_data));
        // decMessage throws on a negative decryption result, which is how a failed reply surfaces.
        // The decrypted text itself is not used.
        String recv_data = Y15RS232.readCRC(send_data, 5, 2);
        decMessage(recv_data);
    }

    /**
     * Same flow as writeAddr1, but with a numeric address and length and the plain idle check. It
     * returns the decrypted reply as uppercase hex.
     */
    public static String writeAddr(long address, int adLen, String wData) throws Exception {
        if (wData.length() < adLen * 2) {
            throw new Exception(MyApplication.getContext().getString(R.string.data_error) + ",w");
        }
        checkLastTime();
        if (writeProtect(address, wData)) {
            writeProtectAddr();
            Thread.sleep(160);
        }
        String ad = String.format("%08X", address);
        ad = parseHeadR(ad);
        String r_len = String.format("%04X", adLen);
        LogModel.i("YT##Y15RW", "wData1," + wData);
        String s = parseHeadW(ad, wData);
        LogModel.i("YT##Y15RW", "wData2," + s);
        String mes = ad + r_len;
        LogModel.i("YT##Y15RW", mes + "," + s);
        if (COMM_VER < 0 && !COMM_INITED) {
            initRead();
        }
        final byte[] send_data;
        if (COMM_VER >= START_VER) {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 11, mes, s, VER);
        } else {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 21, mes, s, VER);
        }
        if (send_data.length == 1) {
            throw new Exception(MyApplication.getContext().getString(R.string.error_data1) + " - " + StringUtils.bytesToHexString(send_data) + " - " + VER);
        }
        LogModel.i("YT##Y15RW", "w s," + StringUtils.bytesToHexString(send_data));
        String recv_data = Y15RS232.readCRC(send_data, 5, 2);
        return decMessage(recv_data).toUpperCase();
    }

    /**
     * Every listed address needs the protect write except in two cases: 0x4078E0 needs data
     * beginning "8004" and 0x407A70 needs data beginning "8001". For 0x407560, the "0080"/"0010"
     * test at chars 4-8 returns true early, and any other data also reaches true on the last line.
     * Unlisted addresses return false.
     */
    private static boolean writeProtect(long writeAddress, String writeData) {
        long[] protectAddress = {0x4072C0, 0x4072B0, 0x407320, 0x407350, 0x4078E0, 0x407930, 0x407A70, 0x4072E0, 0x407380, 0x4074D0, 0x40768C, 0x407560};
        for (long checkData : protectAddress) {
            if (checkData == writeAddress) {
                if (writeAddress == 0x407560 && (writeData.startsWith("0080", 4) || writeData.startsWith("0010", 4))) {
                    return true;
                }
                if (writeAddress == 0x4078E0 && !"8004".equals(writeData.substring(0, 4))) {
                    return false;
                }
                return writeAddress != 0x407A70 || "8001".equals(writeData.substring(0, 4));
            }
        }
        return false;
    }

    /**
     * Writes the fixed six bytes "8000AA55A000" (12 hex chars, matching length 0006) to
     * Y15INFO.ModeWP.AddrW, or to 0x4078F0 when that is zero. The address goes through parseHeadR,
     * but the data skips parseHeadW.
     */
    public static void writeProtectAddr() throws Exception {
        checkLastTime();
        long addr = Y15INFO.ModeWP.AddrW;
        if (addr == 0) {
            addr = 0x4078F0L;
        }
        String ad = String.format("%08X", addr);
        LogModel.i("YT##Y15RW", "protect," + ad);
        ad = parseHeadR(ad);
        String r_len = String.format("%04X", 6);
        String mes = ad + r_len;
        final String data = "8000AA55A000";
        LogModel.i("YT##Y15RW", "wp mes," + mes);
        if (COMM_VER < 0 && !COMM_INITED) {
            initRead();
        }
        final byte[] send_data;
        if (COMM_VER >= START_VER) {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 11, mes, data, VER);
        } else {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 21, mes, data, VER);
        }
        LogModel.i("YT##Y15RW", "wp s," + StringUtils.bytesToHexString(send_data));
        String recv_data = Y15RS232.readCRC(send_data, 5, 2);
        decMessage(recv_data);
    }

    /**
     * EEPROM，FLASH,G-Update, Lift,NoAutoChk 修复回复
     */
    public static String wRemedy(String data) throws Exception {
        checkLastTime();
        String recv_data = null;
        LogModel.d("YT##Y15RW", "data：" + data);
        if (data != null && !data.equals("")) {
            // data is the hex text of a whole frame whose last two bytes are room for the CRC.
            // E.g. "0102030000" gives a five-byte frame with three payload bytes copied.
            int len = data.length() / 2;
            final byte[] send_data = new byte[len];
            for (int i = 0; i < len - 2; i++) {
                send_data[i] = (byte) (Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16) & 0xff);
            }
            if (COMM_VER < 0 && !COMM_INITED) {
                initRead();
            }
            LogModel.d("YT##Y15RW", "1," + Y15RW.byteArrayToHexStr(send_data));
            if (COMM_VER >= START_VER) {
                // From START_VER up the payload is encrypted in place before the CRC is computed,
                // so the CRC covers the encrypted bytes.
                NativeHandler.EncMessage(MyApplication.getContext(), send_data, VER);
            }
            LogModel.d("YT##Y15RW", "2," + Y15RW.byteArrayToHexStr(send_data));
            // As in the handshake, the low CRC byte goes before the high one, and a 160 ms pause
            // comes before the send.
            String crcCheck = String.format("%04X", Y15RW.crcCheck(send_data));
            send_data[len - 2] = (byte) (Integer.parseInt(crcCheck.substring(2, 4), 16) & 0xff);
            send_data[len - 1] = (byte) (Integer.parseInt(crcCheck.substring(0, 2), 16) & 0xff);
            TimeUnit.MILLISECONDS.sleep(160);

            LogModel.d("YT##Y15RW", "s," + Y15RW.byteArrayToHexStr(send_data));
            recv_data = Y15RS232.readCRC(send_data, 5, 2);
        }

        return decMessage(recv_data).toUpperCase();
    }

    /**
     * EEPROM,FLASH
     */
    public static void wKey(long address, int addressLen, String wData) throws Exception {
        // Short data is padded on the right with '0' up to addressLen*2 characters, e.g. length 4
        // and "12AB" sends "12AB0000"; longer data is sent as given. There is no parseHeadW step,
        // and the reply comes from Y15RS232.writeCRC1.
        checkLastTime();
        if (writeProtect(address, wData)) {
            writeProtectAddr();
            Thread.sleep(160);
        }
        String ad = String.format("%08X", address);
        ad = parseHeadR(ad);
        String r_len = String.format("%04X", addressLen);
        StringBuilder w_data = new StringBuilder(wData);
        while (w_data.length() < addressLen * 2) {
            w_data.append("0");
        }
        String mes = ad + r_len;
        String data = w_data.toString();
        LogModel.i("YT##Y15RW", "write mes," + mes);
        if (COMM_VER < 0 && !COMM_INITED) {
            initRead();
        }
        final byte[] send_data;
        if (COMM_VER >= START_VER) {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 11, mes, data, VER);
        } else {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 21, mes, data, VER);
        }
        String recv_data = Y15RS232.writeCRC1(send_data);
        decMessage(recv_data);
    }

    /**
     * EEPROM,FLASH 重写的方式 完成写操作
     */
    public static String overhaulRW(long wAd, String wData, long rAd, int rLen) throws Exception {
        // wData must be exactly eight hex characters (four bytes); otherwise the call logs and
        // returns null without using the link. E.g. on chip type 15, wAd 0x407560, wData
        // "11223344", rAd 0x4072C0 and rLen 2 give request "004075601122" and data
        // "3344004072C00002". The message code is 12 or 22.
        if (wData == null || wData.length() != 8) {
            LogModel.i("YT##Y15RW", wAd + "," + wData);
            return null;
        }
        checkLastTime();
        String adW = String.format("%08X", wAd);
        adW = parseHeadR(adW);
        String mes = adW + wData.substring(0, 4);
        String adR = String.format("%08X", rAd);
        adR = parseHeadR(adR);
        String lenR = String.format("%04X", rLen);
        String data = wData.substring(4, 8) + adR + lenR;
        LogModel.i("YT##Y15RW", "overhaul RW mes," + mes);
        if (COMM_VER < 0 && !COMM_INITED) {
            initRead();
        }
        final byte[] send_data;
        if (COMM_VER >= START_VER) {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 12, mes, data, VER);
        } else {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 22, mes, data, VER);
        }
        LogModel.i("YT##Y15RW", "overhaul RW s," + StringUtils.bytesToHexString(send_data));
        String recv_data = Y15RS232.overhaulRead(send_data, rLen);
        return decMessage(recv_data).toUpperCase();
    }

    /**
     * EEPROM,FLASH 重写的方式 完成写操作
     */
    public static String overhaulW(long wAd, String wData, long rAd, int rLen) throws Exception {
        // Builds the same frame as overhaulRW, but the reply is read with Y15RS232.overhaulWrite.
        // The final log prints the sent frame again, not the reply.
        if (wData == null || wData.length() != 8) {
            LogModel.i("YT##Y15RW", wAd + "," + wData);
            return null;
        }
        LogModel.i("YT##Y15RW", "overhaul W start,");
        checkLastTime();
        String adW = String.format("%08X", wAd);
        adW = parseHeadR(adW);
        String mes = adW + wData.substring(0, 4);
        String adR = String.format("%08X", rAd);
        adR = parseHeadR(adR);
        String lenR = String.format("%04X", rLen);
        String data = wData.substring(4, 8) + adR + lenR;
        LogModel.i("YT##Y15RW", "overhaul W mes," + mes);
        if (COMM_VER < 0 && !COMM_INITED) {
            initRead();
        }
        final byte[] send_data;
        if (COMM_VER >= START_VER) {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 12, mes, data, VER);
        } else {
            send_data = NativeHandler.SerialMessage(MyApplication.getContext(), 22, mes, data, VER);
        }
        LogModel.i("YT##Y15RW", "overhaul W s," + StringUtils.bytesToHexString(send_data));
        String recv_data = Y15RS232.overhaulWrite(send_data, rLen);
        recv_data = decMessage(recv_data);
        LogModel.i("YT##Y15RW", "overhaul W R," + StringUtils.bytesToHexString(send_data));
        return recv_data.toUpperCase();
    }

    /**
     * Builds a 12-byte frame of four fixed header bytes, six account bytes and two CRC bytes. It
     * returns the frame as 24 uppercase hex characters.
     */
    public static String YPAD() {
        final byte[] send_data = new byte[12];
        send_data[0] = (byte) 0x59;
        send_data[1] = (byte) 0x50;
        send_data[2] = (byte) 0x41;
        send_data[3] = (byte) 0x44;
        String account = new SharedUser().getUser();
        // A null account or one shorter than five characters gets six fixed bytes. Length 5 gets
        // one leading "0", and length 7 becomes "00" plus its first four characters. Other lengths
        // are used as they are, and only the first twelve hex characters of their encoding fill
        // the six bytes.
        if (account == null || account.length() < 5) {
            send_data[4] = (byte) 0x15;
            send_data[5] = (byte) 0x09;
            send_data[6] = (byte) 0x24;
            send_data[7] = (byte) 0x00;
            send_data[8] = (byte) 0x00;
            send_data[9] = (byte) 0x01;
        } else {
            if (account.length() == 5) {
                account = "0" + account;
            } else if (account.length() == 7) {
                account = "00" + account.substring(0, 4);
            }
            String temp = StringUtils.AsciiToHex(account);
            LogModel.i("YT##Y15RW", temp);
            for (int i = 0; i < 6; i++) {
                send_data[i + 4] = (byte) (Integer.parseInt(temp.substring(i * 2, i * 2 + 2), 16) & 0xff);
            }
        }
        LogModel.i("YT##Y15RW", "pda1," + StringUtils.bytesToHexString(send_data));
        // Remaps address prefixes in the frame in place, since the returned array is the same one.
        // This happens before the CRC, so the CRC covers the remapped bytes.
        parseHeadR(send_data);
        // crcCalculate uses a different constant from crcCheck. The low byte goes into byte 10 and
        // the high byte into byte 11.
        String crc = String.format("%04X", Y15RW.crcCalculate(send_data));
        send_data[10] = (byte) (Integer.parseInt(crc.substring(2, 4), 16) & 0xff);
        send_data[11] = (byte) (Integer.parseInt(crc.substring(0, 2), 16) & 0xff);

        String pda = StringUtils.bytesToHexString(send_data);
        LogModel.i("YT##Y15RW", "pda2," + pda);
        if (pda == null) {
            throw new AssertionError();
        } else {
            return Y15RW.change(pda);
        }
    }

    /**
     * Upper-cases ASCII letters only: codes 97-122 drop by 32, e.g. 'f' (102) becomes 'F' (70).
     * Digits and other characters are kept.
     */
    private static String change(String b) {
        char[] letters = new char[b.length()];
        for (int i = 0; i < b.length(); i++) {
            char letter = b.charAt(i);
            if (letter >= 97 && letter <= 122) {
                letter -= 32;
            }
            letters[i] = letter;
        }
        return new String(letters);
    }

    /**
     * Produces eight characters, most significant bit first, e.g. 0x05 gives "00000101". (byte)
     * 0x80 gives "10000000", because masking with 1 after each shift drops the sign extension.
     */
    public static String byteToBit(byte b) {
        return "" + (b >> 7 & 0x1) + (b >> 6 & 0x1) + (b >> 5 & 0x1) + (b >> 4 & 0x1) + (b >> 3 & 0x1) + (b >> 2 & 0x1) + (b >> 1 & 0x1) + (b & 0x1);
    }

    /**
     * Two uppercase digits per byte, e.g. {0x0A, (byte) 0xF3} gives "0AF3"; masking with 0xFF
     * keeps negative bytes within 0-255. Null in gives null out.
     */
    public static String byteArrayToHexStr(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    // maps the address prefix to the one used by the current chip type
    private static String parseHeadR(String ad) {
        // Takes an eight-digit hex address. Each of three families is known by three prefixes, and
        // the current TYPE rewrites the family to its own prefix. E.g. "00407560" stays as is on
        // 15, becomes "00037560" on 20 and "2001C560" on 32. Unknown prefixes or chip types return
        // the input.
        String sAd = ad.substring(0, 4);
        switch (TYPE) {
            case 15: {
                switch (sAd) {
                    case "0020":
                    case "0600":
                    case "2003":
                        sAd = "0020" + ad.substring(4, 8);
                        break;
                    case "0040":
                    case "0003":
                    case "2002":
                        sAd = "0040" + ad.substring(4, 8);
                        break;
                    case "0080":
                    case "0010":
                    case "080F":
                        sAd = "0080" + ad.substring(4, 8);
                        break;
                    default:
                        return ad;
                }
                break;
            }
            case 20: {
                switch (sAd) {
                    case "0020":
                    case "0600":
                    case "2003":
                        sAd = "0600" + ad.substring(4, 8);
                        break;
                    case "0040":
                    case "0003":
                    case "2002":
                        sAd = "0003" + ad.substring(4, 8);
                        break;
                    case "0080":
                    case "0010":
                    case "080F":
                        sAd = "0010" + ad.substring(4, 8);
                        break;
                    default:
                        return ad;
                }
                break;
            }
            // Type 32 also splits by the fifth digit. In the 0040 family a 7 becomes "2001C" plus
            // the last three digits, and others become "2002". In the 0080 family a 0 or 1 becomes
            // "20028"/"20029", e.g. "00801234" to "20029234", and other digits stay. "080F" is not
            // listed here, so it returns unchanged.
            case 32: {
                switch (sAd) {
                    case "0020":
                    case "0600":
                    case "2003":
                        sAd = "2003" + ad.substring(4, 8);
                        break;
                    case "0040":
                    case "0003":
                    case "2002":
                        if (ad.startsWith("00407") || ad.startsWith("00037")) {
                            sAd = "2001C" + ad.substring(5, 8);
                        } else {
                            sAd = "2002" + ad.substring(4, 8);
                        }
                        break;
                    case "0080":
                    case "0010":
                        if (ad.startsWith("00800") || ad.startsWith("00100")) {
                            sAd = "20028" + ad.substring(5, 8);
                        } else if (ad.startsWith("00801") || ad.startsWith("00101")) {
                            sAd = "20029" + ad.substring(5, 8);
                        } else {
                            sAd = ad;
                        }
                        break;
                    default:
                        return ad;
                }
                break;
            }
            default:
                return ad;
        }
        return sAd;
    }

    /**
     * Rewrites the address carried in the data (hex chars 4-11, after two leading bytes), using
     * parseHeadR's family rules. This happens only when the target is the chip type's 7560
     * register; otherwise wData is returned unchanged. E.g. on type 20, "AAAA00407000" becomes
     * "AAAA00037000".
     */
    private static String parseHeadW(String ad, String wData) {
        switch (TYPE) {
            case 15: {
                if (ad.endsWith("407560")) {
                    String sAd = wData.substring(4, 8);
                    switch (sAd) {
                        case "0020":
                        case "0600":
                        case "2003":
                            sAd = "0020";
                            break;
                        case "0040":
                        case "0003":
                        case "2002":
                            sAd = "0040";
                            break;
                        case "0080":
                        case "0010":
                        case "080F":
                            sAd = "0080";
                            break;
                        default:
                            return wData;
                    }
                    sAd = wData.substring(0, 4) + sAd + wData.substring(8);
                    return sAd;
                }
                break;
            }
            case 20: {
                if (ad.endsWith("037560")) {
                    String sAd = wData.substring(4, 8);
                    switch (sAd) {
                        case "0020":
                        case "0600":
                        case "2003":
                            sAd = "0600";
                            break;
                        case "0040":
                        case "0003":
                        case "2002":
                            sAd = "0003";
                            break;
                        case "0080":
                        case "0010":
                        case "080F":
                            sAd = "0010";
                            break;
                        default:
                            return wData;
                    }
                    sAd = wData.substring(0, 4) + sAd + wData.substring(8);
                    return sAd;
                }
                break;
            }
            case 32: {
                if (ad.endsWith("2001C560")) {
                    String sAd = wData.substring(4, 8);
                    switch (sAd) {
                        case "0020":
                        case "0600":
                        case "2003":
                            sAd = "2003" + wData.substring(8);
                            break;
                        case "0040":
                        case "0003":
                        case "2002":
                            if (wData.startsWith("00407", 4) || wData.startsWith("00037", 4)) {
                                sAd = "2001C" + wData.substring(9);
                            } else {
                                sAd = "2002" + wData.substring(8);
                            }
                            break;
                        case "0080":
                        case "0010":
                        case "080F":
                            // The fifth digit plus 8 gives the type 32 prefix digit, e.g.
                            // "AAAA00801234" becomes "AAAA20029234", matching parseHeadR's "20029"
                            // for the 00801 range.
                            sAd = "2002" + (Integer.parseInt(wData.substring(8, 9)) + 8) + wData.substring(9);
                            break;
                        default:
                            return wData;
                    }
                    return wData.substring(0, 4) + sAd;
                }
                break;
            }
            default:
                break;
        }
        return wData;
    }

    /**
     * Byte-level counterpart of parseHeadR for a frame whose bytes 4-7 hold an address. For the
     * 7560 register, bytes 12-14 hold a second address. The array is changed in place and
     * returned.
     */
    private static byte[] parseHeadR(byte[] sendData) {
        switch (TYPE) {
            case 15: {
                if (sendData[4] == 0x06 && sendData[5] == 0x00) {//0600-0020
                    sendData[4] = 0x00;
                    sendData[5] = 0x20;
                }
                if (sendData[4] == 0x00 && sendData[5] == 0x03) {//0003-0040
                    sendData[4] = 0x00;
                    sendData[5] = 0x40;
                }
                if (sendData[4] == 0x00 && sendData[5] == 0x10) {//0010-0080
                    sendData[4] = 0x00;
                    sendData[5] = (byte) 0x80;
                }
                if (sendData[5] == 0x40 && sendData[6] == 0x75 && sendData[7] == 0x60 && sendData.length >= 13) {
                    if (sendData[12] == 0x06 && sendData[13] == 0x00) {//0600-0020
                        sendData[12] = 0x00;
                        sendData[13] = 0x20;
                        break;
                    }
                    if (sendData[12] == 0x00 && sendData[13] == 0x03) {//0003-0040
                        sendData[12] = 0x00;
                        sendData[13] = 0x40;
                        break;
                    }
                    if (sendData[12] == 0x00 && sendData[13] == 0x10) {//0010-0080
                        sendData[12] = 0x00;
                        sendData[13] = (byte) 0x80;
                        break;
                    }
                }
                break;
            }
            case 20: {
                if (sendData[4] == (byte) 0x00)
                    if (sendData[5] == (byte) 0x20) {//0020-0600
                        sendData[4] = 0x06;
                        sendData[5] = 0x00;
                    } else if (sendData[5] == (byte) 0x40) {//0040-0003
                        if (sendData[6] == 0x75 && sendData[7] == 0x60 && sendData.length >= 13) {
                            if (sendData[12] == 0x00 && sendData[13] == 0x20) {//0020-0600
                                sendData[12] = 0x06;
                                sendData[13] = 0x00;
                            } else if (sendData[12] == 0x00 && sendData[13] == 0x40) {//0040-0003
                                sendData[12] = 0x00;
                                sendData[13] = 0x03;
                            } else if (sendData[12] == 0x00 && sendData[13] == (byte) 0x80) {//0080-0010
                                sendData[12] = 0x00;
                                sendData[13] = 0x10;
                            }
                        }

                        if (sendData[6] == 0x71 && sendData[7] == (byte) 0xD0 && sendData.length >= 13) {
                            if (sendData[12] == 0x00 && sendData[13] == 0x20) {//0020-0600
                                sendData[12] = 0x06;
                                sendData[13] = 0x00;
                            } else if (sendData[12] == 0x00 && sendData[13] == 0x40) {//0040-0003
                                sendData[12] = 0x00;
                                sendData[13] = 0x03;
                            } else if (sendData[12] == 0x00 && sendData[13] == (byte) 0x80) {//0080-0010
                                sendData[12] = 0x00;
                                sendData[13] = 0x10;
                            }
                        }
                        sendData[5] = 0x03;
                    } else if (sendData[5] == (byte) 0x80) {//0080-0010
                        sendData[5] = 0x10;
                    }
                byteArrayToHexStr(sendData);
                break;
            }
            case 32: {
                if (sendData[4] == 0x00 && sendData[5] == 0x20 || sendData[4] == 0x06 && sendData[5] == 0x00) {//0020-2003,0600-2003
                    sendData[4] = 0x20;
                    sendData[5] = 0x03;
                } else if (sendData[4] == 0x00 && sendData[5] == 0x40 || sendData[4] == 0x00 && sendData[5] == 0x03) {//0040-2001/2002
                    // 0x70-0x7F plus 0x50 gives 0xC0-0xCF, matching the string rule, e.g. 0x75
                    // gives 20 01 C5 like "2001C5...".
                    if (sendData[6] >= 0x70 && sendData[6] <= 0x7F) {
                        sendData[4] = 0x20;
                        sendData[5] = 0x01;
                        sendData[6] = (byte) (sendData[6] + 0x50);
                    } else {
                        sendData[4] = 0x20;
                        sendData[5] = 0x02;
                    }
                    if (sendData[6] == (byte) 0xC5 && sendData[7] == 0x60 && sendData.length >= 13) {
                        if (sendData[12] == 0x00 && sendData[13] == 0x20) {//0020-2003
                            sendData[12] = 0x20;
                            sendData[13] = 0x03;
                        } else if (sendData[12] == 0x00 && sendData[13] == 0x40) {//0040-2001/2002
                            if (sendData[14] >= 0x70 && sendData[14] <= 0x7F) {
                                sendData[12] = 0x20;
                                sendData[13] = 0x01;
                                sendData[14] = (byte) (sendData[14] + 0x50);
                            } else {
                                sendData[12] = 0x20;
                                sendData[13] = 0x02;
                            }
                        } else if (sendData[12] == 0x00 && sendData[13] == (byte) 0x80) {//0080-2002
                            sendData[12] = 0x20;
                            sendData[13] = 0x02;
                            sendData[14] = (byte) (sendData[14] - 0x80);
                        }
                    }

                    if (sendData[6] == (byte) 0xC1 && sendData[7] == (byte) 0xD0) {
                        sendData[12] = 0x20;
                        sendData[13] = 0x01;
                        sendData[14] = (byte) 0xC1;

                    }
                } else if ((sendData[4] == 0x00 && sendData[5] == (byte) 0x80) || (sendData[4] == 0x00 && sendData[5] == 0x10)) {//0080-2002,0010-2002
                    sendData[4] = 0x20;
                    sendData[5] = 0x02;
                    // Subtracting 0x80 wraps within a byte, e.g. 0x12 becomes 0x92, giving 20 02
                    // 92 like the string rule's "20029...".
                    sendData[6] = (byte) (sendData[6] - 0x80);
                }
                break;
            }
            default:
                break;
        }
        return sendData;
    }

    /**
     * Below START_VER the reply is returned as received. Otherwise it is decrypted in place with
     * VER, and a negative result throws.
     */
    private static String decMessage(String message) throws Exception {//解密
        if (COMM_VER < START_VER) {
            return message;
        }
        byte[] tmp = StringUtils.hexStr2Bytes(message);
        int size = tmp.length;
        int result = NativeHandler.DecMessage(MyApplication.getContext(), tmp, VER);
        if (result < 0) {
            throw new Exception("decMessage：" + result);
        }
        // When decrypted byte 1 is 0x48 the buffer is returned whole. Otherwise the bytes at
        // indexes 2-5 are removed by shifting later bytes down, and the last four become zero,
        // keeping the length. E.g. a ten-byte reply has bytes 6-9 moved to 2-5 and then zeroed.
        if (tmp[1] == (byte) (0x48)) {
            return StringUtils.bytesToHexString(tmp);
        }
        for (int i = 2; i < (size - 4); i++) {
            tmp[i] = tmp[i + 4];
        }
        for (int i = 1; i < 5; i++) {
            tmp[size - i] = 0;
        }
        return StringUtils.bytesToHexString(tmp);
    }

    /**
     * CRC-16 over all but the last two bytes, which hold the CRC itself. It starts at 0xFFFF and
     * uses the reflected polynomial 0xA001, the CRC used by Modbus. Callers format it as four hex
     * digits and store the low byte first.
     */
    public static int crcCheck(byte[] bytes) {
        int len = bytes.length - 2;
        int reg_crc = 0xffff;
        for (int i = 0; i < len; i++) {
            reg_crc ^= bytes[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((reg_crc & 0x01) == 1) {
                    reg_crc = (reg_crc >> 1) ^ 0xa001;
                } else {
                    reg_crc = reg_crc >> 1;
                }
            }
        }
        return reg_crc;
    }

    /**
     * Same loop as crcCheck with a different constant; in this class only YPAD uses it.
     */
    private static int crcCalculate(byte[] bytes) {
        int len = bytes.length - 2;
        int reg_crc = 0xffff;
        for (int i = 0; i < len; i++) {
            reg_crc ^= bytes[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                if ((reg_crc & 0x01) == 1) {
                    reg_crc = (reg_crc >> 1) ^ 0x4144;
                } else {
                    reg_crc = reg_crc >> 1;
                }
            }
        }
        return reg_crc;
    }
}
