/*
 * Shows every value of the protocol column of the fault protocol table in the local
 * "dataUpload.db" database, one per line, in a single text view. The query runs once,
 * synchronously on the main thread, while the view is being created, so the text does not change
 * until the view is created again. Errors while reading are printed and whatever was read before
 * them is still shown.
 */
package com.garrilin.step.ttoperator;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garrilin.step.tool.DBHelper;
import com.garrilin.step.view.activity.TTOperateActivity;

import zaltafen.yt.R;

public class TestFragment extends Fragment {

    private TTOperateActivity activity;
    TextView tvInfo;

    public static TestFragment newInstance(TTOperateActivity activity) {
        TestFragment frg = new TestFragment();
        frg.activity = activity;
        return frg;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Falls back to the host activity when the fragment was created by the system rather than
        // through newInstance.
        if (activity == null)
            activity = (TTOperateActivity) getActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.test_frg_view, container, false);
        tvInfo = view.findViewById(R.id.tv_info);
        readFaultInfo();
        return view;
    }

    private void readFaultInfo(){
        StringBuilder faultInfo = new StringBuilder();
        DBHelper dbHelper = new DBHelper(activity, "dataUpload.db");
        String sql = "select protocol from " + "tbl_fault_protocol";
        // The cursor is closed in the finally block even if reading a row fails; a failure inside
        // close is caught separately so it cannot replace the text update.
        Cursor c = dbHelper.getDataRow(sql);
        try {
            // An empty table skips the loop and leaves the text view empty.
            if (c.moveToFirst()) {
                do {
                    String fault = c.getString(0);
                    Log.e("protocol", "text="+fault);
                    faultInfo.append(fault);
                    faultInfo.append("\n");
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        tvInfo.setText(faultInfo.toString());
    }


}
