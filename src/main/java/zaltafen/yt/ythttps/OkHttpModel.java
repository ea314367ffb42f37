package zaltafen.yt.ythttps;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.YTInstance;

/**
 * The app's one OkHttp client and its blocking request helpers. TLS uses the platform's default
 * trust store and host name check. Timeouts are the base values times YTInstance's multiplier
 * (HelpActivity's "超时设置"); a multiplier below 1 counts as 1. setOkHttpModel() rebuilds the
 * client so a new multiplier applies.
 */
public class OkHttpModel {
    private static final String TAG = "YT**OkHttpModel";

    private static final MediaType JSON_TYPE = MediaType.parse("application/json;charset=UTF-8");

    /** Base timeouts in seconds, before the multiplier. */
    private static final long CONNECT_TIMEOUT = 15L;
    private static final long READ_TIMEOUT = 30L;
    private static final long WRITE_TIMEOUT = 30L;
    /** Uploads (postSync1, upload) send whole tables or files, so they wait this many times longer. */
    private static final int UPLOAD_FACTOR = 4;

    private static volatile OkHttpModel okHttpModel;

    /** Shared client; HttpImportApi builds its own requests on it. */
    public OkHttpClient okHttpClient;

    private OkHttpModel() {
        setOkHttpModel();
    }

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static OkHttpModel init() {
        if (okHttpModel == null) {
            synchronized (OkHttpModel.class) {
                if (okHttpModel == null) {
                    okHttpModel = new OkHttpModel();
                }
            }
        }
        return okHttpModel;
    }

    /**
     * Rebuilds the client with the current timeout multiplier.
     */
    public void setOkHttpModel() {
        int m = getMultiple();
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT * m, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT * m, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT * m, TimeUnit.SECONDS)
                .build();
        LogModel.i(TAG, "client multiple:" + m);
    }

    private static int getMultiple() {
        int m = YTInstance.getInstance().getMultiple();
        return Math.max(m, 1);
    }

    /** The shared client with the longer upload timeouts; it shares the connection pool. */
    private OkHttpClient uploadClient() {
        int m = getMultiple() * UPLOAD_FACTOR;
        return okHttpClient.newBuilder()
                .readTimeout(READ_TIMEOUT * m, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT * m, TimeUnit.SECONDS)
                .build();
    }

    /**
     * POSTs json as application/json and returns the reply body as text.
     */
    public String postSync(String url, String json) throws IOException {
        return postSync(url, json, null);
    }

    /**
     * POSTs json as application/json with the token in the Authorization header (left out when
     * the token is empty) and returns the reply body as text.
     */
    public String postSync(String url, String json, String token) throws IOException {
        return execute(okHttpClient, jsonRequest(url, json, token));
    }

    /**
     * Upload variant of postSync: the same JSON POST with the longer upload timeouts.
     */
    public String postSync1(String url, String json) throws IOException {
        return postSync1(url, json, null);
    }

    /**
     * Upload variant of postSync with a token: the same JSON POST with the longer upload timeouts.
     */
    public String postSync1(String url, String json, String token) throws IOException {
        return execute(uploadClient(), jsonRequest(url, json, token));
    }

    /**
     * JSON POST with the token in the Authorization header, as postSync(url, json, token).
     */
    public String postSync2(String url, String json, String token) throws IOException {
        return execute(okHttpClient, jsonRequest(url, json, token));
    }

    /**
     * GETs url and returns the reply body as text.
     */
    public String getSync(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        return execute(okHttpClient, request);
    }

    /**
     * POSTs the given body (a multipart form for files) with the upload timeouts and returns the
     * reply body as text.
     */
    public String upload(String url, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).post(body).build();
        return execute(uploadClient(), request);
    }

    /**
     * Downloads url into dir/name on OkHttp's own thread and reports to the listener. dir is
     * created when missing.
     */
    public void download(final String url, final String dir, final String name, final OnDownloadListener listener) {
        final Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (Exception e) {
            listener.onDownloadFailed(e);
            return;
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogModel.printEx(TAG, e);
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                saveFile(response, dir, name, listener);
            }
        });
    }

    /**
     * Downloads url into dir/name on the calling thread; the listener is called before this
     * returns. Failures go to onDownloadFailed and a partly written file is deleted.
     */
    public void downloadSync(String url, String dir, String name, OnDownloadListener listener) {
        Response response;
        try {
            Request request = new Request.Builder().url(url).get().build();
            response = okHttpClient.newCall(request).execute();
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            listener.onDownloadFailed(e);
            return;
        }
        saveFile(response, dir, name, listener);
    }

    private static Request jsonRequest(String url, String json, String token) {
        RequestBody body = RequestBody.create(json == null ? "" : json, JSON_TYPE);
        Request.Builder builder = new Request.Builder().url(url).post(body);
        if (token != null && !token.isEmpty()) {
            builder.addHeader("Authorization", token);
        }
        return builder.build();
    }

    /**
     * Runs the call; a reply outside 2xx throws with its status.
     */
    private static String execute(OkHttpClient client, Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            ResponseBody body = response.body();
            return body == null ? "" : body.string();
        }
    }

    private static void saveFile(Response response, String dir, String name, OnDownloadListener listener) {
        File file = new File(dir, name);
        boolean done = false;
        try (Response r = response) {
            if (!r.isSuccessful()) {
                throw new IOException("Unexpected code " + r);
            }
            ResponseBody body = r.body();
            if (body == null) {
                throw new IOException("empty body");
            }
            File folder = new File(dir);
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IOException("mkdirs failed: " + folder);
            }
            long total = body.contentLength();
            long sum = 0;
            int last = -1;
            byte[] buf = new byte[8192];
            try (InputStream is = body.byteStream(); OutputStream os = new FileOutputStream(file)) {
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                    sum += len;
                    if (total > 0) {
                        int progress = (int) (sum * 100 / total);
                        if (progress != last) {
                            last = progress;
                            listener.onDownloading(progress);
                        }
                    }
                }
                os.flush();
            }
            if (last != 100) {
                listener.onDownloading(100);
            }
            done = true;
        } catch (Exception e) {
            LogModel.printEx(TAG, e);
            if (file.exists()) {
                file.delete();
            }
            listener.onDownloadFailed(e);
        }
        if (done) {
            listener.onDownloadSuccess(file);
        }
    }

    /**
     * Download progress callbacks; progress is 0-100.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
