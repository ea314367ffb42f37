/*
 * Wraps the raw RF register calls of YTESRW. The wrapper checks each read reply's length and
 * strips its framing, and getVersionSRF builds on it to read the controller's name and version
 * words.
 */
package zaltafen.yt.ytyesann.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import zaltafen.yt.zaltafen.YTModel;
import zaltafen.yt.ytyesann.YTESRW;

public class EsRFG {
    public static String read(String address, int num) throws Exception {
        String ret = YTESRW.ReadSRF(address, num, 170);
        // A valid reply holds 6 leading and 4 trailing characters around 4 characters per word,
        // e.g. num 1 gives 14 characters and the value is characters 6 to 9.
        if(ret == null || ret.length() != num * 4 + 10) throw  new Exception("read 长度异常");
        return ret.substring(6, num * 4 + 6);
    }

    public static String write(String address, String value) throws Exception {
        return YTESRW.WriteSRF(address, value, 60);
    }

    public static Map getVersionSRF() throws Exception {
        Map<String, String> map = new HashMap<>();
        StringBuilder name = new StringBuilder();
        for(int i = 0;i<4;i++){
            // The base address plus i is formatted as four uppercase hex digits, so i from 0 to 3
            // reads 0F3A to 0F3D.
            String addr =  String.format("%04X", Long.parseLong("0F3A", 16) + i);
            String rr = read(addr, 1);
            if (TextUtils.isEmpty(rr)) {
                continue;
            }
            // Each 4-character word is turned into two characters by passing each half to
            // YTModel.parseASCII.
            name.append(YTModel.parseASCII(rr.substring(0, 2)));
            name.append(YTModel.parseASCII(rr.substring(2, 4)));
        }
        name = new StringBuilder(name.toString().toUpperCase());

        map.put("name", name.toString().toUpperCase());

        // 得到控制器的版本信息
        String addrVersion1 = "0F3E";
        String addrVersion2 = "0F3F";

        // The version is two raw words joined, 8 characters in all, with no ASCII conversion.
        String version = read(addrVersion1, 1) + read(addrVersion2, 1);

        map.put("data", version);
        return map;
    }
}
