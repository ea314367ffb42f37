/*
 * Shows the stored details of one customer record, chosen by its mfg_no. onCreate fills a spinner
 * with every mfg_no in the cust table, sorted ascending, and attaches the listener. Selecting an
 * entry makes the listener query that record and rebuild the table layout as label and value rows.
 * Each database use opens the MyDBHelper link and closes it in a finally block. Errors on either
 * path are logged and posted to the handler as message 90, which shows them as a short toast.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.zaltafen.YTModel;

public class FormCust extends Activity {
    /**
     * Table that the listener empties and refills on every selection; it is assigned in onCreate
     * before the listener is attached.
     */
    TableLayout tblay;
    /**
     * 点击事件
     */
    private AdapterView.OnItemSelectedListener clicklistener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View view, int position,
                long id) {
            // Declared outside the try so the finally block can close it even when the query
            // itself throws.
            Cursor cr = null;
            try {
                String mfg = parent.getSelectedItem().toString();
                SQLiteDatabase dnDb = MyDBHelper.getDBHelper(FormCust.this)
                        .openLink();
                // Selects 20 columns in the same order as the 20 labels in clmnames, and the loop
                // pairs label i with column i. Adding or reordering a column means changing both
                // lists together.
                String sql = "select customer,build,address,st_date,due_date,deliver,times,code,contacter,phone,grop,con_mode,cost,income,mmcd,account_city,load,floor,speed,pane_assy_date from cust where mfg_no=?";
                cr = dnDb.rawQuery(sql, new String[] {mfg});
                String[] clmnames = {"客户名称","大楼名称","大楼地址","保养起日","保养终日","交车实绩","保养回数","保养别","联系人","联系电话","GROUP别","保养类别","预定成本","实际收益","职制编码","帐套","电梯载重(扶梯宽度)","电梯层站(扶梯角度)","速度","控柜生产日期"};
                // Cleared before the count check, so a mfg_no with no row leaves an empty table
                // instead of the previous record's rows.
                tblay.removeAllViews();
                if (cr.getCount() > 0) {
                    // Only the first matching row is shown; further rows with the same mfg_no are
                    // not read.
                    cr.moveToFirst();
                    int clms = cr.getColumnCount();
                    for (int i = 0; i < clms; i++) {
                        TableRow row = new TableRow(FormCust.this);
                        // Row height 40 is given in pixels, since ViewGroup.LayoutParams takes raw
                        // sizes.
                        ViewGroup.LayoutParams tllp = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 40);
                        row.setLayoutParams(tllp);
                        row.setGravity(20);
                        row.setPadding(1, 0, 1, 0);
                        TextView tit = new TextView(FormCust.this);
                        tit.setTextAppearance(FormCust.this, R.style.TextView);
                        EditText con = new EditText(FormCust.this);
                        con.setTextAppearance(FormCust.this, R.style.EditText);
                        // Disabled so each value is shown but cannot be edited.
                        con.setEnabled(false);
                        tit.setText(clmnames[i] + ":");
                        con.setText(cr.getString(i));
                        row.addView(tit);
                        row.addView(con);
                        tblay.addView(row);
                    }
                }
            } catch (Exception e) {
                LogModel.printEx("YT**FormCust", e);
                // Message 90 carries the exception text to the handler's toast branch.
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            } finally {
                if (cr != null)
                    cr.close();
                // Runs on success and failure alike, pairing with the openLink at the top of the
                // try.
                MyDBHelper.getDBHelper(FormCust.this).closeLink();
            }
        }

        public void onNothingSelected(AdapterView parent) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MyApplication.getInstance().addActivity(this);
            setContentView(R.layout.ofl_formcust);
            tblay = (TableLayout) findViewById(R.id.custtb);
            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();
            Cursor cr = null;
            try {
                // Column 0 is _id and column 1 is mfg_no; only column 1 is read into the spinner
                // list.
                String sql = "select _id,mfg_no from cust order by mfg_no asc";
                cr = dnDb.rawQuery(sql, new String[] {});
                int cnt = cr.getCount();
                if (cnt > 0) {
                    ArrayList<String> arr = new ArrayList<String>();
                    for (int i = 0; i < cnt; i++) {
                        // The cursor starts before the first row, so one moveToNext per pass
                        // visits rows 0 to cnt-1 in mfg_no order.
                        cr.moveToNext();
                        arr.add(cr.getString(1));
                    }
                    ArrayAdapter<String> ap = new ArrayAdapter<String>(this,
                            android.R.layout.simple_spinner_item, arr);
                    ap.setDropDownViewResource(R.layout.ofl_spinneritem);
                    Spinner mfglist = (Spinner) findViewById(R.id.spinnercust);
                    mfglist.setAdapter(ap);
                    // Attached after the adapter; the spinner reports its initial selection, so
                    // the first mfg_no's details load without a tap.
                    mfglist.setOnItemSelectedListener(clicklistener);
                } else {
                    // With no cust rows, no adapter or listener is set and only a message-90 toast
                    // appears.
                    handler.sendMessage(handler.obtainMessage(90, Messages
                            .getString("FormCust.1")));
                }
            } finally {
                if (cr != null)
                    cr.close();
                MyDBHelper.getDBHelper(this).closeLink();
            }
        } catch (Exception e) {
            LogModel.printEx("YT**FormCust", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * The field initializer runs during construction, before onCreate, so the handler already
     * exists when onCreate's error paths post to it.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {// 判断Activity是否在处于销毁中状态
                return;
            }
            try {
                switch (msg.what) {
                    // Only code 90 is handled; the toast text is taken from the message through
                    // YTModel.getMsg, and any other code is ignored.
                    case 90:
                        Toast.makeText(FormCust.this, YTModel.getMsg(msg),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                LogModel.printEx("YT**FormCust", e);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the addActivity registration made in onCreate.
        MyApplication.getInstance().removeActivity(this);
    }

}
