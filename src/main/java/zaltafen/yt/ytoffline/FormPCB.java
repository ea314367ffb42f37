/*
 * Shows the mpugb table as a list sorted by mfg_no, with a heading row built from Messages strings
 * placed before the data rows. All the work happens in onCreate. The query runs on MyDBHelper's
 * link, each row becomes a map bound to three text views by a SimpleAdapter, and the finally block
 * closes the cursor and the link. An empty table or any exception shows a short toast instead of
 * the list.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyToast;

public class FormPCB extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            MyApplication.getInstance().addActivity(this);
            setContentView(R.layout.ofl_formpcb);

            Cursor cr = null;
            String sql;
            try {
                SQLiteDatabase dnDb = MyDBHelper.getDBHelper(this).openLink();

                sql = "select mfg_no,mpugb,sdate from mpugb order by mfg_no asc";

                cr = dnDb.rawQuery(sql, new String[]{});

                int cnt = cr.getCount();

                if (cnt > 0) {
                    ArrayList<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();

                    HashMap<String, Object> maptitle = new HashMap<String, Object>();
                    // The heading is ordinary list item 0, so data rows start at position 1.
                    maptitle.put("mfg_no", Messages.getString("FormPCB.2"));
                    maptitle.put("mpugb", Messages.getString("FormPCB.4"));
                    maptitle.put("sdate", Messages.getString("FormPCB.6"));

                    maps.add(maptitle);

                    // Runs cnt times; each moveToNext advances from before the first row to the
                    // next one.
                    for (int i = 0; i < cnt; i++) {
                        cr.moveToNext();

                        HashMap<String, Object> map = new HashMap<String, Object>();

                        map.put("mfg_no", cr.getString(0));
                        map.put("mpugb", cr.getString(1));
                        map.put("sdate", cr.getString(2));

                        maps.add(map);
                    }

                    SimpleAdapter ap = new SimpleAdapter(this, maps, R.layout.ofl_pcbitem, new String[]{"mfg_no", "mpugb", "sdate"}, new int[]{R.id.mfg_pcb, R.id.gb_pcb, R.id.sdate_pcb});

                    ListView lv_show = (ListView) findViewById(R.id.listpcb);
                    lv_show.setAdapter(ap);
                } else {
                    // With no rows no adapter is set, so the list stays empty.
                    new MyToast(this, Messages.getString("FormPCB.13"), Toast.LENGTH_SHORT).NewToast().show();
                }

            } finally {
                if (cr != null) {
                    cr.close();
                }
                MyDBHelper.getDBHelper(this).closeLink();
            }
        } catch (Exception err) {
            new MyToast(this, err.toString(), Toast.LENGTH_SHORT).NewToast().show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Takes the activity off the list it joined in onCreate.
        MyApplication.getInstance().removeActivity(this);
    }
}
