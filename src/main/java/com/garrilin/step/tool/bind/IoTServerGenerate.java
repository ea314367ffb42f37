package com.garrilin.step.tool.bind;

import com.garrilin.step.model.BaseModel;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds one request frame of the IoT binary protocol, and relays board data to the server's
 * decoder.
 * <p>
 * Frame: STX 0x02, address 0x00 0x00, the two command chars, the two parameter bytes, the checksum
 * and ETX 0x03. Everything between STX and the checksum is escaped by ByteProtoUtil.encode234 (02,
 * 03, 04 become 04 06, 04 07, 04 04). The checksum is the sum of those escaped bytes XOR 0x84, low
 * byte, as two ASCII hex digits: the check BaseBtService.checkPart applies to the reply.
 */
public class IoTServerGenerate {
    private final String order;
    private final int first;
    private final int second;

    public IoTServerGenerate(String order, int first, int second) {
        this.order = order;
        this.first = first;
        this.second = second;
    }

    public byte[] build() {
        byte[] cmd = order.getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = new byte[2 + cmd.length + 2];
        body[0] = 0x00;
        body[1] = 0x00;
        System.arraycopy(cmd, 0, body, 2, cmd.length);
        body[2 + cmd.length] = (byte) first;
        body[3 + cmd.length] = (byte) second;
        byte[] escaped = ByteProtoUtil.encode234(body);
        int sum = 0;
        for (byte b : escaped) {
            sum += b & 0xFF;
        }
        sum = (sum ^ 0x84) & 0xFF;
        byte[] frame = new byte[escaped.length + 4];
        frame[0] = 0x02;
        System.arraycopy(escaped, 0, frame, 1, escaped.length);
        frame[frame.length - 3] = ProtoTypeConstant.AsciiToHex[sum >> 4];
        frame[frame.length - 2] = ProtoTypeConstant.AsciiToHex[sum & 0x0F];
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    /**
     * Calls path on the STEP server (BaseModel.BASE_URL) with the map as query parameters (GET) or
     * as a form (any other method), and returns the reply text, or null when the call fails. Blocks:
     * call it off the UI thread.
     */
    public String readRSFromServer(String path, String method, Map<String, Object> params) {
        try {
            HttpUrl base = HttpUrl.get(BaseModel.BASE_URL).resolve(path);
            if (base == null) {
                return null;
            }
            Request.Builder builder = new Request.Builder();
            if ("GET".equalsIgnoreCase(method)) {
                HttpUrl.Builder url = base.newBuilder();
                if (params != null) {
                    for (Map.Entry<String, Object> e : params.entrySet()) {
                        url.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
                builder.url(url.build()).get();
            } else {
                FormBody.Builder form = new FormBody.Builder();
                if (params != null) {
                    for (Map.Entry<String, Object> e : params.entrySet()) {
                        form.add(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
                builder.url(base).method(method.toUpperCase(), form.build());
            }
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            try (Response response = client.newCall(builder.build()).execute()) {
                ResponseBody body = response.body();
                return body == null ? null : body.string();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
