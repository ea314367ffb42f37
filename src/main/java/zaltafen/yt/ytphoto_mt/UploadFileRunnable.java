/*
 * Uploads each existing file in the given array to the server's file-upload endpoint as a
 * multipart form, then deletes it once the JSON reply carries code 0. Per file it works out a
 * display name, an MD5 digest, the logged-in account and a photo time taken from the last-modified
 * stamp, all sent beside the file bytes. All files share one try block, so the first failure stops
 * the remaining files. Results go back through the optional Handler: message 101 after the whole
 * loop, or messages 90 and 102 carrying error text on failure.
 */
package zaltafen.yt.ytphoto_mt;

import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.model.https.HttpSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import zaltafen.yt.model.Md5Model;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ythttps.OkHttpModel;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.zaltafen.MySettings;

public class UploadFileRunnable implements Runnable {

    private final File[] mFiles;
    private final Handler handler;

    public UploadFileRunnable(File[] mFiles, Handler handler) {
        this.mFiles = mFiles;
        this.handler = handler;
    }

    /**
     * Synchronized on this instance, so two threads calling run on the same object take turns;
     * separate instances do not block each other.
     */
    @Override
    public synchronized void run() {
        LogModel.i("YT**UploadFileRunnable", "UploadFile");

        String name;
        try {
            // Files uploaded before a failure have already been deleted; later files in the array
            // stay untouched for a later run.
            for (File uploadFile : mFiles) {
                if (uploadFile.exists()) //有数据发送
                {
                    // Any name without ".jpg" anywhere in it, not only as a suffix, is treated as
                    // DES-encoded and decoded with MySettings.DESKey.
                    if (!uploadFile.getName().contains(".jpg")) {
                        name = MyStrDes.decoderByDES(uploadFile.getName(), MySettings.DESKey);
                    } else {
                        name = uploadFile.getName();
                    }

                    // A name that decodes to empty is dropped: the file is deleted without being
                    // sent.
                    if (name.isEmpty()) {
                        uploadFile.delete();
                        continue;
                    }

                    String md5 = Md5Model.MD5(uploadFile);
                    LogModel.i("YT**UploadFileRunnable", "md5:" + md5);
                    LogModel.i("YT**UploadFileRunnable", "t," + uploadFile.lastModified());

                    //拍照时间按东八区格式化
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Fixing the zone keeps photo_date independent of the device zone; for example
                    // a lastModified of 0 formats as 1970-01-01 08:00:00.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

                    MediaType Type = MediaType.parse("multipart/form-data");
                    // MediaType.parse returns null for a string it cannot parse, so this guards
                    // the builder below.
                    if (Type == null) {
                        throw new AssertionError();
                    }

                    String empl = new SharedUser().getUser();
                    // The account is read again for every file, and a missing one aborts before
                    // this file is sent.
                    if (empl == null || empl.length() == 0) {
                        throw new Exception("账号资料异常，请登录页面登录重试 - " + empl);
                    }

                    /* 请求体内容 */  // 上传表单数据至服务器
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(Type) // 设置表单类型
                            .addFormDataPart("fileName",name)
                            .addFormDataPart("md5",md5)
                            .addFormDataPart("empl ",empl)
                            .addFormDataPart("photo_date", sdf.format(uploadFile.lastModified()))
                            .addFormDataPart("file",name, RequestBody.create(uploadFile, Type))       // 文件
                            .build();

                    String url = HttpSettings.FILE_UPLOAD;
                    String get = OkHttpModel.init().upload(url, formBody);
                    JSONObject jsonObject = JSON.parseObject(get);
                    // The reply must contain "code"; if it is absent, unboxing the null Integer
                    // throws and control lands in the catch block.
                    int code = jsonObject.getInteger("code");
                    if (code != 0) {
                        String msg = jsonObject.getString("msg");
                        // The thrown text joins server message and code, e.g. "busy , 3".
                        throw new Exception(msg + " , " + code);
                    }

                    //图片上传完删除
                    uploadFile.delete();
                }
            }

            // Sent only when every file in the array was processed without an exception.
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(101));
            }
        } catch (Exception e) {
            LogModel.printEx("YT**UploadFileRunnable", e);

            if (handler != null) {
                // Two messages go out: 90 with e.toString() and 102 with the detail text from
                // LogModel.getError.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
                handler.sendMessage(handler.obtainMessage(102, LogModel.getError(e)));
            }
        }
    }
}
