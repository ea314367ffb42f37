/*
 * Translates between an Android app and a controller board reached over Bluetooth, using text
 * frames of ISO-8859-1 characters wrapped in control characters and closed by a four-hex-digit
 * CRC. decode checks each incoming frame and dispatches on its command letter. The screen handlers
 * keep 16x4 and 20x8 character buffers that later row updates patch, and every result leaves as an
 * EventBus event rather than a return value. Parameter frames fill or read maps shared with the
 * rest of the app, and file frames answer from text files whose path an earlier file command
 * stored. The send methods build frames with packageFrame and hand them to the Bluetooth service,
 * either in MTU-sized pieces or as a blocking exchange.
 */
package com.garrilin.step.ttoperator.util;

import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;

import com.garrilin.step.tool.SPTool;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * The type parameter only constrains the constructor argument; the service is kept as a plain
 * BaseBtService.
 */
public class TTProtocol<T extends BaseBtService> {

    /**
     * Ten four-hex-digit key codes indexed by sendKey's keyCode, so keyCode must be 0 to 9; index
     * 0 is also sent after every key.
     */
    private static final String[] KEY_ARRAY_ELEVATOR = {"0000","0001","0002","0004","0008","0010","0020","0040","0080","0100"};
    /**
     * Length 172: decode accepts a frame of exactly this many characters even when its CRC does
     * not match.
     */
    private static final int sLENGTH = 112 + 60;
    private static final int HLENGTH = 82;
    private static final int WLENGTH = 44;
    private static final int RLENGTH = 12;
    private static final int fileLength = 49;


    /**
     * Outgoing frames are STX, ACK, payload, CRC, ETX; incoming ones must carry ESC as their
     * second character.
     */
    private static final char STX = 2;
    private static final char ETX = 3;
    private static final char ESC = 27;
    public static final char ACK = 6;

    public static final int ttCode = 0xF6;

    public static final int delay = 50;
    /**
     * Parameter addresses below this show their number on the progress screen; at or above it the
     * completion text is shown instead.
     */
    public static final int LAST_PARA_ADDRESS = 319;

    private static final String TAG = "YT**TTProtocol";

    /**
     * Parameters collected from W frames as "F<address>" to value, in arrival order; reset when
     * address 0 arrives and handed on by saveParamMap.
     */
    private Map<String, Integer> paramMap;
    /**
     * Values supplied through setWriteParamMap and read by onUploadPara to answer R frames; while
     * null, R frames get no reply.
     */
    private Map<String, Integer> writeParamMap;
    /**
     * Four large-font rows (16 characters when filled by iniBigFontBuffer) and eight small-font
     * rows of 20, kept between frames so row updates can patch them.
     */
    private StringBuffer[] bigFontBuffer = new StringBuffer[4];
    private StringBuffer[] smallFontBuffer = new StringBuffer[8];
    /**
     * Command letter of the previous decoded frame; screen handlers use it to decide whether to
     * keep or reset the buffers and whether to show or hide the graph.
     */
    private char lastCMD = 'S';
    /**
     * Last graph point posted, so an identical point from the next small-font row is not posted
     * twice.
     */
    private PointF lastPoint = new PointF();
    /**
     * Set while the board shows the activation menu; the next password screen then yields the
     * random code.
     */
    private boolean isActive = false;

    private BaseBtService btService;
    private String lastFilePath = ""; //上一个被读取的文件路径

    public TTProtocol(T btService) {
        this.btService = btService;
    }

    /**
     * load is the whole frame: index 1 must be ESC, index 2 is the command, and the last five
     * characters are four CRC hex digits plus one closing character. The CRC covers everything
     * from the command up to the CRC and is compared case-insensitively. Frames with an unknown
     * command are checked but ignored, yet still become lastCMD.
     */
    public void decode(String load) {
        if (load.charAt(1) != ESC) {
            return;
        }
        Log.e("接收到主板数据", "处理" + load);
        int length = load.length();
        String calcCRC = calcCRC(load.substring(2, load.length() - 5));
        String receiveCRC = load.substring(load.length() - 5, load.length() - 1);

        // A frame is dropped only when its CRC differs and its length is also not sLENGTH.
        if (!calcCRC.equalsIgnoreCase(receiveCRC) && length != sLENGTH) {
            /*
            * 接收的数据校验失败
            * */
            Log.e("TAGGG","接收到主板数据"+calcCRC.equalsIgnoreCase(receiveCRC));
            Log.e("TAGGG","接收到主板数据"+length);
            return;
        }
        char cmd = load.charAt(2);
        switch (cmd) {
            case 'S':
                onLargeFontScreen(load);
                break;
            case 's':
                onSmallFontScreen(load);
                break;
            case 'H':
                onLargeFontRow(load);
                break;
            case 'h':
                onSmallFontRow(load);
                break;
            case 'r':
                onDownParamExcel(load);
                break;
            case 'W':
                onDownloadPara(load);
                break;
            case 'R':
                onUploadPara(load);
                break;
            case 'Y':
                //对参数预备(等待动画)
                paramPrepare(load);
                break;
            case 'g':
                //文件读取
                delaFlash(load);
                break;
            case 'v':
                //文件写入
                writeFlash(load);
                break;
        }
        // Recorded after the handler runs, so every handler sees the previous command in lastCMD.
        lastCMD = cmd;

    }

    /**
     * CRC-16 with polynomial 0x1021 and initial value 0, feeding each byte most significant bit
     * first: when the data bit differs from the register's top bit, the register is shifted left
     * and XORed with 0x1021, otherwise only shifted. Characters are taken as ISO-8859-1 bytes, so
     * any character above 0xFF counts as '?'.
     */
    public static String calcCRC(String content) {
        int crc = 0;
        byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < bytes.length; i++) {
            // Bytes above 0x7F are sign-extended here, but only their low eight bits are ever
            // read.
            int b = bytes[i];
            for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                boolean bit = (b >> (7 - bitIndex) & 1) == 1;
                boolean highBit = (crc >> 15 & 1) == 1;
                // crc is an int and grows past 16 bits; only the low 16 bits matter at the end.
                crc <<= 1;
                if (bit ^ highBit) {
                    crc ^= 0x1021;
                }
            }
        }
        // The low 16 bits are XORed with 0x8404 and printed as four upper-case hex digits; & binds
        // tighter than ^, so the mask on 0x8404 changes nothing.
        return String.format("%04X", (crc & 0xffff) ^ 0x8404 & 0xffff);
    }

    /**
     * Appends a code to the payload: a digit 0 to 9 goes through ByteUtil.asciiToHex, -1 adds
     * nothing, and any other value adds the single character whose code is its low byte, e.g. 0xF6
     * adds one character of value 0xF6. The CRC covers payload and code together.
     */
    private static String packageFrame(String load, int ttCode) {
        StringBuilder builder = new StringBuilder();
        builder.append(load);
        try {
            if (ttCode >= 0 && ttCode <= 9) {
                builder.append(ByteUtil.asciiToHex(String.valueOf(ttCode)));
            } else if (ttCode != -1) {
                byte[] data = new byte[1];
                data[0] = (byte) (ttCode & 0xff);
                String cmdCode = new String(data, StandardCharsets.ISO_8859_1);
                builder.append(cmdCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String s = builder.toString();
        Log.e("TAGGG", "load===" + s);
        return STX + "" + ACK + s + calcCRC(s) + "" + ETX;
    }

    /**
     * Reverses the order of two-character groups, turning little-endian hex into normal order and
     * back, e.g. "2C01" becomes "012C"; with an odd length the first character is dropped.
     */
    private String swapStr(String oldStr) {
        int length = oldStr.length();
        StringBuffer buffer = new StringBuffer(length);
        for (int i = length - 2; i >= 0; i = i - 2) {
            buffer.append(oldStr, i, i + 2);
        }
        return buffer.toString();
    }

    /**
     * Resets every row to 16 spaces so a row update can replace from any column up to 16.
     */
    private void iniBigFontBuffer() {
        String space = "                ";
        for (int i = 0; i < 4; i++) {
            bigFontBuffer[i] = new StringBuffer(space);
        }
    }

    private void iniSmallFontBuffer() {
        String space = "                    ";
        for (int i = 0; i < 8; i++) {
            smallFontBuffer[i] = new StringBuffer(space);
        }
    }

    /**
     * H frame: char 3 is a hex digit halved to give the row (e.g. '6' gives row 3), chars 4-5 the
     * column, 6-7 the text length, char 8 the showLight value, 9-10 the selected item, and the row
     * text starts at 11.
     */
    private void onLargeFontRow(String load) {
        int curY = Integer.parseInt(load.substring(3, 4), 16) / 2;
        int curX = Integer.parseInt(load.substring(4, 6), 16);
        int dataLength = Integer.parseInt(load.substring(6, 8), 16);
        int curShowLight = Integer.parseInt(load.substring(8, 9), 16);
        int curShowCur = Integer.parseInt(load.substring(9, 11), 16);

        Point curItSelect = new Point(curShowCur, curY);

        String rowText = load.substring(11, dataLength + 11);

        if (lastCMD != 'S' && lastCMD != 'H') {
            iniBigFontBuffer();
        }

        // Replaces from the column to the end of the row, so the row ends with rowText; the row
        // must already hold at least curX characters.
        bigFontBuffer[curY].replace(curX, bigFontBuffer[curY].length(), rowText);
        //Last 4
        StringBuilder truncatedRows = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Each row holds one char per received byte; re-reading those bytes as GBK turns byte
            // pairs into Chinese characters.
            byte[] data = bigFontBuffer[i].toString().getBytes(Charset.forName("ISO-8859-1"));
            truncatedRows.append(new String(data, Charset.forName("GBK")));
            if (i < 3) {
                truncatedRows.append("\n");
            }
        }

        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('H', truncatedRows.toString(), curShowLight, curItSelect));
    }

    /**
     * h frame: char 3 is the row (not halved), 4-5 the column, 6-7 the text length, 8-9 the graph
     * x value, and the row text starts at 12.
     */
    private void onSmallFontRow(String load) {
        //小屏换行
        int curRol = Integer.parseInt(load.substring(3, 4), 16);
        int curColX = Integer.parseInt(load.substring(4, 6), 16);
        int dataLength = Integer.parseInt(load.substring(6, 8), 16);
        int trueCurX = Integer.parseInt(load.substring(8, 10), 16);

        String rowText = load.substring(12, dataLength + 12);
        //适配图表速度 以及时间的改变
        Integer.parseInt(load.substring(10, 12), 16);
        float pv = 0;
        try {
            // Chars 18-22, inside the row text, are read as a decimal number; on failure pv stays
            // 0. E.g. " 1.25" gives pv 1.25 and a graph y of 1250.
            pv = Float.parseFloat(load.substring(18, 23).trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        float speedTemp = pv * 1000;
        PointF curPoint = new PointF(trueCurX, speedTemp);

        if (lastCMD != 's' && lastCMD != 'h') {
            iniSmallFontBuffer();
        }

        //show graph
        if (lastCMD != 'h') {
            // Posted only on entering small-font row mode, so the graph is switched on once per
            // run of h frames.
            EventBus.getDefault().post(new Event.OnVisibleChangeEvent(true));
        }
        // PointF.equals compares both coordinates, so repeated rows with the same x and value add
        // no point.
        if (!curPoint.equals(lastPoint)) {
            EventBus.getDefault().post(new Event.OnAddPointEvent(curPoint, rowText));
        }
        lastPoint = curPoint;

        smallFontBuffer[curRol].replace(curColX, smallFontBuffer[curRol].length(), rowText);
        //Last 8
        StringBuilder truncatedRows = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            byte[] data = smallFontBuffer[i].toString().getBytes(Charset.forName("ISO-8859-1"));
            truncatedRows.append(new String(data, Charset.forName("GBK")));
            if (i < 7) {
                truncatedRows.append("\n");
            }
        }

        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('h', truncatedRows.toString()));
    }

    /**
     * S frame: char 3 is the showLight value, char 4 a hex digit halved into the cursor row, 5-6
     * the cursor column, and the screen text runs from 7 up to the CRC.
     */
    private void onLargeFontScreen(String load) {
        String rowText = load.substring(7, load.length() - 5);
        StringBuilder screenMessage = new StringBuilder();
        if (lastCMD != 'S' && lastCMD != 'H') {
            iniBigFontBuffer();
        }
        //not show graph
        if (lastCMD == 'h') {
            // Leaving small-font row mode hides the graph again.
            EventBus.getDefault().post(new Event.OnVisibleChangeEvent(false));
        }
        // Text is cut into 16-character rows and must be at most 64 characters; e.g. 40 characters
        // give two full rows, the last 8 characters are dropped, and rows 2 and 3 are emptied.
        int length = rowText.length() / 16;
        for (int i = 0; i < length; i++) {
            bigFontBuffer[i] = new StringBuffer(rowText.substring(i * 16, i * 16 + 16));
        }
        for (int i = length; i < 4; i++) {
            bigFontBuffer[i] = new StringBuffer();
        }
        int showLight = Integer.parseInt(load.substring(3, 4), 16);
        int curY = Integer.parseInt(load.substring(4, 5), 16) / 2;
        int curX = Integer.parseInt(load.substring(5, 7), 16);

        //Inverse selection
        Point curItSelect = new Point(curX, curY);

        for (int i = 0; i < 4; i++) {
            if (bigFontBuffer[i] == null) {
                bigFontBuffer[i] = new StringBuffer();
            }
            byte[] data = bigFontBuffer[i].toString().getBytes(Charset.forName("ISO-8859-1"));
            screenMessage.append(new String(data, Charset.forName("GBK")));
            if (i < 3) {
                screenMessage.append("\n");
            }
        }


        //进入激活界面时获取随机码
        String[] arrayMessage = screenMessage.toString().split("\n", -1);
        // Second half of a two-screen sequence: an earlier screen set isActive, and when the
        // password screen follows, its fourth row is posted as the random code and the flag is
        // cleared.
        if (isActive && (arrayMessage[0].contains("输入密码") || arrayMessage[0].contains("LOGIN IN"))) {
            String random = arrayMessage[3].trim();
            isActive = false;
            EventBus.getDefault().post(new Event.OnActivation(random, 0xF6));
        }

        // While the flag is set it stays set until a password screen appears; otherwise each
        // screen re-tests for the activation menu, with 功能/Func on row 0 and Activation/激活 on row
        // 2, or Activation/激活 on row 3.
        if (!isActive) {
            boolean activeStart = (arrayMessage[0].contains("功能") || arrayMessage[0].contains("Func")) && (arrayMessage[2].contains("Activation") || arrayMessage[2].contains("激活"));
            activeStart = activeStart || arrayMessage[3].contains("Activation") || arrayMessage[3].contains("激活");
            if (activeStart) {
                isActive = true;
            } else {
                isActive = false;
            }
        }

        //特殊字符处理
        for (int i = 0; i < screenMessage.length(); i++) {
            //向下
            if ("]".equals(screenMessage.substring(i, i + 1))) {
                // One-for-one replacement keeps the length, so the loop index stays valid.
                screenMessage.replace(i, i+1, "↓");
            }  else if ("[".equals(screenMessage.substring(i, i + 1))) {//向上
                screenMessage.replace(i, i+1, "↑");
            }
        }

        Log.e("接收到主板数据",screenMessage.toString());
        // Screens whose trimmed text has 15 characters or fewer are not posted at all.
        if (screenMessage.toString().trim().length()>15){
            EventBus.getDefault().post(new Event.OnLcdDisplayEvent('S', screenMessage.toString(), showLight, curItSelect));
        }
    }

    /**
     * s frame: same header as S but the row is not halved, and exactly 160 characters from index 7
     * fill eight 20-character rows, so the frame must be at least 167 characters long.
     */
    private void onSmallFontScreen(String load) {
        String rowText = load.substring(7, 167);

        if ((lastCMD != 's') && (lastCMD != 'h')) {
            iniSmallFontBuffer();
        }

        for (int i = 0; i < 8; i++) {
            smallFontBuffer[i] = new StringBuffer(rowText.substring((20 * i) + 0, (20 * i) + 20));
        }

        int showLight = Integer.parseInt(load.substring(3, 4), 16);
        int curY = Integer.parseInt(load.substring(4, 5), 16);
        int curX = Integer.parseInt(load.substring(5, 7), 16);

        //Inverse selection
        Point curItSelect = new Point(curX, curY);

        StringBuilder screenMessage = new StringBuilder();

        for (int i = 0; i < 8; i++) {
            byte[] data = smallFontBuffer[i].toString().getBytes(Charset.forName("ISO-8859-1"));

            screenMessage.append(new String(data, Charset.forName("GBK")));
            if (i < 7) {
                screenMessage.append("\n");
            }
        }

        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('s', screenMessage.toString(), showLight, curItSelect));
    }

    /**
     * Forwards the whole r frame, checksum included, to whichever subscriber handles it.
     */
    private void onDownParamExcel(String load) {
        //参数对照表下载
        EventBus.getDefault().post(new Event.DownParamExcel(load));
    }

    /**
     * W frame: chars 3-6 are the address as little-endian hex, 7-8 a byte count, and each
     * parameter follows as four little-endian hex digits. E.g. header "0A0108" gives address 266
     * and four parameters stored as F266 to F269.
     */
    private void onDownloadPara(String load) {
        //参数下载
        int curParaNumber = Integer.parseInt(load.substring(5, 7) + load.substring(3, 5), 16);
        // Address 0 starts a new download, dropping anything collected before.
        if (curParaNumber == 0) {
            paramMap = new LinkedHashMap<>();
        }
        if (paramMap == null) {
            paramMap = new LinkedHashMap<>();
        }

        int curParaCount = Integer.parseInt(load.substring(7, 9), 16) / 2;
        for (int i = 0; i < curParaCount; i++) {

            String key = String.format("F%d", curParaNumber + i);
            int value = Integer.parseInt(swapStr(load.substring((i * 4) + 9, (i * 4) + 13)), 16);
            paramMap.put(key, value);
        }

        // The six header characters go back in the event so the reply can echo them.
        String txData = load.substring(3, 9);
        StringBuilder builder = new StringBuilder();
        // Rows 0 and 1 of the large-font screen stay on top of the progress text.
        for (int i = 0; i < 2; i++) {
            byte[] data = bigFontBuffer[i].toString().getBytes(Charset.forName("ISO-8859-1"));
            builder.append(new String(data, Charset.forName("GBK"))).append("\n");
        }
        builder.append(MyApplication.getInstance().getApplicationContext().getString(R.string.display_downloading)).append("\n");
        if (curParaNumber < LAST_PARA_ADDRESS) {
            // "% 4d" pads the number to four columns, e.g. 12 shows as "F  12".
            builder.append(String.format("     F% 4d      ", curParaNumber));
        } else {
            builder.append(MyApplication.getInstance().getApplicationContext().getString(R.string.display_complete));
        }

        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('W', builder.toString(), txData));
    }

    /**
     * Posts a copy because clearMap then empties and drops paramMap, so the posted map is never
     * the one being cleared. Does nothing when nothing was collected.
     */
    public void saveParamMap() {
        if (paramMap == null || paramMap.isEmpty()) {
            return;
        }
        Map<String, Integer> saveParam = new LinkedHashMap<>();
        saveParam.putAll(paramMap);
        EventBus.getDefault().post(saveParam);
        clearMap();
    }

    public void clearMap() {
        if (paramMap != null) {
            paramMap.clear();
            paramMap = null;
        }
    }

    public void setWriteParamMap(Map<String, Integer> writeParamMap) {
        this.writeParamMap = writeParamMap;
    }

    /**
     * R frame: same header as W; the reply appends each requested value from writeParamMap as four
     * little-endian hex digits, e.g. 300 becomes "2C01". If any requested parameter is absent,
     * nothing is posted.
     */
    private void onUploadPara(String load) {

        if (writeParamMap == null) {
            return;
        }

        int curParaNumber = Integer.parseInt(load.substring(5, 7) + load.substring(3, 5), 16);

        int curParaCount = Integer.parseInt(load.substring(7, 9), 16) / 2;

        StringBuffer extraData = new StringBuffer(load.substring(3, 9));

        boolean isAllInRange = true;
        for (int i = 0; i < curParaCount; i++) {
            String key = String.format("F%d", curParaNumber + i);
            Integer value = writeParamMap.get(key);
            if (value == null) {
                isAllInRange = false;
                break;
            }
            extraData.append(swapStr(String.format("%04X", value)));
        }
        if (!isAllInRange) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            byte[] data = bigFontBuffer[i].toString().getBytes(Charset.forName("ISO-8859-1"));
            builder.append(new String(data, Charset.forName("GBK"))).append("\n");
        }
        builder.append(MyApplication.getInstance().getApplicationContext().getString(R.string.display_uploading)).append("\n");
        if (curParaNumber < LAST_PARA_ADDRESS) {
            builder.append(String.format("     F% 4d      ", curParaNumber));
        } else {
            builder.append(MyApplication.getInstance().getApplicationContext().getString(R.string.display_complete));
        }
        Log.e("TAGGG","接收的数据："+builder.toString());
        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('R', builder.toString(), extraData.toString()));
    }

    //对参数预备(等待动画)
    public void paramPrepare(String load) {
        // The extra data is the command letter and the character after it; the screen keeps the
        // top two large-font rows.
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < 2; i++) {
            byte[] data = bigFontBuffer[i].toString().getBytes(Charset.forName("ISO-8859-1"));
            builder.append(new String(data, Charset.forName("GBK"))).append("\n");
        }

        StringBuffer buffer = new StringBuffer(load.substring(2, 4));

        builder.append(MyApplication.getInstance().getApplicationContext().getString(R.string.down_prepare));
        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('Y', builder.toString(), buffer.toString()));
    }

    /*flash读写等各种操作*/
    public void delaFlash(String load) {

        //解析第二指令
        int secondOrder = Integer.parseInt(load.substring(3, 4));
        // Sub-command is the decimal digit at char 3; 0 and 2 both go to readAllTxt, which reports
        // a file size only for 2, and other digits get no reply. A non-digit throws here.
        switch (secondOrder) {
            case 0:
            case 2:
                readAllTxt(load);
                break;
            case 1:
                //分段专用 拷贝指定文件的参数内容到板子上
                ttCopyToBord(load);
                break;
            case 3:
                //分段专用 读取指定文件的参数内容
                readFile(load);
                break;
            case 4:
                //拷贝
                copyTTToBord(load);
                break;
            case 5:
                copyBordToTT(load);
                break;
        }


    }

    //读取指定文件的参数内容
    public void readFile(String load) {

        // Echoes chars 3-8; the line index is chars 5-8 as little-endian hex, e.g. "0500" gives 5.
        StringBuilder data = new StringBuilder(load.substring(3, 9));
        int index = Integer.parseInt(load.substring(7, 9) + load.substring(5, 7), 16);
        // Reads the file chosen by the last readAllTxt with sub-command 2.
        List<String> strings = FileUtils.readText(this.lastFilePath);
        String value = "";
        for (String string: strings) {
            if (string.startsWith("F" + index)) {
                value = string;
                break;
            }
        }
        if (!TextUtils.isEmpty(value)) {
            // The decimal after '=' (with ';' removed) becomes four little-endian hex digits, e.g.
            // "F5=300;" gives "2C01"; with no matching line only the header is sent.
            data.append(swapStr(String.format("%04X", Integer.parseInt(value.replaceAll(";","").split("=")[1]))));
        }
        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('g', "", data.toString()));

    }

    //回复文件写入指令
    public void writeFlash(String load) {
        // Echoes the six characters after the command as the reply.
        StringBuilder data = new StringBuilder(load.substring(3, 9));
        Integer.parseInt(load.substring(9, 13));

        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('v', "", data.toString()));
    }

    //分段专用 拷贝指定文件内容到板子上
    public void ttCopyToBord(String load) {
        // Same lookup as readFile, but the echoed header is chars 5-10 and the reply goes out as
        // G.
        StringBuilder data = new StringBuilder(load.substring(5, 11));
        int index = Integer.parseInt(load.substring(7, 9) + load.substring(5, 7), 16);
        List<String> strings = FileUtils.readText(this.lastFilePath);
        String value = "";
        for (String string: strings) {
            if (string.startsWith("F" + index)) {
                value = string;
                break;
            }
        }
        if (!TextUtils.isEmpty(value)) {
            data.append(swapStr(String.format("%04X", Integer.parseInt(value.replaceAll(";","").split("=")[1]))));
        }
        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('G', "", data.toString()));
    }

    //读取指定txt文件的行数
    public void readAllTxt(String load) {
        // The reply starts with the sub-command digit; for 0 it is sent alone.
        StringBuilder data = new StringBuilder(load.substring(3, 4));
        //匹配是哪种指令
        if (data.toString().equals("2")) {
            //存储文档名称
            String fileName = load.substring(4, load.length() - 5);
            if (isRelativeWithinBase(fileName)) {
                this.lastFilePath = fileName + ".txt";
                //插入文件的行数
                data.append(swapStr(String.format("%04X", FileUtils.readText(this.lastFilePath).size())));
            } else {
                // A rejected name clears the stored path and reports zero lines.
                this.lastFilePath = "";
                data.append(swapStr(String.format("%04X", 0)));
            }
        }
        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('g', "", data.toString()));
    }

    /**
     * Refuses names that start with a slash or backslash, contain a colon, or have a ".." segment
     * after trimming, e.g. "a/b" passes and "a/../b" does not.
     */
    private static boolean isRelativeWithinBase(String path) {
        if (path.startsWith("/") || path.startsWith("\\") || path.contains(":")) {
            return false;
        }
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part.trim())) {
                return false;
            }
        }
        return true;
    }

    //分段专用 读取某个文件夹下的文件列表 返回数据[文件]|目标文件所在文件夹
    public void copyTTToBord(String load) {

        // Char 4 picks listing directories (0) or files in one directory (1); the reply starts
        // with chars 3-4.
        int order = Integer.parseInt(load.substring(4, 5));

        StringBuilder data = new StringBuilder(load.substring(3, 5));

        //本地txt文件夹列表
        String file1Name = "";
        String file2Name = "";
        List<String> directorys = FileUtils.getDirectoryList("", FileUtils.TYPE_DIRECTORY);
        if (order == 0) {
            //列出文件夹
            //获取index
            int indexS = Integer.parseInt(load.substring(5, 7), 16);
            // Takes at most two names starting at indexS; an index at or past the end leaves both
            // empty.
            for (int i = indexS; i < directorys.size(); i++) {
                if (TextUtils.isEmpty(file1Name)) {
                    file1Name = directorys.get(i);
                } else if (TextUtils.isEmpty(file2Name)) {
                    file2Name = directorys.get(i);
                } else {
                    break;
                }
            }
        } else if (order == 1) {
            //列出文件夹下的文件
            int directory = Integer.parseInt(load.substring(7, 9));
            int indexS = Integer.parseInt(load.substring(5, 7));
            if (directory < directorys.size()) {
                List<String> fileLists = FileUtils.getDirectoryList(directorys.get(directory), FileUtils.TYPE_FILE);
                for (int i = indexS; i < fileLists.size(); i++) {
                    if (TextUtils.isEmpty(file1Name)) {
                        file1Name = fileLists.get(i);
                    } else if (TextUtils.isEmpty(file2Name)) {
                        file2Name = fileLists.get(i);
                    } else {
                        break;
                    }
                }
            }
        }
        // One flag per name, "F" when present and "0" when missing.
        if (TextUtils.isEmpty(file1Name)) {
            data.append("0");
        } else {
            data.append("F");
        }

        if (TextUtils.isEmpty(file2Name)) {
            data.append("0");
        } else {
            data.append("F");
        }

        // The second name comes first; e.g. names B and C give "FFC/B/", and no names give "00//".
        data.append(file2Name + "/");
        data.append(file1Name + "/");

        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('g', "", data.toString()));
    }

    //回复板子到TT的拷贝指令
    public void copyBordToTT(String load) {
        // Reply is char 3 alone, with "01" appended when char 4 is 5.
        int order = Integer.parseInt(load.substring(4, 5));
        StringBuilder data = new StringBuilder(load.substring(3, 4));
        if (order == 5) {
            data.append("01");
        }
        EventBus.getDefault().post(new Event.OnLcdDisplayEvent('g', "", data.toString()));
    }

    /*===============================================================
    --------------------------send
    =================================================================*/
    public String sendInitial(String frame, boolean isLockDpw, int ttCode, long delay) {
        // Always packs with 0xF6; 'E' is appended to the frame text when isLockDpw is set.
        return writeCode(packageFrame(isLockDpw ? frame + 'E' : frame, 0xF6), delay);
    }

    public void sendHeartbeat(int ttCode) {
        //发送心跳
        write(packageFrame("J", ttCode));
    }

    public void sendKey(int keyCode, int ttCode) {
        // Stored level defaults to 1 and is mapped by (level XOR 3) + 1: 1 sends 3, 2 sends 2, 3
        // sends 1.
        int nowLevel = (int) SPTool.get(MyApplication.getInstance().getApplicationContext(), "Authlevel", 1);
        nowLevel = (nowLevel ^ 3) + 1;
        //发送键盘指令
        String frame = packageFrame("K" + KEY_ARRAY_ELEVATOR[keyCode] + nowLevel, ttCode);
        frame += packageFrame("K" + KEY_ARRAY_ELEVATOR[0] + nowLevel, ttCode);
        write(frame);
    }

    public void sendWriteReply(String rowText, int ttCode) {
        write(packageFrame("W" + rowText, ttCode));
    }

    public void sendReadReply(String rowText, int ttCode) {
        write(packageFrame("R" + rowText, ttCode));
    }

    public void sendParamPrepare(String rowText, int ttCode) {
    }

    public void sendFileRead(String rowText, int ttCode) {
        write(packageFrame("g" + rowText, ttCode));
    }

    public void sendTTWrite(String rowText, int ttCode) {
        write(packageFrame("G" + rowText, ttCode));
    }

    public void sendTTRead(String rowText, int ttCode) {
        write(packageFrame("v" + rowText, ttCode));
    }

    public void sendToolr(String rowText, int ttCode) {
        String frame = packageFrame("r"+rowText, ttCode);
        Log.e("TAGGG","write="+frame);
        write(frame);
    }

    /**
     * Blocks in writeSync; returns the reply decoded with the platform charset, the text "null"
     * when no bytes came back, or Java null when writing throws.
     */
    public String writeCode(String frame, long delay) {
        try {
            byte[] bytes = btService.writeSync(frame.getBytes("ISO-8859-1"), delay);
            String responseBytes = "null";
            if (bytes != null) {
                responseBytes = new String(bytes);
                Log.e("TAGGG","result="+responseBytes);
            }else {
                Log.e("TAGGG","result=null");
            }
            return responseBytes;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAGGG","error="+e.getCause());
            Log.e("TAGGG","error="+e.getMessage());
            return null;
        }
    }

    /**
     * Splits the frame into mtu-sized pieces, e.g. 45 bytes with mtu 20 go as 20, 20 and 5; mtu
     * must be above zero.
     */
    public void write(String frame) {
        int mtu = btService.mtu;
        byte[] bytes = frame.getBytes(StandardCharsets.ISO_8859_1);
        int n = bytes.length / mtu;
        int r = bytes.length % mtu;
        for (int i = 0; i < n; i++) {
            byte[] content = new byte[mtu];
            System.arraycopy(bytes, i * mtu, content, 0, content.length);
            btService.writeByte(content);
        }
        // When the length is a multiple of mtu this last piece is empty and is still written.
        byte[] content = new byte[r];
        System.arraycopy(bytes, n * mtu, content, 0, content.length);
        // Only the last piece's result is logged.
        boolean b = btService.writeByte(content);
        Log.e("TAGGG","接收到主板数据:发送指令==="+b);
    }
    /**
     * Packs with Protocol.packageFrame and tries writeSync up to three times, with 300 as its
     * delay argument, until a reply arrives. An onSuccess that throws is followed by onError;
     * onComplete follows either path unless packing throws first.
     */
    public void write(String orderAscii,CallBack callBack) {

        try {
            //打包
            String write = Protocol.packageFrame(orderAscii);
            LogModel.i(TAG, write);
            byte[] read = null;

            //使用帧发送, 最多重试3次
            for (int i =0;i<3;i++){
                 read = btService.writeSync(write.getBytes(StandardCharsets.ISO_8859_1), 300);
                LogModel.i(TAG,StringUtils.bytesToHexString(read));
                if (read != null) {
                    break;
                }
            }

            if (read!=null){
                try {
                    callBack.onSuccess(read);
                }catch (Exception e){
                    e.printStackTrace();
                    callBack.onError();
                }
            }else {
                callBack.onError();
            }
            callBack.onComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks reported by write(String, CallBack) for one framed exchange.
     */
    public interface CallBack {
        void onStart();
        void onSuccess(byte[] response);
        void onError();
        void onComplete();
    }


}
