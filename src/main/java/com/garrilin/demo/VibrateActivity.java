/*
 * Records accelerometer samples to a text file between two presses of one button. onCreate
 * registers this activity as the accelerometer listener and logs the sensors the device reports;
 * onResume registers again and onPause unregisters, so sampling stops while the screen is paused.
 * While isStart is set, each onSensorChanged rounds the three axes, shows them and appends a
 * comma-separated line to sb. A stop press writes sb to a timestamped file under the external
 * cache directory.
 */
package com.garrilin.demo;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrilin.local.LocalActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class VibrateActivity extends LocalActivity implements SensorEventListener {
    private Button bt_start;
    private TextView tv_show;

    /**
     * Toggled only by the button; sb is created fresh on each start, so a stop writes only the
     * samples from the latest run.
     */
    private boolean isStart;
    /**
     * Start time in milliseconds; the first field of each saved line is the elapsed time since
     * this moment.
     */
    private long sTime;
    private StringBuilder sb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xyz);

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor mSensorOrientation = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 1 对应 SENSOR_DELAY_GAME
        int samplingPeriodUs = 1;
        sm.registerListener(this, mSensorOrientation, samplingPeriodUs);

        get();
        initView();
    }

    private void initView() {
        bt_start = findViewById(R.id.bt_start);
        tv_show = findViewById(R.id.tv_show);
        bt_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 开始/停止采样，停止时保存数据
                tv_show.setText("");
                // The stop branch flips the label and flag before saving, so a failed save is only
                // logged and the recorded samples are not written.
                if (isStart) {
                    bt_start.setText("\u5f00\u59cb");
                    isStart = false;
                    try {
                        save(sb.toString().getBytes(), "vibrate");
                    } catch (Exception e) {
                        LogModel.printEx("YT**VibrateActivity", e);
                    }
                } else {
                    // The builder and start time are set before isStart turns true, so the first
                    // sample finds both ready.
                    sb = new StringBuilder();
                    bt_start.setText("\u505c\u6b62");
                    isStart = true;
                    sTime = System.currentTimeMillis();
                }
            }
        });
    }

    private SensorManager sm;

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isStart) {
            // Many sensors return 3 values, one for each axis.
            float valueX = Math.round(event.values[0] * 1000) / 1000f;
            float valueY = Math.round(event.values[1] * 1000) / 1000f;
            float valueZ = Math.round(event.values[2] * 1000) / 1000f;
            // A new formatter is fixed to GMT+8 for each sample, so the clock fields, with SSS as
            // milliseconds, do not follow the device time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
            String sTime2 = sdf.format(new Date());
            long sTime1 = System.currentTimeMillis() - sTime;

            String show = "X\uff1a" + valueX + "\n" + "Y\uff1a" + valueY + "\n" + "Z\uff1a" + valueZ + "\n" + sTime2;
            Log.i("YT**VibrateActivity", sTime1 + "," + valueX + "," + valueY + "," + valueZ + "," + sTime2);
            // Column order is elapsed ms, Z, X, Y, then the clock string, for example
            // "120,9.807,0.012,-0.034," followed by the time, with Z placed before X unlike the
            // on-screen text.
            sb.append(sTime1).append(",").append(valueZ)
                    .append(",").append(valueX).append(",").append(valueY)
                    .append(",").append(sTime2).append("\n");
            tv_show.setText(show);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so the listener is registered again with sampling constant 1,
        // the same rate as in onCreate.
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Be sure to unregister the sensor when the activity pauses.
        sm.unregisterListener(this);
    }

    /**
     * Builds the folder "aSurvey" under the external cache directory and creates it when missing.
     * The name is flag plus a MMddHHmmss stamp plus ".txt", for example "vibrate" followed by ten
     * digits. An existing file keeps isOK true and is overwritten, so two stops within the same
     * second share a name and the later write replaces the earlier data.
     */
    public void save(byte[] bytes, String flag) throws IOException {
        String path = getExternalCacheDir() + File.separator + "aSurvey" + File.separator;

        File fileFolder = new File(path);
        boolean isOK = true;
        if (!fileFolder.exists()) {//如果不存在，那就建立这个文件夹
            isOK = fileFolder.mkdirs();
        }
        if (isOK) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
            String read_data = sdf.format(new Date());
            String name = flag + read_data + ".txt";
            File txt = new File(path, name);
            if (!txt.exists()) {
                isOK = txt.createNewFile();
            }
            if (isOK) {
                FileOutputStream fos = new FileOutputStream(txt);
                fos.write(bytes);
                fos.close();
            }
        }
    }

    /**
     * Enumerates every sensor, logs the count, and writes a labelled line only for the
     * accelerometer, magnetic field, gyroscope, light, gravity and ambient temperature types; any
     * other type gets no log line.
     */
    private void get() {
        //初始化一个传感器管理器
        SensorManager manager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        // 获取所有传感器信息
        List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ALL);
        LogModel.i("YT**VibrateActivity", "\u6709" + sensors.size() + "\u4e2a\u4f20\u611f\u5668");
        for (Sensor sensor : sensors) {
            String msg = "\u7c7b\u578b:" + sensor.getType() + " \u540d\u5b57:" + sensor.getName() + " \u7248\u672c:" + sensor.getVersion() + " \u4f9b\u5e94\u5546:" + sensor.getVendor() + "\n";
            // The switch only picks a label, and the type, name, version and vendor come from the
            // shared msg string built above.
            switch (sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER: // 1,加速度传感器
                    LogModel.i("YT**VibrateActivity", "\u52a0\u901f\u5ea6\u4f20\u611f\u5668 " + msg);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD: // 2,磁场传感器
                    LogModel.i("YT**VibrateActivity", "\u78c1\u573a\u4f20\u611f\u5668 " + msg);
                    break;
                case Sensor.TYPE_GYROSCOPE:       //4,陀螺仪传感器，手机翻转旋转速度
                    LogModel.i("YT**VibrateActivity", "\u9640\u87ba\u4eea\u4f20\u611f\u5668 " + msg);
                    break;
                case Sensor.TYPE_LIGHT:         //5,光线传感器
                    LogModel.i("YT**VibrateActivity", "\u5149\u7ebf\u4f20\u611f\u7ebf " + msg);
                    break;
                case Sensor.TYPE_GRAVITY:       //9,重力传感器
                    LogModel.i("YT**VibrateActivity", "\u91cd\u529b\u4f20\u611f\u5668 " + msg);
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE: //13,温度传感器
                    LogModel.i("YT**VibrateActivity", "\u6e29\u5ea6\u4f20\u611f\u5668 " + msg);
                    break;
            }
        }
    }

}
