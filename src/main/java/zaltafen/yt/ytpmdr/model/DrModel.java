/*
 * Static helpers that read and write a device's registers through DrRwModel and turn the results
 * into text for screens. They read and write the seven-character MFG number across registers 0015
 * to 0018, read version text, and pick the chip label. They also decode error, fault and warning
 * bits into codes looked up through DRInfo, and turn mode, state and direction numbers into
 * display strings. Many methods first call isXDR and then choose between the multi-register
 * version name and the single-register version. getInfo and selectVersion query local SQLite
 * tables, opening and closing the MyDBHelper link around each query.
 */
package zaltafen.yt.ytpmdr.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.fenvoto.model.https.DownApi;
import com.fenvoto.mpua.Y15Model;

import java.util.HashMap;

import zaltafen.yt.model.VersionModel;
import zaltafen.yt.util.CharsUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytpmdr.activity.DrMainActivity;

public class DrModel {
    /**
     * Reads the four MFG registers one at a time and joins their hex text, then decodes it
     * character by character.
     */
    public static String getMFG() throws Exception{
        String mfg="";
        String read="";
        //0015 0016 0017 0018
        read = DrRwModel.read1("0015", 1);
        mfg+=read;
        read = DrRwModel.read1("0016", 1);
        mfg+=read;
        read = DrRwModel.read1("0017", 1);
        mfg+=read;
        read = DrRwModel.read1("0018", 1);
        mfg+=read;

        StringBuilder sb = new StringBuilder();
        // Takes the hex text two digits at a time and turns each pair into one character; anything
        // other than a letter, digit, space or dot becomes '*'. With an odd length, the i <
        // length-1 bound drops the last digit.
        for (int i = 0; i < mfg.length()-1; i+=2) {
            String temp = mfg.substring(i, i + 2);

            int decimal = Integer.parseInt(temp, 16);
            char tep_char=(char)decimal;
            if ((tep_char>= 'A'&&tep_char<= 'Z')|| (tep_char>= 'a'&&tep_char<= 'z')
                    || (tep_char>= '0'&&tep_char<= '9') ||tep_char==' '||tep_char=='.') {
                sb.append((char)decimal);
            }else {
                sb.append("*");
            }

        }
        mfg = sb.toString();
        LogModel.i("YT**DrModel", "mfg1,"+mfg);
        // Worked example: the registers hold 4142 4344 4546 4700, which decodes to "ABCDEFG*". The
        // '*' comes from the 00 pad that setMFG writes, so the result is "ABCDEFG". Any other
        // result is kept whole.
        if (mfg.length()==8&&mfg.endsWith("*")){
            mfg=mfg.substring(0,7);
        }
        LogModel.i("YT**DrModel", "mfg2,"+mfg);
        return mfg;
    }

    /**
     * The address is 0x15 plus i, formatted as four upper-case hex digits, so 0000 is written to
     * 0015, 0016, 0017 and 0018 in that order.
     */
    public static void clearMfg() throws Exception{
        String adr="";
        for (int i = 0; i <4 ; i++) {
             adr = String.format("%04X", Long.parseLong("0015", 16) + i*1);
            DrRwModel.write1(adr,"0000");
        }
    }

    /**
     * Null, empty or any length other than seven throws before any register is written. Characters
     * go in pairs, one pair per register, and the lone seventh character gets a 00 pad so register
     * 0018 still gets a full value.
     */
    public static void setMFG(String mfg) throws Exception{
        if (TextUtils.isEmpty(mfg)||mfg.length()!=7) throw new Exception("作番异常，请确认后重试");
        String adr="",val="";
        val = CharsUtils.convertStringToHex(mfg.substring(0, 2));
        adr="0015";
        DrRwModel.write1(adr,val);

        val = CharsUtils.convertStringToHex(mfg.substring(2, 4));
        adr="0016";
        DrRwModel.write1(adr,val);

        val = CharsUtils.convertStringToHex(mfg.substring(4, 6));
        adr="0017";
        DrRwModel.write1(adr,val);

        val = CharsUtils.convertStringToHex(mfg.substring(6, 7))+"00";
        adr="0018";
        DrRwModel.write1(adr,val);


    }
    /**
     * Null, or a number holding the '*' that getMFG puts in for unreadable characters, is rejected
     * before the database is opened. The first matching mspec row fills the Bundle, and TYPE is
     * SPEC159, a space, then SPEC16. When no row matches, the method throws inside try, so finally
     * still closes the cursor and the helper link.
     */
    public static Bundle getInfo(Context context,String mfg)throws Exception{
        if (mfg==null||mfg.contains("*")) throw new Exception(mfg+" 作番异常");
        Cursor cursor =null;
        SQLiteDatabase sql = MyDBHelper.getDBHelper(context).openLink();
        Bundle bundle = new Bundle();
        try {
            String sel = "select * from " + "mspec" + " where " + "MFG_NO" + " = ?";
            cursor = sql.rawQuery(sel, new String[]{mfg});
            if (cursor.getCount()==0) throw new Exception(mfg+" 未查询到该作番对应资料,"+YTConstants.PLEASE_CONTACT+"-无该作番");

            int index_spec03 = cursor.getColumnIndex("SPEC03");
            int index_spec16 = cursor.getColumnIndex("SPEC16");
            int index_spec159 = cursor.getColumnIndex("SPEC159");
            int index_value11 = cursor.getColumnIndex("VALUE11");
            int index_value19 = cursor.getColumnIndex("VALUE19");
            if (cursor.moveToFirst()) {
                bundle.putString("SPEC03",cursor.getString(index_spec03));
                String spec16 = cursor.getString(index_spec16);
                String spec159 = cursor.getString(index_spec159);
                bundle.putString("SPEC16", spec16);
                bundle.putString("SPEC159",spec159);
                bundle.putString("VALUE11",cursor.getString(index_value11));
                bundle.putString("VALUE19",cursor.getString(index_value19));
                String rString = spec159 + " " +
                        spec16;
                bundle.putString("TYPE",rString);
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            MyDBHelper.getDBHelper(context).closeLink();
        }
        return bundle;
    }

    /**
     * XDR devices give the formatted multi-register name, and others give the raw text of register
     * 2211; isXDR itself costs two register reads.
     */
    public static String showVersion()throws Exception{
        String version_read;
        if (isXDR()) {
           version_read = getVersionName();
        } else {
           version_read = getVersion();
        }
        return version_read;
    }
    public static String getVersion() throws Exception{
        String version_r="";
        String version = DrRwModel.read1("2211", 1);
        version_r=version;
        return version_r;
    }
    /**
     * Registers 2211 to 2216 are joined and converted from hex to characters, then dots go after
     * the ninth and eleventh characters. For example, XDRSC1R01000 becomes XDRSC1R01.00.0, the
     * form isDrUpgrade compares against. Text shorter than eleven characters makes substring
     * throw.
     */
    public static String getVersionName() throws Exception{
        String version_r="";
        String version = DrRwModel.read1("2211", 1);
        version +=DrRwModel.read1("2212", 1);
        version +=DrRwModel.read1("2213", 1);
        version +=DrRwModel.read1("2214", 1);
        version +=DrRwModel.read1("2215", 1);
        version +=DrRwModel.read1("2216", 1);

        version_r = CharsUtils.convertHexToChar(version);
        version_r = version_r.substring(0,9)+"."+version_r.substring(9,11)+"."+version_r.substring(11);
        LogModel.i("YT**DrModel", version_r);
        return version_r;
    }

    /**
     * For XDR the mfg argument is replaced by the value read from the device. An empty version
     * skips saving and is returned as is. Otherwise bit 12 of register 2100 picks the chip label,
     * U17 or U18 under a name starting with SDR and U1 or U2 otherwise, and
     * VersionModel.saveVersionData stores mfg, version_code and chip_name.
     */
    public static String saveVersion(Context context,String mfg) throws Exception {
        String version_code="";
        if (isXDR()) {
            version_code = getVersionName();
            mfg = getMFG();
        } else {
            version_code = getVersion();
        }
        if (!version_code.isEmpty()) {
            String reg = DrRwModel.read1("2100", 1);
            int i = Integer.parseInt(reg,16);
            Bundle bundle = new Bundle();
            bundle.putString("mfg", mfg);
            bundle.putString("version_code", version_code);
            String chip_name="";
            if (version_code.startsWith("SDR")) {
                if(NumberUtils.isBitV1(i,12)) {
                    chip_name = "SDR/U17";
                } else {
                    chip_name = "SDR/U18";
                }
            }else {
                if(NumberUtils.isBitV1(i,12)) {
                    chip_name = "XDR/U1";
                } else {
                    chip_name = "XDR/U2";
                }
            }
            bundle.putString("chip_name", chip_name);
            VersionModel.saveVersionData(context,bundle);
        }
        return version_code;
    }

    /**
     * Reads six registers from 2506 in one call and formats them the same way as getVersionName.
     */
    public static String getMpuVer()throws Exception{
         String mpuVer = DrRwModel.read1("2506", 6);
        LogModel.i("YT**DrModel", "2506,"+mpuVer);
        String  version_r = CharsUtils.convertHexToChar(mpuVer);
                version_r = version_r.substring(0,9)+"."+version_r.substring(9,11)+"."+version_r.substring(11);
        LogModel.i("YT**DrModel", version_r);
        return version_r;
    }
    /**
     * Only the first two version registers are read and converted to text; any text containing DR
     * counts, so names starting with SDR also take the XDR branch in the callers.
     */
    public static boolean isXDR() throws Exception{
        String version = DrRwModel.read1("2211", 1);
        version +=DrRwModel.read1("2212", 1);
        String versionName = CharsUtils.convertHexToChar(version);
        LogModel.i("YT**DrModel", "versionName:"+versionName);
        if (versionName.contains("DR")) {
            return true;
        }else {
           return false;
        }
    }
    /**
     * A version read from the device is replaced by the trimmed pda_icver_p of the first icver_dn
     * row whose pda_icver_r matches; with no row the input is kept. Database errors are logged and
     * swallowed so the input still goes on. A 5T1 result then becomes SD1P0 when register 0004
     * reads 0004, and a failed read there is thrown.
     */
    public static String selectVersion(Context context,String version_read) throws Exception {
        Cursor cr = null;
        try {
            SQLiteDatabase sql = MyDBHelper.getDBHelper(context).openLink();
            try {
                String sel = "select * from " + "icver_dn" + " where " + "pda_icver_r" + " = ?";
                cr = sql.rawQuery(sel, new String[]{version_read});
                if (cr.moveToFirst()) {
                    int index = cr.getColumnIndex("pda_icver_p");
                    version_read = cr.getString(index).trim();
                }
            } finally {
                if (cr != null) {
                    cr.close();
                }
                MyDBHelper.getDBHelper(context).closeLink();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**DrModel", e);
        }
        if ("5T1".equals(version_read)){
            String str_04 = DrRwModel.read1("0004", 1);
            if ("0004".equals(str_04)) {
                version_read = "SD1P0";
            }
        }

        return version_read;
    }

    /**
     * On the XDR branch only the three listed names can give true, and only when register 0724
     * reads 0001; any other name returns false at once. A listed name with another 0724 value
     * breaks out to the last line, where the comparison with 0677 is false. Non-XDR devices give
     * true only when register 2211 reads 0677.
     */
    public static boolean isDrUpgrade()throws Exception{
        String version;
        if (isXDR()) {
            version = getVersionName();
            LogModel.i("YT**DrModel", "version_code:"+version);
            switch (version) {
                case "XDRSC1R01.00.0":
                case "XDRSC1R02.00.0":
                case "XDRSC1R04.00.0":
                    String d0724= DrRwModel.read1("0724", 1);
                    LogModel.i("YT**DrModel", "d0724:"+d0724);
                    if ("0001".equals(d0724)){
                        return true;
                    }
                    break;
                default:
                    return false;
            }
        }else {
            version = getVersion();
        }
        return "0677".equals(version);
    }

    /**
     * Mode numbers 1 to 10 have text; any other value gives an empty string.
     */
    public static String getMode(int value) {
        String rString = "";
        switch (value) {
            case 1:
                rString = "磁极测定模式";
                break;
            case 2:
                rString = "门止模式";
                break;
            case 3:
                rString = "行程测定模式";
                break;
            case 4:
                rString = "行程未测定模式";
                break;
            case 5:
                rString = "第一次上电模式";
                break;
            case 6:
                rString = "消防模式";
                break;
            case 7:
                rString = "正常模式";
                break;
            case 8:
                rString = "自动模式";
                break;
            case 9:
                rString = "复归模式";
                break;
            case 10:
                rString = "慢速自复归模式";
                break;
            default:
                break;
        }
        return rString;
    }

    /**
     * Numbers 1 to 7 and 9 to 12 have text; 8 and any other value give an empty string.
     */
    public static String getState(int value) {
        String rString = "";
        switch (value) {
            case 1:
                rString = "磁极测定准备";
                break;
            case 2:
                rString = "磁极测定中";
                break;
            case 3:
                rString = "磁极测定结束";
                break;
            case 4:
                rString = "磁极测定结束前等待中";
                break;
            case 5:
                rString = "行程测定准备";
                break;
            case 6:
                rString = "行程测定中";
                break;
            case 7:
                rString = "行程测定结束";
                break;
            case 9:
                rString = "正常模式开门";
                break;
            case 10:
                rString = "正常模式关门";
                break;
            case 11:
                rString = "门静止";
                break;
            case 12:
                rString = "门机故障";
                break;
            default:
                break;
        }
        return rString;
    }

    /**
     * 00 is stop for every version, but 01 and 10 swap meaning: under version 3, 01 is close and
     * 10 is open, and under any other version 01 is open and 10 is close. Other text gives an
     * empty string.
     */
    public static  String getDirection(int version, String value) {
        LogModel.i("YT**DrModel", "方向，"+version +","+value);
        String rString = "";
        switch (version) {
            case 3:
                switch (value) {
                    case "00":
                        rString = "停止";
                        break;
                    case "01":
                        rString = "关门";
                        break;
                    case "10":
                        rString = "开门";
                        break;
                    default:
                        break;
                }
                break;

            default:
                switch (value) {
                    case "00":
                        rString = "停止";
                        break;
                    case "01":
                        rString = "开门";
                        break;
                    case "10":
                        rString = "关门";
                        break;
                    default:
                        break;
                }
                break;
        }

        return rString;
    }
    /**
     * Reads two registers from 2120 as hex text; the first four digits are the error word and
     * digits seven and eight are the fault byte. The error word wins: the first index i from 0
     * that isBitV1 reports set gives the code as one hex digit, so index 10 gives EA. Only a zero
     * error word lets the fault byte give F0 to F7 the same way. With neither, the code stays 无,
     * and DRInfo.getDrInfo is still asked for that code.
     */
    public static Bundle getErrorInfo(Context context)throws Exception{
        LogModel.i("YT**DrModel", "getErrorInfo");
        String error_code = "无";
        Bundle bundle = new Bundle();
        String d20 = DrRwModel.read1("2120", 2);
        LogModel.i("YT**DrModel", d20);
        if (!"0000".equals(d20.substring(0,4))) {//Error
            int num = 0;
            int temp = Integer.parseInt(d20.substring(0, 4),16);
            for (int i = 0; i < 16; i++) {
                if (NumberUtils.isBitV1(temp,i)) {
                    num = i;
                    break;
                }
            }
            error_code = "E" + String.format("%01X", num);
        }else if (!"00".equals(d20.substring(6,8))){//Fault
            int num = 0;
            int temp = Integer.parseInt(d20.substring(6, 8),16);
            for (int i = 0; i < 8; i++) {
                if (NumberUtils.isBitV1(temp,i)) {
                    num = i;
                    break;
                }
            }
            error_code = "F" + String.format("%01X", num);
        }
        LogModel.i("YT**DrModel", d20+","+error_code);
        bundle.putString("error_code",error_code);
        String error_info = DRInfo.getDrInfo(context,error_code);
        bundle.putString("error_info",error_info);
        return bundle;
    }
    /**
     * Only the first two hex digits of register 2121 are used; the first reported bit gives A0 to
     * A7, otherwise the code stays 无 and is looked up all the same.
     */
    public static Bundle getWarnInfo(Context context) throws Exception{
        LogModel.i("YT**DrModel", "getWarnInfo");
        String warn_code = "无";
        Bundle bundle = new Bundle();
        String d21 = DrRwModel.read1("2121", 1);
        if (!"00".equals(d21.substring(0,2))) {//Warn
            int num = 0;
            int temp = Integer.parseInt(d21.substring(0, 2), 16);
            LogModel.i("YT**DrModel", d21+","+temp);
            for (int i = 0; i < 8; i++) {
                if (NumberUtils.isBitV1(temp,i)) {
                    num = i;
                    break;
                }
            }
            warn_code = "A" + String.format("%01X", num);
        }
        bundle.putString("warn_code",warn_code);
        String warn_info = DRInfo.getDrInfo(context,warn_code);
        bundle.putString("warn_info",warn_info);
        return bundle;
    }
    /**
     * The same first-bit scan over an already parsed value, with the index added as a decimal
     * number; no bit in 0 to 7 gives an empty string.
     */
    public static String getWarnCode(int i)  {
        for (int j = 0; j < 8; j++) {
            if (NumberUtils.isBitV1(i,j)) {
                return "A" + j;
            }
        }
        return "";
    }

    /**
     * Acts only when Y15Model.isBitV1 reports bit 9 of register 2120. It toasts through the
     * handler and writes 0008 to register 2000. It then polls the last hex digit of register 2100
     * once a second until it reads 1 or fifteen polls pass, and writes 0006 half a second later.
     * The calling thread sleeps for up to about 15.5 seconds, while the toast runs on the
     * handler's thread.
     */
    public static void disposeE9(final Context context, Handler handler) throws Exception {
        String data0 = DrRwModel.read1("2120", 1);
        int i0 = Integer.parseInt(data0,16);
        LogModel.i("YT**DrModel", "i20:"+i0);
        if (!Y15Model.isBitV1(i0,9)) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLong(context,"请升级门机程序或重新导入门机作番(E9)");
            }
        });
        // A failed write is only logged, so polling still runs.
        try {
            DrRwModel.write1("2000","0008");
        } catch (Exception e) {
            LogModel.printEx("YT**DrModel",e);
        }

        int i = 0;
        int i100=0;
        do {
            // A failed read keeps the last value of i100, so the loop goes on until fifteen tries.
            try {
                String data100 = DrRwModel.read1("2100", 1);
                // substring(3, 4) takes the fourth hex digit of the register text.
                String reg = data100.substring(3, 4);
                i100 = Integer.parseInt(reg,16);
                LogModel.i("YT**DrModel", "i100,"+i100);
            } catch (Exception e) {
                LogModel.printEx("YT**DrModel",e);
            }
            Thread.sleep(1000);
            i++;
        }while (i100 !=1&&i<15);
        Thread.sleep(500);
        DrRwModel.write1("2000","0006");
    }
    /**
     * Same bit-9 check, 0008 write and fifteen-poll wait as disposeE9, but with no closing 0006
     * write. The first toast is posted after the write, and the last post shows it again and
     * starts DrMainActivity from the given context.
     */
    public static void clearE9(final Context context, Handler handler) throws Exception {
        String data_2120 = DrRwModel.read1("2120", 1);
        int code_2120 = Integer.parseInt(data_2120,16);
        LogModel.i("YT**DrModel", "i20:"+code_2120);
        if (!Y15Model.isBitV1(code_2120,9)) return;
        try {
            DrRwModel.write1("2000","0008");
        } catch (Exception e) {
            LogModel.printEx("YT**DrModel",e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLong(context,"参数将重置，将重新连接XDR");
            }
        });

        int i = 0;
        int data_2100_1 = 0;
        do {
            try {
                String data_2100 = DrRwModel.read1("2100", 1);
                String data_2100_0 = data_2100.substring(3, 4);
                data_2100_1 = Integer.parseInt(data_2100_0,16);
                LogModel.i("YT**DrModel", "i100:"+data_2100_1);
            } catch (Exception e) {
                LogModel.printEx("YT**DrModel",e);
            }
            Thread.sleep(1000);
            i++;
        }while (data_2100_1 !=1&&i<15);
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLong(context,"参数将重置，将重新连接XDR");
                Intent intent = new Intent(context, DrMainActivity.class);
                context.startActivity(intent);
            }
        });

    }



    /**
     * Asks DownApi.getData for the XDRMOD table filtered by mfg_no, sending an empty md5 in the
     * request map.
     */
    public static void downDate(Context context,String mfg) throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("table", "XDRMOD");
        map.put("md5", "");
        map.put("mfg_no",mfg);
        DownApi.getData(context, map);
    }
}
