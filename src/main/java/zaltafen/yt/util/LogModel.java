/*
 * Static logging helpers over android.util.Log and an append-only text file. v, d and i log with a
 * placeholder when the message is null or empty. getShow and getMsg turn an exception or message
 * into short text, stripping the "java.lang.Exception:" prefix and using "-01" for null and "-02"
 * when reading fails. printEx and getError render stack frames, the first as one log line per
 * frame and the second as a single string. collectData appends a timestamped line to a file on
 * external storage.
 */
package zaltafen.yt.util;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.fenvoto.model.https.HttpModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import zaltafen.yt.model.TimeModel;
import zaltafen.yt.ytapp.LogCollect;
import zaltafen.yt.ytlibs.MyApplication;

public class LogModel {
    public static void v(String TAG, String msg) {
        String tag;
        tag = TAG;
        // A null or empty message is replaced by "-v", as d and i use "-d" and "-i", so an entry
        // is still written.
        Log.v(tag, msg == null || msg.isEmpty() ? "-v" : msg);
    }

    public static void d(String TAG, String msg) {
        String tag;
        tag = TAG;
        Log.d(tag, msg == null || msg.isEmpty() ? "-d" : msg);
    }

    public static void i(String TAG, String msg) {
        String tag;
        tag = TAG;
        Log.i(tag, msg == null || msg.isEmpty() ? "-i" : msg);
    }

    public static String getShow(Exception e) {

        // "-02" stays only if toString throws, and a null exception gives "-01". Example: new
        // Exception("timeout") gives "java.lang.Exception: timeout", which becomes "timeout" after
        // the replace and trim.
        String temp = "-02";

        try {

            if (e == null) {

                temp = "-01";

            } else {

                // Only the java.lang.Exception prefix is removed; a subclass such as
                // java.io.IOException keeps its class name in the text.
                temp = e.toString().replaceAll("java.lang.Exception:", "").trim();

            }

        } catch (Exception ignored) {

        }

        return temp;
    }

    public static String getMsg(Message msg){

        String temp = "-02";

        try{

            if (msg == null) {

                temp = "-01";

            } else {

                // A null msg.obj throws here and is caught, so the result stays "-02".
                temp = msg.obj.toString().replaceAll("java.lang.Exception:","").trim();

            }

        }
        catch(Exception e){
        }

        return temp;
    }

    public static String getMsg(String msg){

        String temp = "-02";

        try{

            if (msg == null) {

                temp = "-01";

            } else {

                temp = msg.replaceAll("java.lang.Exception:","").trim();

            }

        } catch(Exception e){

        }

        return temp;

    }

    public static void printEx(String tag, Exception e){

        try {
            // Frames are logged under the tag with "**" appended, while a failure inside this
            // method is logged under the plain tag.
            String tag2 = tag + "**";
            i(tag2, e.toString());
            // One log line is written per frame, in the form "File-Name.java\t Line-n\t
            // Method-name".
            for (int i = 0;i < e.getStackTrace().length;i++) {
                StackTraceElement stackTraceElement = e.getStackTrace()[i];
                StringBuilder sb = new StringBuilder();
                sb.append("File-");
                sb.append(stackTraceElement.getFileName());
                sb.append("\t");
                sb.append(" Line-");
                sb.append(stackTraceElement.getLineNumber());
                sb.append("\t");
                sb.append(" Method-");
                sb.append(stackTraceElement.getMethodName());
                String temp = sb.toString();
                i(tag2,temp);
            }
        }
        catch(Exception ex){
            i(tag, ex.toString());
        }

    }

    /**
     * Logs the exception and its stack frames under the tag, the same way as printEx.
     */
    public static void printLog(String tag, Exception e) {
        printEx(tag, e);
    }

    /**
     * Returns a one-line trace of the exception, or, if building or checking it fails, records a
     * collect entry and returns "e," followed by the current time.
     */
    public static String getError(Exception e){

        try{

            StringBuilder sb = new StringBuilder();

            // Frames are joined with '#' and the exception text comes last, giving
            // "File-A.java,Line-n,Method-m#...java.lang.Exception: msg".
            for(int i = 0; i < e.getStackTrace().length; i++ ) {
                StackTraceElement stackTraceElement = e.getStackTrace()[i];
                sb.append("File-");
                sb.append(stackTraceElement.getFileName());
                sb.append(",");
                sb.append("Line-");
                sb.append(stackTraceElement.getLineNumber());
                sb.append(",");
                sb.append("Method-");
                sb.append(stackTraceElement.getMethodName());
                sb.append("#");
            }

            sb.append(e.toString());

            String temp = sb.toString();

            Map<String, String> map = new HashMap<>();
            map.put("e", String.valueOf(temp));
            // The trace is wrapped as {"e": trace} and serialized, and HttpModel.isJson on that
            // text decides whether the plain trace is returned.
            String alert = JSON.toJSONString(map);

            if (HttpModel.isJson(alert)){

                return sb.toString();

            } else {

                // When the check fails, the trace is only logged and control falls through to the
                // fallback below.
                LogModel.i("YT**LogModel", sb.toString());
            }

        }
        catch (Exception e1){
            LogModel.i("YT**LogModel", e1.toString());
        }

        // The fallback is reached when isJson rejects the text or anything above throws, including
        // a null exception.
        LogCollect.collectLog(MyApplication.getContext(),
                "6666","exception","getError");
        return "e," + TimeModel.getCurrentTime(21);

    }

    /**
     * Appends one line, "yyyy-MM-dd HH:mm:ss;warn", to YTMiantianLog.txt in the aSurvey folder of
     * external storage, after a 100 ms sleep. It creates the folder and the file when they are
     * missing and passes I/O and interrupt failures to the caller.
     */
    public static void collectData(String warn) throws IOException, InterruptedException {

        //1、创建时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String read_data = sdf.format(new Date());
        String sb = read_data + ";" + warn + "\n";

        //2、存入数据
        //延时等待
        Thread.sleep(100);

        String path = Environment.getExternalStorageDirectory().getPath() + "/aSurvey/";
        File fileFolder = new File(path);
        if (!fileFolder.exists()) {
            // mkdirs also creates any missing parent folders, so the file can be created below.
            fileFolder.mkdirs();
        }

        String filename = "YTMiantianLog.txt";
        File txt = new File(path, filename);
        if (!txt.exists()) {
            txt.createNewFile();
        }

        // Append mode keeps earlier lines, so the file grows with each call.
        FileOutputStream fos = new FileOutputStream(txt, true);
        // getBytes uses the platform default charset.
        fos.write(sb.getBytes());
        fos.close();

    }

}
