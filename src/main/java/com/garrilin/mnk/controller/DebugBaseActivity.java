package com.garrilin.mnk.controller;

import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.garrilin.mnk.constants.DebugErrors;
import com.garrilin.mnk.tools.DebugContext;

/**
 * Base of the MNK debug screens: an action bar with a back arrow and a title, and the check that
 * the Bluetooth connection opened by MainMnkActivity (BluetoothBaseActivity) is still there.
 */
public class DebugBaseActivity extends AppCompatActivity {

    /**
     * 检查蓝牙连接：DebugContext存在且连接未关闭。否则提示"蓝牙未连接"并关闭本界面，返回false。
     */
    protected boolean checkConnection() {
        DebugContext context = DebugContext.getGlobalContext();
        if (context == null || context.connection == null || context.connection.isClosed()) {
            Toast.makeText(this, DebugErrors.BluetoothDisconnect.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        return true;
    }

    protected void displayActionBar(int titleRes) {
        displayActionBar(getString(titleRes));
    }

    /**
     * Shows the title with a back arrow; without an action bar (a NoActionBar theme) only the
     * window title is set.
     */
    protected void displayActionBar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
