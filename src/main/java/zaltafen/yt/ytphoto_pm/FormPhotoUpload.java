/*
 * Lists every file in MyPhotoConfig.filepath with its upload rate and modified time, and uploads
 * them on a background thread through UploadFileRunnable. That runnable reports back through
 * handler: message 100 carries "index,rate" progress, while 101 and 102 end the upload. The
 * isUpload flag keeps a second upload thread from starting. On Wi-Fi the upload starts at once. On
 * another network a dialog first shows the total size in MB. With no network the click does
 * nothing.
 */
package zaltafen.yt.ytphoto_pm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyAlertDialog;
import zaltafen.yt.ytlibs.MyNetwork;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.ytphoto_mt.UploadFileRunnable;

public class FormPhotoUpload extends Activity {
    ArrayList itemArray = new ArrayList();
    Button import_upload;

    ListView listitems;

    /**
     * Parallel arrays: index i of files, rates and create_time describe the same file; rates is
     * updated by message 100.
     */
    File[] files = null;
    String[] rates = null;
    String[] create_time = null;
    boolean isUpload = false;

    /**
     * Sum of all file lengths in bytes, recomputed by UpdateList.
     */
    int total_size = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ofl_formimport_upload);
            listitems = (ListView) findViewById(R.id.listphoto);
            import_upload = (Button) findViewById(R.id.import_upload);
            import_upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyNetwork mywifi = new MyNetwork(FormPhotoUpload.this);
                    if(mywifi.isWIFIAvailable()){
                        // Set on the UI thread before the thread starts, and cleared only by
                        // messages 101 and 102.
                        if (!isUpload) {
                            isUpload = true;
                            Thread uploadThread = new Thread(new UploadFileRunnable(
                                    files, handler));
                            uploadThread.start();
                        }

                    }else if(mywifi.isNetworkAvailable()){
                        // 总大小换算为 MB
                        float total_M=total_size/1048576f;
                        // Example: 1572864 bytes / 1048576 = 1.5, shown as "1.50".
                        DecimalFormat decimalFormat=new DecimalFormat("0.00");
                        MyAlertDialog myDialog=new MyAlertDialog(FormPhotoUpload.this);
                        AlertDialog al = myDialog.creatDialog(
                                Messages.getString("FormPhotoUpload.1") +
                                        decimalFormat.format(total_M) + Messages.getString("FormPhotoUpload.2"),
                                Messages.getString("FormPhotoUpload.3"),
                                new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Checked again because an upload may have started while
										// the dialog was open.
										if (!isUpload) {
				                            isUpload = true;
				                            Thread uploadThread = new Thread(new UploadFileRunnable(
				                                    files, handler));
				                            uploadThread.start();
										
				                        }
									}
								},
                                new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								});
                        al.show();
                    }

                }
            });

            UpdateList();

        } catch (Exception err) {
            AlertDialog al = new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage(err.toString())
                    .setNegativeButton(Messages.getString("FormPhotoUpload.5"), null).create();
            al.show();
        }
    }

    /**
     * Created with the no-argument constructor on the activity's thread, so handleMessage runs
     * there and may touch views.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // For example "3,45" sets rates[3] to "45", rebuilds the adapter and scrolls
                    // to row 3.
                    String[] message = ((String) msg.obj).split(",");
                    rates[Integer.parseInt(message[0])] = message[1];
                    updateListView();
                    listitems.setSelection(Integer.parseInt(message[0]));
                    break;
                case 101:
                    isUpload = false;
                    // Hiding the button leaves no way to start another upload from this screen.
                    import_upload.setVisibility(View.INVISIBLE);
                    MyToast mytoast = new MyToast(FormPhotoUpload.this, Messages.getString("FormPhotoUpload.14"),
                            Toast.LENGTH_SHORT);
                    mytoast.NewToast().show();
                    break;
                case 102:
                    isUpload = false;
                    AlertDialog al = new AlertDialog.Builder(
                            FormPhotoUpload.this)
                            .setTitle(Messages.getString("FormPhotoUpload.15"))
                            .setMessage(Messages.getString("FormPhotoUpload.16"))
                            .setPositiveButton(Messages.getString("FormPhotoUpload.17"),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    }).create();
                    // The screen may have been left with back during the upload.
                    if (!isFinishing()) {
                        al.show();
                    }
                    break;
            }
        }

    };

    private void UpdateList() {
        total_size = 0;
        File mDirs = new File(MyPhotoConfig.filepath);
        if (!mDirs.exists()) {
            mDirs.mkdirs();
        }
        // When the directory is empty the button is hidden and rates and create_time stay null.
        files = mDirs.listFiles();
        if (files.length == 0) {
            import_upload.setVisibility(View.INVISIBLE);
            return;
        }
        rates = new String[files.length];
        create_time = new String[files.length];
        Calendar cd = Calendar.getInstance();
        SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < files.length; i++) {
            total_size += files[i].length();
            rates[i] = "0";
            long filetime = files[i].lastModified();
            cd.setTimeInMillis(filetime);
            LogModel.i("YT**FormPhotoUpload", "t," + dateFm.format(cd.getTime()));
            create_time[i] = Messages.getString("FormPhotoUpload.8") + dateFm.format(cd.getTime());
        }

        updateListView();
    }

    /**
     * Builds a new adapter over the same arrays each time; this is how progress from message 100
     * shows up.
     */
    private void updateListView() {
        FileListAdapter listItemAdapter = new FileListAdapter(this,
                R.layout.ofl_listitem, files, rates, create_time);
        listitems.setAdapter(listItemAdapter);
        listitems.setOnItemClickListener(listItemAdapter.itemClick);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Asks for confirmation only while an upload runs; finishing does not stop uploadThread.
        if (keyCode == KeyEvent.KEYCODE_BACK && isUpload) {
            AlertDialog al = new AlertDialog.Builder(FormPhotoUpload.this)
                    .setTitle(Messages.getString("FormPhotoUpload.9"))
                    .setMessage(Messages.getString("FormPhotoUpload.10"))
                    .setNegativeButton(Messages.getString("FormPhotoUpload.11"), null)
                    .setPositiveButton(Messages.getString("FormPhotoUpload.12"),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    FormPhotoUpload.this.finish();
                                }
                            }).create();
            al.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
