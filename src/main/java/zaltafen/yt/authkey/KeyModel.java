package zaltafen.yt.authkey;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytentann.YTANNSet;
import zaltafen.yt.ytentann.YTMPUCheck;
import zaltafen.yt.ytentann.models.KeyInModel;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytpda.MTDBSave;

/**
 * Controller key work shared by the ENT (09) and Y15 tools: the key refresh done on every connect
 * (refreshEnt / refreshY15, "OK" or the reason shown with K011), keying a confirmation code into
 * the controller (inputEnt / inputY15) and re-fetching and writing the ENT authorisation data
 * (refresh09 / input09). Nothing here grants anything by itself: each result comes from what the
 * controller or the code server answers.
 */
public class KeyModel {

    private static final String TAG = "YT**KeyModel";
    private static final String HEX = "^[0-9A-F]+$";

    /** Y15 key block: auth program CRC (407A60-61), auth state (407A63) ... */
    private static final long Y15_KEY_BLOCK = 0x407A60L;
    /** Y15 key mailbox: "A55A" + tool id, "8001" + code (protected write). */
    private static final long Y15_KEY_MAILBOX = 0x407A70L;
    /** Y15 code table (shown by Y15PWDActivity). */
    private static final long Y15_CODE_TABLE = 0x407B00L;

    private static boolean portReady() {
        ISerialPort port = MyApplication.getInstance().getSerialPort();
        return port != null && port.getConnectionStatus();
    }

    // ------------------------------------------------------------------ ENT (09)

    /**
     * Key refresh of the ENT MPU, run after connecting and before the menu (EntMain, EntAnn,
     * ReadActivity, Read09Fragment). Reads and checks the lift number, opens the MPU password
     * (EntRW.writeProtect) and reads the authorisation bytes. Returns "OK", or the reason, when:
     * there is no port, the number is invalid, or on a new MPU of a delivered lift the
     * authorisation data reads 55 AA 00 at E190-E192 (the state EntAnnActivity answers with K011
     * and a re-fetch of the authorisation).
     */
    public static String refreshEnt(Context context) {
        try {
            if (!portReady()) {
                return context.getString(R.string.click_con_button);
            }
            String mfg = EntModel.getNumEnt();
            LogModel.i(TAG, "refreshEnt mfg," + mfg);
            EntRW.writeProtect();
            Thread.sleep(100);
            if (YTMPUCheck.isNewVer()) {
                String e190 = EntRW.read("E190", 3, 150);
                boolean delivered = YTMPUCheck.isDelivery();
                LogModel.i(TAG, "refreshEnt E190," + e190 + ",delivered," + delivered);
                if ("55AA00".equals(e190) && delivered) {
                    return "E190:" + e190;
                }
            }
            return "OK";
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            return e.toString();
        }
    }

    /** As inputEnt(Context,String,String,Handler) without progress messages. */
    public static boolean inputEnt(Context context, String mfg, String code) throws Exception {
        return inputEnt(context, mfg, code, null);
    }

    /**
     * Keys the 6- or 12-digit confirmation code into the ENT MPU on the panel in mode 59, as a
     * technician would: MODE 59, ENTER, the digits (12 digits in two rounds of 6, then LEFT), ENTER.
     * The MPU takes the code only if E150 (送锁钥匙) changes, which is the result returned.
     * Returns false without keying when the code is not 6/12 hex digits or the connected lift is
     * not mfg. The attempt is recorded in upload_input_pwd (state 1 taken, 0 refused).
     * handler, if given, gets a message 90 with a progress text.
     */
    public static boolean inputEnt(Context context, String mfg, String code, Handler handler) throws Exception {
        if (TextUtils.isEmpty(code) || (code.length() != 6 && code.length() != 12)) {
            return false;
        }
        code = code.toUpperCase();
        if (!Pattern.matches(HEX, code)) {
            return false;
        }
        String readMfg = EntModel.getNumEnt();
        if (mfg == null || !mfg.equals(readMfg)) {
            LogModel.i(TAG, "inputEnt mfg," + mfg + "," + readMfg);
            return false;
        }
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(90, "MODE 59 ..."));
        }
        String keyFor = EntRW.read("E150", 2, 150);
        EntRW.writeProtect();
        Thread.sleep(100);
        KeyInModel.MODE("59");
        KeyInModel.Enter();
        Thread.sleep(500);
        YTANNSet.ValueSet(code.substring(0, 6), "000000");
        if (code.length() == 12) {
            Thread.sleep(500);
            YTANNSet.ValueSet(code.substring(6, 12), "000000");
            Thread.sleep(500);
            KeyInModel.LEFT();
        }
        KeyInModel.Enter();
        // Gives the panel a second to act on the code before E150 is read back.
        Thread.sleep(1000);
        String keyThis = EntRW.read("E150", 2, 150);
        boolean taken = !keyFor.equals(keyThis);
        LogModel.i(TAG, "inputEnt E150," + keyFor + "->" + keyThis);
        try {
            String crc = EntRW.read("2707", 2, 120);
            String sort = EntRW.read("2715", 1, 80);
            new MTDBSave(context, mfg, "", code, "", crc, sort, taken ? "1" : "0").save_input_pwd();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
        }
        return taken;
    }

    /**
     * Asks the code server (authGenerate) for new ENT authorisation data. json is the request built
     * by the caller (mfg, empl, form_id mobile_recreate, data = the controller's read_code_data).
     * Returns {result:Boolean, info:String}: on status "0" result true and info the authorisation
     * code; otherwise result false and info the server message and status. A reply whose data
     * names another lift, authcrc or MPU version than the ones given is refused.
     */
    public static Map<String, Object> refresh09(Context context, String mfg, String authcrc, String mpuver,
                                                String json) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", false);
        try {
            String mess = KeyHttp.authGenerate(context, json);
            LogModel.i(TAG, "refresh09," + mess);
            if (mess == null) {
                map.put("info", context.getString(R.string.service_data_null));
                return map;
            }
            JSONObject jsonObject = JSON.parseObject(mess);
            String status = jsonObject.getString("status");
            String message = jsonObject.getString("message");
            if (!"0".equals(status)) {
                map.put("info", message + " (" + status + ")");
                return map;
            }
            JSONObject data = jsonObject.getJSONObject("data");
            String code = data == null ? null : data.getString("authcode");
            if (TextUtils.isEmpty(code)) {
                map.put("info", context.getString(R.string.service_data_null));
                return map;
            }
            String rMfg = data.getString("mfg");
            String rCrc = data.getString("authcrc");
            String rVer = data.getString("mpuver");
            if ((rMfg != null && !rMfg.equals(mfg)) || (rCrc != null && !rCrc.equalsIgnoreCase(authcrc))
                    || (rVer != null && !rVer.equals(mpuver))) {
                map.put("info", context.getString(R.string.service_data_erro));
                return map;
            }
            map.put("result", true);
            map.put("info", code.toUpperCase());
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            map.put("info", e.toString());
        }
        return map;
    }

    /**
     * Writes the authorisation data from refresh09 into the ENT MPU at E190 (after opening the MPU
     * password) and reads it back. Returns "OK" when the write is acknowledged, reads back as
     * written and E190-E192 no longer read 55 AA 00; otherwise the reason.
     */
    public static String input09(String authCode) {
        Context context = MyApplication.getContext();
        try {
            if (TextUtils.isEmpty(authCode)) {
                return "auth code null";
            }
            String code = authCode.toUpperCase();
            if (code.length() % 2 != 0 || !Pattern.matches(HEX, code)) {
                return "auth code error";
            }
            if (!portReady()) {
                return context == null ? "port" : context.getString(R.string.click_con_button);
            }
            int len = code.length() / 2;
            EntModel.getNumEnt();
            EntRW.writeProtect();
            Thread.sleep(100);
            EntRW.write("E190", len, code, 150);
            Thread.sleep(500);
            String back = EntRW.read("E190", len, 150);
            LogModel.i(TAG, "input09 back," + back);
            if (!code.equals(back)) {
                return "E190:" + back;
            }
            String e190 = back.length() >= 6 ? back.substring(0, 6) : back;
            if ("55AA00".equals(e190)) {
                return "E190:" + e190;
            }
            return "OK";
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            return e.toString();
        }
    }

    // ------------------------------------------------------------------ Y15

    /** refreshY15(context, true). */
    public static String refreshY15(Context context) {
        return refreshY15(context, true);
    }

    /**
     * Key refresh of the Y15 MPU, run on connect and on every re-handshake (Y15RW.initContent).
     * Reads the lift number; with checkMfg and a lift number kept for this session
     * (MyApplication.getMfgBase, set where a code or BASE was written for a lift) the controller
     * must still be that lift. Then writes the tool identification into the key mailbox
     * ("A55A" + YPAD, as Y15RW.initPDA) and reads the key block back. Returns "OK", or the reason.
     */
    public static String refreshY15(Context context, boolean checkMfg) {
        try {
            if (!portReady()) {
                return context.getString(R.string.click_con_button);
            }
            String mfg = Y15Model.getNumY15();
            String base = MyApplication.getInstance().getMfgBase();
            if (checkMfg && !TextUtils.isEmpty(base) && !base.equals(mfg)) {
                return context.getString(R.string.mfg_error) + " " + base + "/" + mfg;
            }
            Y15RW.writeAddr(Y15_KEY_MAILBOX, 14, "A55A" + Y15RW.YPAD());
            Thread.sleep(20);
            String block = Y15RW.readAddr(Y15_KEY_BLOCK, 8);
            if (block == null || block.length() < 6 + 16) {
                return context.getString(R.string.data_error) + " 407A60";
            }
            return "OK";
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            return e.toString();
        }
    }

    /**
     * Writes the 12- or 16-digit confirmation code into the Y15 MPU key mailbox ("8001" + code,
     * a protected write) and checks that the code table at 407B00 changed, as E150 does on the ENT.
     * Returns a Bundle: "input" true when the MPU took the code, "deliver" true when the lift
     * reads as delivered afterwards. Nothing is written when the code is not 12/16 hex digits or
     * the connected lift is not mfg.
     */
    public static Bundle inputY15(Context context, String mfg, String code) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putBoolean("input", false);
        bundle.putBoolean("deliver", false);
        if (TextUtils.isEmpty(code) || (code.length() != 12 && code.length() != 16)) {
            return bundle;
        }
        code = code.toUpperCase();
        if (!Pattern.matches(HEX, code)) {
            return bundle;
        }
        String readMfg = Y15Model.getNumY15();
        if (mfg == null || !mfg.equals(readMfg)) {
            LogModel.i(TAG, "inputY15 mfg," + mfg + "," + readMfg);
            return bundle;
        }
        String before = Y15RW.readAddr(Y15_CODE_TABLE, 16).substring(6, 38);
        String data = "8001" + code;
        Y15RW.writeAddr(Y15_KEY_MAILBOX, data.length() / 2, data);
        Thread.sleep(1000);
        String after = Y15RW.readAddr(Y15_CODE_TABLE, 16).substring(6, 38);
        boolean taken = !before.equals(after);
        LogModel.i(TAG, "inputY15 407B00," + before + "->" + after);
        bundle.putBoolean("input", taken);
        if (taken) {
            bundle.putBoolean("deliver", Y15Model.isDeliver());
        }
        return bundle;
    }
}
