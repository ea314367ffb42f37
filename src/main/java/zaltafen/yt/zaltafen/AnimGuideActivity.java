package zaltafen.yt.zaltafen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvoto.model.base.PhoneModel;
import com.fenvoto.model.db.DbModel;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapp.StatusManager;

/**
 * 引导页：动画，申请权限，初始化数据库，进入登录页
 * Not a LocalActivity: LocalActivity sends every screen of a fresh process (status -1) here, so
 * this screen sets the status itself.
 */
public class AnimGuideActivity extends AppCompatActivity {
    private static final int REQUEST_CODE = 100;
    private static final long ANIM_TIME = 1000;
    private final List<String> permissionList = new ArrayList<>();
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusManager.getInstance().setAppStatus(1);
        setContentView(R.layout.activity_guide_anim);
        startTime = System.currentTimeMillis();
        try {
            ImageView logo = findViewById(R.id.logo);
            AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
            animation.setDuration(ANIM_TIME);
            logo.startAnimation(animation);
            TextView tv_version = findViewById(R.id.tv_version);
            tv_version.setText(PhoneModel.getPackageVer(this));
        } catch (Exception e) {
            LogModel.printEx("YT**AnimGuideActivity", e);
        }
        checkPermissions();
    }

    /**
     * 存储（数据库在 /sdcard/andPath）、手机状态（SIM/IMSI）、定位与通知权限，其余权限在使用时申请
     */
    private void checkPermissions() {
        List<String> all = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            all.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            all.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            all.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        all.add(Manifest.permission.READ_PHONE_STATE);
        all.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        all.add(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String permission : all) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {
            onGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Same rule as SplashActivity: a denial only raises a toast; the screens that need the
        // permission ask again when used.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, permissions[i] + " 权限未打开", Toast.LENGTH_SHORT).show();
            }
        }
        permissionList.clear();
        onGranted();
    }

    /**
     * 初始化数据库后（子线程）进入登录页，动画至少显示 ANIM_TIME
     */
    private void onGranted() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    DbModel.initDB(getApplicationContext());
                } catch (Exception e) {
                    LogModel.printEx("YT**AnimGuideActivity", e);
                }
                long wait = Math.max(0, ANIM_TIME - (System.currentTimeMillis() - startTime));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        startActivity(new Intent(AnimGuideActivity.this, LoginActivity.class));
                        finish();
                    }
                }, wait);
            }
        }.start();
    }
}
