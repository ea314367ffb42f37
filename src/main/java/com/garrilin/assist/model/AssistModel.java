/*
 * Two static helpers: aesEncrypt turns text into Base64-encoded AES-CBC output with a fixed IV,
 * and writeRemedy walks a comma-separated list of fixed-layout hex records and writes each one's
 * payload through Y15RW. writeRemedy first requires Y15Model.isEStop and isSW1, cuts the payload
 * by device type, writes "0000" records outright and others only when the current byte differs,
 * logging each change with ParamModel. If anything changed it calls restartMpu and then always
 * throws a UserException, so callers learn of a change through the exception.
 */
package com.garrilin.assist.model;

import android.content.ContentValues;
import android.content.Context;

import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;

import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zaltafen.yt.R;
import zaltafen.yt.model.Base64Model;
import zaltafen.yt.model.ParamModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.UserException;

public class AssistModel {
    /**
     * The key string's bytes are used directly, so they must be 16, 24 or 32 bytes long or init
     * throws; any exception is logged and null is returned. The IV is fixed, so the same key and
     * text always give the same output.
     */
    public static String aesEncrypt(String key, String msg) {
        String resultStr = null;
        try {
            String iv = "qaEDrfYHjhoiPJ*&";
            IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());//使用CBC模式，需要一个向量iv，可增加加密算法的强度
            SecretKeySpec key1 = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");//"算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, key1, zeroIv);
            byte[] encryptedData = cipher.doFinal(msg.getBytes());
            resultStr = Base64Model.encode(encryptedData);
        } catch (Exception e) {
            LogModel.printEx("YT**DistanceModel", e);
        }
        return resultStr;
    }

    public static void writeRemedy(Context context, String cmd) throws Exception {
        boolean isRemedy = false;
        // Each comma-separated element is one record handled independently.
        String[] cmdsTemp = cmd.split(",");
        int type = Y15Model.getType(context);
        if (!Y15Model.isEStop()) {
            throw new UserException(context.getString(R.string.estop_confirm));
        }
        if (!Y15Model.isSW1()) {
            throw new UserException(context.getString(R.string.dip_sw1_on));
        }
        String mfg = Y15Model.getNumY15();
        for (String s : cmdsTemp) {
            // Fixed offsets: chars 22–25 are the name, 30–37 the address in hex, 38–39 the wanted
            // byte; a record shorter than 40 chars throws out of the method.
            String name = s.substring(22, 26);
            LogModel.i("YT**DistanceModel", name + "," + s);
            String ad = s.substring(30, 38);
            String value = s.substring(38, 40);
            int indexN = s.indexOf("20202020200146557500037C20");
            int indexE = s.indexOf("2020202020014655752001CC20");
            // Without the second marker, that section runs up to the last four characters.
            if (indexE == -1) {
                indexE = s.length() - 4;
            }
            String cmdTemp = "";
            // Type 15 takes chars 42 up to the first marker, 20 the span between the two markers,
            // 32 from the second marker to the last four chars; e.g. for type 20 with indexN 100
            // and indexE 160, cmdTemp is chars 110–159. Any other type leaves it empty.
            switch (type) {
                case 15:
                    cmdTemp = s.substring(42, indexN);
                    break;
                case 20:
                    cmdTemp = s.substring(indexN + 10, indexE);
                    break;
                case 32:
                    cmdTemp = s.substring(indexE + 10, s.length() - 4);
                    break;
            }
            LogModel.i("YT**DistanceModel", name + "," + cmdTemp + "," + ad + "," + value);
            switch (name) {
                case "0000":
                    // "0000" records are written unconditionally, with no read-back and no log
                    // entry, and do not set isRemedy.
                    Y15RW.wRemedy(cmdTemp);
                    TimeUnit.MILLISECONDS.sleep(100);
                    break;
                default:
                    LogModel.i("YT**DistanceModel", "value:" + value);
                    long lad;
                    try {
                        lad = Long.parseLong(ad, 16);
                    } catch (Exception e) {
                        // An address that is not valid hex skips just this record.
                        continue;
                    }
                    // Chars 6–7 of the read reply are taken as the current byte and compared with
                    // value.
                    String oldValue = Y15RW.readAddr(lad, 2).substring(6, 8);
                    LogModel.i("YT**DistanceModel", ad + ",1," + oldValue);
                    if (!value.equals(oldValue)) {
                        isRemedy = true;
                        // Written only on a mismatch; after a 100 ms pause the address is read
                        // again and the old, new and wanted values are saved.
                        Y15RW.wRemedy(cmdTemp);
                        TimeUnit.MILLISECONDS.sleep(100);
                        String newValue = Y15RW.readAddr(Long.parseLong(ad, 16), 1).substring(6, 8);
                        LogModel.i("YT**DistanceModel", ad + ",2," + newValue);
                        ContentValues cv = new ContentValues();
                        cv.put("mfg", mfg);
                        cv.put("chip", "mpu");
                        cv.put("ad", ad);
                        cv.put("old_value", oldValue);
                        cv.put("new_value", newValue);
                        cv.put("modify_value", value);
                        cv.put("tag", "M3");
                        ParamModel.saveParamModify(context, cv);
                    }
            }
        }
        // Any change triggers a restart and a fresh getNumY15 read, then the exception reports the
        // restart to the caller.
        if (isRemedy) {
            Y15Model.restartMpu();
            Thread.sleep(100);
            Y15Model.getNumY15();
            throw new UserException(context.getString(R.string.restart_mpu));
        }
    }
}
