package zaltafen.yt.zaltafen.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garrilin.local.LocalActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

/**
 * 权限管理：列出应用用到的运行时权限及授权状态。点击未授权项申请，长按打开系统应用设置
 */
public class PermissionsActivity extends LocalActivity {
    private static final int REQUEST_CODE = 101;
    private ListView lv_show;
    private final List<String[]> permissions = new ArrayList<>();

    public static void jump(Context context) {
        Intent intent = new Intent(context, PermissionsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_permissions);
        try {
            initPermissions();
            initView();
        } catch (Exception e) {
            LogModel.printEx("YT**PermissionsActivity", e);
        }
    }

    private void initPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储"});
        } else {
            permissions.add(new String[]{Manifest.permission.POST_NOTIFICATIONS, "通知"});
        }
        permissions.add(new String[]{Manifest.permission.READ_PHONE_STATE, "手机状态"});
        permissions.add(new String[]{Manifest.permission.CAMERA, "相机"});
        permissions.add(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, "定位"});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, "后台定位"});
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.add(new String[]{Manifest.permission.BLUETOOTH_SCAN, "蓝牙扫描"});
            permissions.add(new String[]{Manifest.permission.BLUETOOTH_CONNECT, "蓝牙连接"});
        }
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lv_show = findViewById(R.id.lv_show);
        lv_show.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String permission = permissions.get(position)[0];
                if (!isGranted(permission)) {
                    ActivityCompat.requestPermissions(PermissionsActivity.this, new String[]{permission}, REQUEST_CODE);
                }
            }
        });
        lv_show.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refresh();
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void refresh() {
        if (lv_show == null) {
            return;
        }
        ArrayList<Map<String, String>> valueList = new ArrayList<>();
        for (String[] permission : permissions) {
            Map<String, String> map = new HashMap<>();
            map.put("name", permission[1] + "：" + (isGranted(permission[0]) ? "已授权" : "未授权"));
            valueList.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, valueList, R.layout.list_item_one,
                new String[]{"name"}, new int[]{R.id.tv_key});
        lv_show.setAdapter(adapter);
    }
}
