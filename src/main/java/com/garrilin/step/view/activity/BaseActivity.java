package com.garrilin.step.view.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.ttoperator.bluetooth.BaseBtService;
import com.garrilin.step.ttoperator.util.ParamSort;
import com.garrilin.step.ttoperator.util.Protocol;

import java.nio.charset.StandardCharsets;

import zaltafen.yt.ytlibs.MyApplication;

/**
 * Base of the STEP screens: hands out the Bluetooth service the application holds, logs in to the
 * board, reads the floor count and floor bias, and shows a loading tip.
 */
public class BaseActivity extends AppCompatActivity {

    private QMUITipDialog tipDialog;

    /**
     * The service picked in ScanDeviceActivity; BleService until one has been picked.
     */
    public BaseBtService getBtService() {
        return MyApplication.getInstance().getBtService();
    }

    /**
     * 登录主板。Without isMust the login is skipped while the last one is under 50 minutes old.
     * The password is the same C1 + swapStr("1234") that InitUtil and ParametersUtil send.
     */
    public void login(boolean isMust) {
        if (!isMust) {
            long loginTime = (Long) SPTool.get(this, "login_time", 1L);
            if (System.currentTimeMillis() - loginTime < 50 * 60 * 1000L) {
                return;
            }
        }
        String content = "C1" + Protocol.swapStr("1234");
        byte[] bytes = Protocol.packageFrame(content).getBytes(StandardCharsets.ISO_8859_1);
        byte[] result = getBtService().writeSync(bytes, 500L);
        //记录登录成功时间
        if (result != null) {
            SPTool.put(this, "login_time", System.currentTimeMillis());
        }
    }

    /**
     * 读取总楼层数 (F parameter ParamSort.P_MAX_FLOOR). Blocks for the reply, so call it off the
     * UI thread. Returns 0 when the board does not answer.
     */
    public int readMaxFloor() {
        Integer value = readParameter(ParamSort.P_MAX_FLOOR);
        return value == null ? 0 : value;
    }

    /**
     * 读取楼层偏置 (F parameter ParamSort.P_FLOOR_BIAS): the board address of the lowest floor.
     * Returns 0 when the board does not answer.
     */
    public int readBias() {
        Integer value = readParameter(ParamSort.P_FLOOR_BIAS);
        return value == null ? 0 : value;
    }

    /**
     * Sends "A5" + address and takes the value from chars 7..10 of the reply, as every F read does.
     */
    private Integer readParameter(int address) {
        login(false);
        String frame = Protocol.packageFrame("A5" + Protocol.decimalToAscii(address, 4));
        byte[] read = getBtService().writeSync(frame.getBytes(StandardCharsets.ISO_8859_1), 500L);
        if (read == null) {
            return null;
        }
        try {
            String str = new String(read, StandardCharsets.ISO_8859_1);
            return Integer.valueOf(Protocol.swapStr(str.substring(7, 11).trim()), 16);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void showTip(String tip) {
        dismissTip();
        tipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(tip)
                .create();
        tipDialog.setCancelable(false);
        tipDialog.show();
    }

    public void dismissTip() {
        if (tipDialog != null) {
            if (tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            tipDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        dismissTip();
        super.onDestroy();
    }
}
