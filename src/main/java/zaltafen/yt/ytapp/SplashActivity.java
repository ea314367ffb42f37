/*
 * Shows a splash image, then after 200 ms opens AnimGuideActivity and finishes itself. onCreate
 * goes straight to onGranted. The permission round runs only through onDenied and
 * onRequestPermissionsResult, and both the permissions array and the pending list start empty.
 */
package zaltafen.yt.ytapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zaltafen.yt.R;
import zaltafen.yt.zaltafen.AnimGuideActivity;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {
    private String[] permissions = new String[]{};
    private ImageView sp;
    private final List<String> permissionList = new ArrayList<>();
    private final int requestCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        sp = findViewById(R.id.iv_sp);
        onGranted();
    }

    public void onGranted() {
        // Posting through the image view runs the step on the main thread 200 ms later.
        sp.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, AnimGuideActivity.class);
                // Sets the shared status to 1 before the guide screen starts, so it is already 1
                // when that screen is created.
                StatusManager.getInstance().setAppStatus(1);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }
        }, 200);
    }


    public void onDenied(List<String> deniedLists){
        ActivityCompat.requestPermissions(this, deniedLists.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for request code 100 are handled; other results get just the default
        // handling.
        if (Objects.requireNonNull(this).requestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                int grantResult = grantResults[i];
                String permission = permissions[i];
                // Each refused permission shows a short toast naming it.
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, permission+" 权限未打开", Toast.LENGTH_SHORT).show();
                }
                // Every reported permission leaves the list whether granted or not, so refused
                // ones are not asked again. Only permissions missing from the result keep the list
                // non-empty, and those are requested once more through onDenied.
                permissionList.remove(permission);
            }

            if (permissionList.isEmpty()) {
                onGranted();
            } else {
                onDenied(permissionList);
            }

        }
    }
}
