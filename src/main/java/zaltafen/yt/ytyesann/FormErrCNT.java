/*
 * Shows fault-code counts from MPU memory starting at 0x500, in eight pages of 32 codes chosen by
 * the spinner or the arrow buttons. A timer task reads the chosen page every 3 s while ifrun is
 * set and builds rows. Handler message 0 then rebuilds the ListView adapter on the main thread.
 * The clear button asks for confirmation, then on a worker thread it copies the non-zero counts
 * and the run counters into local SQLite tables and writes "0002" to address 2000. ifrun is shared
 * by the timer thread, the lifecycle callbacks, the dialog and the clear worker, and decides
 * whether polling reads the device.
 */
package zaltafen.yt.ytyesann;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyException;
import zaltafen.yt.ytlibs.MyProgressDialog;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.ytlibs.YTSpeAdapter;
import zaltafen.yt.ytyesann.activity.BaseEsActivity;
import zaltafen.yt.ytyesann.model.EsMPUG;
import zaltafen.yt.ytyesann.model.EsModel;

public class FormErrCNT extends BaseEsActivity {
    private ListView lsv;
    private Spinner sparea;
    private Button btclear;
    private ImageButton btfore, btback;
    /**
     * Created with the activity and cancelled in onDestroy. tsk runs on its single background
     * thread.
     */
    private Timer timer = new Timer();
    private boolean ifrun = true;
    /**
     * Base address of the count table; each spinner page covers 0x20 words, so page 2 reads from
     * 0x540.
     */
    private final int AddressStart = 0x500;
    /**
     * AddressRead is set only by onItemSelected. It stays 0 until the spinner reports its first
     * selection, and tsk may poll address 0000 before then.
     */
    private int AddressRead = 0, SelectIndex = 0;
    ProgressDialog mProgress;
    String dealtime = "";
    /**
     * Rows of the current page. The main thread always replaces the whole list, so FunErrCNTFsh
     * never sees one that is half built.
     */
    ArrayList<HashMap<String, Object>> listItem1 = new ArrayList<HashMap<String, Object>>();
    String BData1 = "", BData2 = "";

    @Override
    protected int getContentViewId() {
        return R.layout.es_errcnt;
    }

    @Override
    protected void initViews() {
        super.initViews();
        try {
            sparea = (Spinner) findViewById(R.id.errcntarea);
            sparea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapter, View view, int i, long l) {
                    // Page 3 gives AddressRead = 0x500 + 3 × 0x20 = 0x560. The immediate flush
                    // re-renders the old rows; the new page appears after the next timer read.
                    SelectIndex = i;
                    AddressRead = AddressStart + SelectIndex * 0x20;
                    ifrun = true;
                    handler.sendMessage(handler.obtainMessage(0, "flush"));
                }

                @Override
                public void onNothingSelected(AdapterView adapterView) {
                }
            });
            btclear = (Button) findViewById(R.id.errcntclear);
            btclear.setOnClickListener(new BT_CLICK());
            btfore = (ImageButton) findViewById(R.id.cntfore);
            btfore.setOnClickListener(new ImageClick());
            btback = (ImageButton) findViewById(R.id.cntback);
            btback.setOnClickListener(new ImageClick());
            lsv = (ListView) findViewById(R.id.listerrcnt);
            setTitle("故障次数",handler);
            // First read after 1 s, then every 3 s.
            timer.schedule(tsk, 1000, 3000);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }

    /**
     * Runs on the clear worker before the device counts are reset. Device reads and inserts all
     * happen inside one openLink/closeLink pair, and closeLink runs in finally on every path. Any
     * exception is rethrown as MyException with a retry message. The caller then skips the reset,
     * so counts are cleared only after they are saved.
     */
    private void saveErrCNT() throws MyException {
        String BData;
        int err_t;
        String tcd, err_times;
        try {
            String mfg_no = EsMPUG.getNumES();
            // Nothing is saved when the manufacturing number is empty or contains "*". The method
            // then returns normally, and the caller still resets the counts.
            if (mfg_no.length() == 0 || mfg_no.contains("*")) {
                return;
            } else {
                SQLiteDatabase upDb = MTDBHelper.getDBHelper(FormErrCNT.this).openLink();
                String user = new SharedUser(FormErrCNT.this).getUser();
                dealtime = MyTime.TimeSys(1) + " " + MyTime.TimeSys(2);
                String selectCMD;
                Cursor cr = null;
                ContentValues cv;
                ContentValues cv1;
                // Reads 16 blocks of 16 words from 0x500 to 0x5F0, one word per code, so it covers
                // codes 00 to FF. Code i × 16 + j is word j of block i, at character offset j × 4
                // + 6 in the reply.
                for (int i = 0; i < 0x10; i++) {
                    BData = YTESRW.ReadMPU(String.format("%04X", 0x500 + 0x10 * i), 16, 150, 0);
                    for (int j = 0; j < 0x10; j++) {
                        tcd = EsModel.PadLeft(Long.toString(16 * i + j, 16).toUpperCase(), 2, "0");
                        err_t = EsModel.S2Int(BData, j * 4 + 6, 4);
                        if (err_t != 0) {
                            // %02X sets a minimum width only: 5 gives "05" and 300 gives "12C".
                            err_times = String.format("%02X", err_t);
                            selectCMD = "SELECT * FROM tcd WHERE mfg_no = ? AND tcd = ? AND err_times = ?";
                            // A row is inserted only when no row with the same machine, code and
                            // count exists, so saving the same unchanged count again adds nothing.
                            cr = upDb.rawQuery(selectCMD, new String[]{mfg_no, tcd, err_times});
                            if (cr == null || cr.getCount() <= 0) {
                                cv = new ContentValues();
                                cv.put("tcd", tcd);
                                cv.put("err_times", err_times);
                                cv.put("empl", user);
                                cv.put("mfg_no", mfg_no);
                                cv.put("recdtime", dealtime);
                                cv.put("MARK", "10");
                                cv.put("seq", "");
                                cv.put("TYPE2", "N");
                                upDb.insert("tcd", null, cv);
                            }
                        }
                    }
                }
                // Reads four words at 2105. Characters 6–14 hold the run count and 14–22 the run
                // hours, each as two words in one 8-digit hex number, stored as decimal text.
                BData = YTESRW.ReadMPU("2105", 4, 170, 0);
                String runc = String.valueOf(Long.valueOf(BData.substring(6, 14), 16));
                String runt = String.valueOf(Long.valueOf(BData.substring(14, 22), 16));
                cv1 = new ContentValues();
                cv1.put("mfg_no", mfg_no);
                cv1.put("cdate", dealtime);
                cv1.put("run_hours", runt);
                cv1.put("run_times", runc);
                cv1.put("mark", "10");
                cv1.put("empl", user);
                // The gtime row is added on every successful save, with no check for duplicates.
                upDb.insert("gtime", null, cv1);
            }
        } catch (Exception e) {
            throw new MyException("故障次数清除失败，请重试!\n" + e.toString());
        } finally {
            MTDBHelper.getDBHelper(FormErrCNT.this).closeLink();
        }
    }

    /**
     * Every 3 s while ifrun is set, reads two blocks of 16 words at AddressRead and AddressRead +
     * 16. It builds a new list on this timer thread and hands it to the main thread.
     */
    TimerTask tsk = new TimerTask() {
        @Override
        public void run() {
            try {
                if (ifrun) {
                    BData1 = YTESRW.ReadMPU(String.format("%04X", AddressRead), 16, 150, 0);
                    BData2 = YTESRW.ReadMPU(String.format("%04X", AddressRead + 16), 16, 150, 0);
                    // If either read returns an empty string, the old rows stay; the flush below
                    // still redraws them.
                    if (BData1.length()!= 0&&BData2.length()!=0){
                        final ArrayList<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();
                        HashMap<String, Object> map1 = new HashMap<String, Object>();
                        map1.put("code1", "TCD");
                        map1.put("count1", "次数");
                        map1.put("code2", "TCD");
                        map1.put("count2", "次数");
                        map1.put("code3", "TCD");
                        map1.put("count3", "次数");
                        map1.put("code4", "TCD");
                        map1.put("count4", "次数");

                        newItems.add(map1);
                        HashMap<String, Object> map;
                        for (int i = 0; i < 8; i++) {
                            map = new HashMap<String, Object>();
                            // Column 1 shows codes SelectIndex × 0x20 + i, and columns 2 to 4 add
                            // 8, 16 and 24. On page 1 with i = 3, the codes are 23, 2B, 33 and 3B.
                            map.put("code1", EsModel.PadLeft(Long.toString(SelectIndex * 0x20 + i, 16).toUpperCase(), 2, "0"));
                            map.put("count1", EsModel.S2Int(BData1, i * 0x4 + 6, 4));
                            map.put("code2", EsModel.PadLeft(Long.toString(SelectIndex * 0x20 + i + 8, 16).toUpperCase(), 2, "0"));
                            // Adding 0x20 characters skips 8 four-digit words, so each 16-word
                            // block fills two columns of 8 rows.
                            map.put("count2", EsModel.S2Int(BData1, i * 0x4 + 6 + 0x20, 4));
                            map.put("code3", EsModel.PadLeft(Long.toString(SelectIndex * 0x20 + i + 16, 16).toUpperCase(), 2, "0"));
                            map.put("count3", EsModel.S2Int(BData2, i * 0x4 + 6, 4));
                            map.put("code4", EsModel.PadLeft(Long.toString(SelectIndex * 0x20 + i + 24, 16).toUpperCase(), 2, "0"));
                            map.put("count4", EsModel.S2Int(BData2, i * 0x4 + 6 + 0x20, 4));
                            newItems.add(map);
                        }
                        // The list is swapped on the main thread. The runnable is queued before
                        // the flush below on the same handler, so the new rows are in place when
                        // FunErrCNTFsh rebuilds the adapter.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listItem1 = newItems;
                            }
                        });
                    }
                    handler.sendMessage(handler.obtainMessage(0, "flush"));
                }
            } catch (Exception e) {
                // Polling stops after a failure until onResume, a page change or a finished clear
                // sets ifrun again.
                ifrun = false;
                LogModel.printEx("YT**FormErrCNT", e);
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    /**
     * Main-thread dispatcher. Message 0 rebuilds the list, 1 opens the "clearing" progress dialog,
     * 2 closes it, 80 shows an error dialog and 90 shows a long toast. An exception while handling
     * a message is sent back as a message-90 toast.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // After finish() every message is ignored, so late timer or worker messages do not
            // create dialogs on a closing activity.
            if (isFinishing()) {
                super.handleMessage(msg);
                return;
            }
            try {
                switch (msg.what) {
                    case 0:
                        FunErrCNTFsh();
                        break;
                    case 1:
                        // The progress dialog cannot be cancelled by the user; only message 2 from
                        // the worker's finally block closes it.
                        mProgress = new MyProgressDialog(FormErrCNT.this).creatDialog(0, false, false, "清除中", "提示");
                        mProgress.setCanceledOnTouchOutside(false);
                        mProgress.show();
                        break;
                    case 2:
                        if (mProgress != null && mProgress.isShowing())
                            mProgress.cancel();
                        break;
                    case 80:
                        DialogUtils.showDialog(FormErrCNT.this,msg);
                        break;
                    case 90:
                        ToastUtils.showLong(FormErrCNT.this,msg);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(90, e.toString()));
            }
        }
    };

    class BT_CLICK implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                // Polling stops while the dialog is open. Cancel or back starts it again.
                ifrun = false;
                new AlertDialog.Builder(FormErrCNT.this).setTitle("信息提示").setMessage("您确认要清除故障次数吗？").setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Runs the clear flow on a new thread because it does device and
                                // database I/O. Its messages are queued in order: progress shown,
                                // list flushed on success or error dialog on failure, then
                                // progress closed.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handler.sendMessage(handler.obtainMessage(1, ""));
                                            saveErrCNT();
                                            // Reached only if saveErrCNT returned without
                                            // throwing.
                                            YTESRW.WriteMPU("2000", "0002", 60);
                                            handler.sendMessage(handler.obtainMessage(0, "flush"));
                                        } catch (Exception e) {
                                            handler.sendMessage(handler.obtainMessage(80, e.toString()));
                                        } finally {
                                            handler.sendMessage(handler.obtainMessage(2, ""));
                                            // Polling resumes whether the clear worked or failed.
                                            ifrun = true;
                                        }
                                    }
                                }).start();
                            }
                        }
                ).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ifrun = true;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ifrun = true;
                    }
                }).show();

            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(80, e.toString()));
            }
        }

    }

    /**
     * Builds a new YTSpeAdapter on every flush, mapping each column's code and count keys to the
     * row view ids in es_errcntline.
     */
    private void FunErrCNTFsh() {
        // ifrun ends as it was before, so a flush does not resume polling that was stopped.
        boolean wasRunning = ifrun;
        ifrun = false;
        YTSpeAdapter listItemAdapter2 = new YTSpeAdapter(this, listItem1, R.layout.es_errcntline,
                new String[]{"code1", "count1",
                        "code2", "count2",
                        "code3", "count3",
                        "code4", "count4"},
                new int[]{R.id.tcdcode1, R.id.tcdcount1,
                        R.id.tcdcode2, R.id.tcdcount2,
                        R.id.tcdcode3, R.id.tcdcount3,
                        R.id.tcdcode4, R.id.tcdcount4}
        );
        lsv.setAdapter(listItemAdapter2);
        ifrun = wasRunning;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling reads only while the activity is in the foreground.
        ifrun = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        ifrun = false;
    }

    @Override
    protected void onDestroy() {
		// Stops future timer runs; a tick already in progress can still post to the handler, and
		// isFinishing drops those messages.
		if (timer != null) timer.cancel();
        super.onDestroy();
        ifrun = false;
    }

    /**
     * Pages run from 0 to 7, matching the 256 codes that saveErrCNT saves. SelectIndex changes
     * only in onItemSelected, which the spinner calls after setSelection, and that also moves
     * AddressRead.
     */
    class ImageClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == btfore) {
                if (SelectIndex < 7) {
                    sparea.setSelection(SelectIndex + 1);
                } else {
                    Toast.makeText(FormErrCNT.this, "已到最后页!", Toast.LENGTH_SHORT).show();
                }
            } else if (v == btback) {
                if (SelectIndex > 0) {
                    sparea.setSelection(SelectIndex - 1);
                } else {
                    Toast.makeText(FormErrCNT.this, "已到最前页!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
