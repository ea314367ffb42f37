package com.garrilin.step;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.garrilin.step.step.StepModel;
import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.view.activity.TTOperateActivity;

import zaltafen.yt.util.LogModel;

/**
 * Entry of the STEP tool (ToolMenuActivity "step_tool"). It prepares the STEP databases and copies
 * the signed-in user into tbl_mob_ctl, opens the operator screen TTOperateActivity, and when the
 * user comes back moves the fault and run records read from the boards to MTDB for the report
 * upload, then closes.
 */
public class MainStepActivity extends AppCompatActivity {
    private static final String TAG = "YT**MainStepActivity";
    private static final int REQUEST_OPERATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the operator screen is already on the stack above this one.
        if (savedInstanceState != null) {
            return;
        }
        new Thread(() -> {
            StepModel.initDB(this);
            StepModel.downData(this);
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    startActivityForResult(new Intent(this, TTOperateActivity.class), REQUEST_OPERATE);
                }
            });
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_OPERATE) {
            return;
        }
        new Thread(() -> {
            try {
                // TTOperateActivity copies dataUpload.db out when it closes, on its own thread;
                // copying again here makes sure copyData reads the finished copy.
                DBHelper.copyDatabase(DBHelper.upload, true);
                StepModel.copyData(this);
            } catch (Exception e) {
                LogModel.printEx(TAG, e);
            }
            runOnUiThread(this::finish);
        }).start();
    }
}
