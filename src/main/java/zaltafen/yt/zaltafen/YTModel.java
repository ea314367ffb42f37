/*
 * Static helpers shared across the app: they turn a machine group into a two-digit mark, derive a
 * daily six-character code from the date, delete mot files under a folder tree, read asset text,
 * turn bytes and hex pairs into readable text, check connectivity, tidy message text, and time a
 * server-time request for the log collector. No state is kept between calls; each method uses only
 * its arguments, Android services, the SharedUser group or the app context. Most failures are
 * logged and turned into fallback values; getChar, getPassword and isNetWorkConnected can throw
 * instead.
 */
package zaltafen.yt.zaltafen;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytoffline.read.ReadModel;

public class YTModel {

    /**
     * 判断字符串是否是json格式
     */
    public static boolean isJson(String content) {
        try{
            // A string that parses as a JSON object gives true; any parse failure lands in the
            // catch and gives false.
            JSON.parseObject(content);
            return true;
        }catch (Exception e){
            LogModel.i("YT**YTModel", e.toString());
            return false;
        }
    }

    /**
     * 处理机种类别
     */
    public static String getMark(String olmGroup, String plan_no) {
        // For group "1" only, the result also depends on the plan number: with a null or empty
        // plan_no it is "10", with a plan it is "00". Group "4" gives "98", group "12" gives "20",
        // and any other group, including null, gives "99".
        String mark;
        if ("1".equals(olmGroup)) {
            if (plan_no == null || plan_no.isEmpty()) {
                mark = "10";//产量机
            } else {
                mark = "00";//计划机
            }
        } else if ("4".equals(olmGroup)) {
            mark = "98";//中试机
        } else if ("12".equals(olmGroup)) {
            mark = "20";//O1M
        } else {
            mark = "99";
        }

        LogModel.d("YT**YTModel", "olmGroup:" + olmGroup);
        LogModel.d("YT**YTModel", "mark:" + mark);

        return mark;
    }

    /**
     * 处理机种类别
     */
    public static String getMark(String plan_no) {
        String mark;
        // The mapping matches the two-argument overload, but the group is read from the stored
        // user settings instead of a parameter; TextUtils.isEmpty treats null and "" alike, as the
        // explicit check there does.
        String olmGroup = new SharedUser().getGroup();

        LogModel.i("YT**YTModel", "olmGroup:" + olmGroup);

        if ("1".equals(olmGroup)) {
            if (TextUtils.isEmpty(plan_no)) {
                mark = "10";    //产量机
            } else {
                mark = "00";    //计划机
            }
        } else if ("4".equals(olmGroup)) {
            mark = "98";    //中试机
        } else if ("12".equals(olmGroup)) {
            mark = "20";    //O1M
        } else {
            mark = "99";
        }

        LogModel.d("YT**YTModel", "olmGroup:" + olmGroup);
        LogModel.d("YT**YTModel", "mark:" + mark);

        return mark;
    }

    //以当天日期(yyMMdd)的md5前6位作为程序的密码
    public static String getPassword() {
        // The code changes once per local calendar day, so every device showing the same date
        // computes the same value.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        String plainText = sdf.format(new Date());
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            LogModel.printEx("YT**YTModel", e);
        }
        // MD5 is a required algorithm on the Java platform, so this branch only matters if
        // getInstance failed and was logged above.
        if (md5 == null) {
            throw new AssertionError();
        }
        byte b[] = md5.digest(plainText.getBytes());
        int i;
        StringBuilder builder = new StringBuilder();
        for (byte cipher : b) {
            // Java bytes are signed, so adding 256 maps -1 to 255 ("ff"). Values below 16 get a
            // leading zero, so 10 becomes "0a", which keeps two digits per byte before the
            // six-character cut.
            i = cipher;
            if (i < 0)
                i += 256;
            if (i < 16)
                builder.append("0");
            builder.append(Integer.toHexString(i));
        }
        return builder.substring(0, 6).toUpperCase();
    }

    /**
     * The walk is depth-first and deletes only regular files whose lower-cased path ends in "mot",
     * so both "A.MOT" and "x.mot" are removed. Directories are kept. A null dir or a folder where
     * listFiles returns null is skipped, and a failed delete is ignored.
     */
    public static void deleteMot(File dir) {
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteMot(file);
                    } else {
                        String filename = file.getPath().toLowerCase();
                        if (filename.endsWith("mot") && file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * 用来读取assets的json文件
     */
    public static String getJsonStr(String fileName, Context context) {
        String data = "";
        try {
            //将json数据变成字符串
            StringBuilder stringBuilder = new StringBuilder();
            //获取assets资源管理器
            AssetManager assetManager = context.getAssets();
            //通过管理器打开文件并读取
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)));
            String line;
            // Lines are appended without their line breaks, so a three-line file comes back as one
            // line. On IOException, data keeps its empty-string start value.
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
            data = stringBuilder.toString();
        } catch (IOException e) {
            LogModel.printEx("YT**YTModel", e);
        }

        return data;
    }


    public static String byteArrayToHexStr(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            // Masking with 0xFF makes the byte unsigned, and its high and low nibbles then index
            // the table: -1 becomes 255 and gives "FF", and 10 gives "0A". The output is always
            // twice the input length.
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 判断当前是否有网络,无论WAN还是WLAN
     */
    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            throw new AssertionError();
        // Only the currently active network counts, and only Wi-Fi or cellular transport gives
        // true. An active network of another transport, such as Ethernet, gives false, as do no
        // network and missing capabilities.
        Network network = cm.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            if (nc != null)
                return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        return false;
    }

    public static String getMsg(Message msg) {
        String temp = "-02";
        try {
            // A null message gives "-01", while a message whose obj is null throws inside the try
            // and keeps "-02". Otherwise the exception-class prefix is removed, so a caught
            // exception's toString shows only its text.
            if (msg == null) {
                temp = "-01";
            } else {
                temp = msg.obj.toString().replaceAll("java.lang.Exception:", "").trim();
            }
        } catch (Exception ex) {
        }
        return temp;
    }

    public static String getMsg(String msg) {
        String temp = "-02";
        try {
            // The codes match the Message overload: "-01" for null, and "-02" only if the
            // replacement itself fails.
            if (msg == null) {
                temp = "-01";
            } else {
                temp = msg.replaceAll("java.lang.Exception:", "").trim();
            }
        } catch (Exception ex) {
        }
        return temp;
    }

    public static String parseASCII(String data) {
        try {
            // The whole string is read as one hex number: "41" gives "A" and "2E" gives ".", while
            // "7F" or non-hex text such as "zz" gives "*".
            int temp = Integer.parseInt(data, 16);
            char c = (char) temp;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ' ' || c == '.') {
                return String.valueOf(c);
            } else {
                return "*";
            }
        } catch (NumberFormatException ignored) {
            return "*";
        }
    }

    public static String getChar(String data) throws Exception {
        StringBuilder sb = new StringBuilder();
        try {
            // This is the strict form of getASCII. Each two hex digits must decode to a letter,
            // digit, space or dot, so "4142" gives "AB", and an odd trailing digit is ignored. A
            // bad pair throws with the resource message plus the whole input. The outer catch
            // rewraps it, so the final message starts with "java.lang.Exception:", which getMsg
            // strips.
            for (int i = 0; i < data.length() / 2; i++) {
                try {
                    // 每两位十六进制为一个字符
                    String temp = data.substring(i * 2, i * 2 + 2);
                    int temp2 = Integer.parseInt(temp, 16);
                    char c = (char) temp2;
                    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ' ' || c == '.') {
                        sb.append(c);
                    } else {
                        throw new Exception(MyApplication.getContext().getString(R.string.mfg_error1) + data);
                    }
                } catch (Exception ex) {
                    throw new Exception(MyApplication.getContext().getString(R.string.mfg_error1) + data);
                }
            }
        } catch (Exception e) {
            throw new Exception(e.toString());
        }

        return sb.toString();
    }

    public static String getASCII(String data) {
        StringBuilder sb = new StringBuilder();
        // This is the lenient form of getChar: a bad or unparseable pair becomes "*" instead of
        // stopping the loop, so "41FF42" gives "A*B".
        for (int i = 0; i < data.length() / 2; i++) {
            try {
                // 每两位十六进制为一个字符
                String temp = data.substring(i * 2, i * 2 + 2);
                int temp2 = Integer.parseInt(temp, 16);
                char c = (char) temp2;
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ' ' || c == '.')
                    sb.append(c);
                else
                    sb.append("*");
            } catch (Exception ignored) {
                sb.append("*");
            }
        }
        return sb.toString();
    }

    /**
     * 获取服务器的时间(耗时的)(用来查看网络速度用的)
     */
    public static void getTime(Context activity, String barcode, String flag) {
        try {
            // Without a Wi-Fi or cellular link, the record is written at once with "null" in place
            // of a duration.
            if (!YTModel.isNetWorkConnected(activity)) {
                LogCollect.collect(activity, "0020", barcode, "null," + flag);
                return;
            }
            long startTime = System.currentTimeMillis();
            try {
                LogModel.i("YT**YTModel", "001");
                String get = ReadModel.getServiceTime(activity);
                LogModel.i("YT**YTModel", "002");
                if (TextUtils.isEmpty(get))
                    throw new Exception("get null");
                LogModel.i("YT**YTModel", "get:" + get);
            } catch (Exception ex) {
                LogModel.printEx("YT**YTModel", ex);
            }
            // Elapsed milliseconds are recorded even when the request failed or came back empty,
            // so a 350 ms call with flag "X" records "350,X" either way; a failure shows only in
            // the debug log.
            LogCollect.collect(activity, "0020", barcode, (System.currentTimeMillis() - startTime) + "," + flag);
        } catch (Exception ex) {
            LogModel.printEx("YT**YTModel", ex);
        }
    }
}
