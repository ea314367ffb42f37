package com.garrilin.mnk.controller;

import com.blankj.utilcode.util.ConvertUtils;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.constants.AuthType;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.tools.CommonUtils;
import com.garrilin.syi.model.XXTEA1;

import zaltafen.yt.util.LogModel;

/**
 * Board requests shared by the task controllers (pre-tasks, package import/export, burn):
 * basic data (9AD5×3), elevator number (9A01×4) and the authority handshake (challenge 9A80×4,
 * answer fn10 at 9A91×5 = authority type + XXTEA of the challenge, the same login as
 * syi/model/SyiModel.shakeHand). Every callback arrives on the main thread, as AduReceiver
 * delivers it.
 */
public class ConnectionController {

    private static final String TAG = "YT**ConnectionController";

    /**
     * 握手密钥
     */
    private static final String HAND_KEY = "0123456789ABCDEF2468ACE0FDB97531";

    private static final int ADDR_VERSION = 0x9AD5;
    private static final int ADDR_ELEV_NO = 0x9A01;
    private static final int ADDR_CHALLENGE = 0x9A80;
    private static final int ADDR_LOGIN = 0x9A91;

    private final BluetoothConnection connection;

    public ConnectionController(BluetoothConnection connection) {
        this.connection = connection;
    }

    /**
     * 主板基础数据：9AD5起3个字，V/F/L。factoryCode = F / 100 (373 for the supported board),
     * softVersion = "Vxx.xx-Fxxx.xx-Lxx.xx" (names the parameter table file). feature is the V word;
     * the callers only check the factory code and keep the version.
     */
    public void startBasicData(final BasicCallback callback) {
        send(Adu.read(ADDR_VERSION, 3), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                byte[] data = AduParser.multiReadValue(adu);
                if (data.length < 6) {
                    callback.onError(-1);
                    return;
                }
                int v = CommonUtils.getRegisterValue(data, 0);
                int f = CommonUtils.getRegisterValue(data, 1);
                int l = CommonUtils.getRegisterValue(data, 2);
                String softVersion = CommonUtils.version(v, f, l);
                LogModel.i(TAG, "basic," + softVersion);
                callback.onBasic(v, f / 100, softVersion);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onAduTimeout() {
                callback.onTimeout();
            }
        });
    }

    /**
     * 电梯编号：9A01起4个字，每个字高低字节互换后为ASCII，写入时末尾补了一个"0"，所以8个字符取前7个。
     * An unset or unreadable number (any byte other than letters, digits, space, dot or 0x00)
     * gives "".
     */
    public void startReadElevNo(final ElevNoCallback callback) {
        send(Adu.read(ADDR_ELEV_NO, 4), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                byte[] data = AduParser.multiReadValue(adu);
                String elevNo = parseElevNo(data);
                LogModel.i(TAG, "elevNo," + elevNo);
                callback.onElevNo(elevNo);
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onAduTimeout() {
                callback.onTimeout();
            }
        });
    }

    static String parseElevNo(byte[] raw) {
        byte[] data = raw.clone();
        CommonUtils.adjustOrder(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            char c = (char) (b & 0xFF);
            if (c == 0) {
                continue;
            }
            if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z') && (c < '0' || c > '9') && c != ' ' && c != '.') {
                return "";
            }
            sb.append(c);
        }
        String no = sb.toString().toUpperCase().trim();
        if (no.length() == 8) {
            no = no.substring(0, 7);
        }
        return no;
    }

    /**
     * 握手/解除权限：读9A80起4个字的随机数，高低字节互换后XXTEA加密，再以功能码0x10写9A91起5个字：
     * 权限类型(AuthType.getType()) + 8字节密文。
     */
    public void verify(final AuthType authType, final VerityCallback callback) {
        login(authType, new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                callback.onVerity();
            }

            @Override
            public void onError(int errorCode) {
                callback.onError(errorCode);
            }

            @Override
            public void onAduTimeout() {
                callback.onTimeout();
            }
        });
    }

    /**
     * 恢复主板权限：重新登录为一级权限(AuthType.authOne)。The receiver gets the reply of the login
     * write, or the error/timeout of the challenge read, and onFinal in every case.
     */
    public void recoveryAuthority(final AduReceiver receiver) {
        login(AuthType.authOne, receiver);
    }

    private void login(final AuthType authType, final AduReceiver receiver) {
        send(Adu.read(ADDR_CHALLENGE, 4), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                byte[] challenge = AduParser.multiReadValue(adu);
                if (challenge.length < 8) {
                    receiver.onError(-1);
                    receiver.onFinal();
                    return;
                }
                byte[] plain = new byte[8];
                System.arraycopy(challenge, 0, plain, 0, 8);
                CommonUtils.adjustOrder(plain);
                byte[] cipher = XXTEA1.encrypt(plain, ConvertUtils.hexString2Bytes(HAND_KEY));
                byte[] data = new byte[10];
                data[0] = (byte) (authType.getType() >> 8);
                data[1] = (byte) authType.getType();
                System.arraycopy(cipher, 0, data, 2, 8);
                LogModel.i(TAG, "login," + authType.name() + "," + ConvertUtils.bytes2HexString(data));
                send(Adu.multiWrite(ADDR_LOGIN, 5, data), receiver);
            }

            @Override
            public void onError(int errorCode) {
                receiver.onError(errorCode);
                receiver.onFinal();
            }

            @Override
            public void onAduTimeout() {
                receiver.onAduTimeout();
                receiver.onFinal();
            }
        });
    }

    /**
     * Without a connection the request times out at once, as BluetoothConnection does once closed.
     */
    private void send(Adu adu, AduReceiver receiver) {
        if (connection == null) {
            receiver.onTimeout();
            return;
        }
        connection.send(adu.pack(), receiver);
    }

    public interface BasicCallback {
        void onBasic(int feature, int factoryCode, String softVersion);

        void onError(int code);

        void onTimeout();
    }

    public interface ElevNoCallback {
        void onElevNo(String elevNo);

        void onError(int code);

        void onTimeout();
    }

    public interface VerityCallback {
        void onVerity();

        void onError(int error);

        void onTimeout();
    }
}
