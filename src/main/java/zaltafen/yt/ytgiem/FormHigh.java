/*
 * Shows live status from one MyMode.Mode11 read: the ACD code and text, the MFC code and text, a
 * direction image, the current floor and location, and two test flags. flrheithread polls and
 * parses each reply into textstr, textint and the FLTest fields, then posts message 1. The
 * main-looper handler calls FunFlrHei to copy those values into the views and to enable or disable
 * the test buttons. All three buttons share BT_CLICK, which asks for confirmation and then writes
 * Mode02 or toggles a flag in Mode11. Errors become message 9, which shows a dialog and finishes
 * the activity.
 */
package zaltafen.yt.ytgiem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class FormHigh extends Activity {

    EditText acdtext, mfctext, crtfloor, crtlocate;
    ImageView direction;
    Button mfcclear, jgopen, jgstart;

    /**
     * cango ends polling for good. canread pauses it while a dialog is open, during FunFlrHei, and
     * while the activity is paused.
     */
    volatile boolean cango = true, canread = true;
    Thread flrheithread;

    /**
     * Four-character flags cut from the reply. "FFFF" shows the matching button as on and decides
     * which value the next press writes.
     */
    String FLTest_SW = "", FLTest_ST = "";
    /**
     * The polling thread fills these and the main thread reads them. textstr holds the ACD text,
     * the MFC code and text, the floor and the location in that order; textint[0] holds the
     * direction image.
     */
    String[] textstr = new String[4];
    Drawable[] textint = new Drawable[1];

    /**
     * Bound to the main looper, so FunFlrHei and the dialogs run on the main thread even though
     * the messages come from flrheithread.
     */
    Handler myhandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        if (canread)
                            FunFlrHei();
                        break;
                    case 9:
                        canread = false;
                        cango = false;
                        // Rethrowing message 9 sends it into the catch block, which builds the
                        // error dialog.
                        throw new Exception((String) msg.obj);
                }
            } catch (Exception e) {
                canread = false;
                cango = false;
                try {
                    String mess = LogModel.getMsg(msg);
                    AlertDialog dclose = new AlertDialog.Builder(FormHigh.this).setMessage(mess)
                            .setNegativeButton(FormHigh.this.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                            .create();
                    // Closing the error dialog stops the polling thread and finishes the activity.
                    dclose.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            flrheithread.interrupt();
                            FormHigh.this.finish();
                        }
                    });
                    dclose.show();
                } catch (Exception err) {
                    Log.e("MyErr", err.toString());
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gie_flrhei);
        mfcclear = (Button) findViewById(R.id.mfcdeal);
        mfcclear.setOnClickListener(new BT_CLICK());

        jgopen = (Button) findViewById(R.id.btjgmode);
        jgopen.setOnClickListener(new BT_CLICK());

        jgstart = (Button) findViewById(R.id.btjgstart);
        jgstart.setOnClickListener(new BT_CLICK());

        acdtext = (EditText) findViewById(R.id.acdtitle);
        mfctext = (EditText) findViewById(R.id.mfctitle);
        crtfloor = (EditText) findViewById(R.id.jgcurfloor);
        crtlocate = (EditText) findViewById(R.id.jgcurloc);
        direction = (ImageView) findViewById(R.id.jgdirection);

        flrheithread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 300 ms before the first read. After each read it sleeps 100 ms.
                    Thread.sleep(300);
                    while (cango) {
                        if (canread) {
                            // The reply must have at least 38 characters. Otherwise a substring
                            // call below throws, and the catch ends polling and reports the error.
                            String FHei = MyCommRW.ReadAddr(MyMode.Mode11);
                            // Fixed offsets: characters 8..9 are the ACD code, 12..13 the MFC
                            // code, 22..29 the location, 30..33 FLTest_SW and 34..37 FLTest_ST.
                            // Positions 16 and 20 are handed to MySysDataDeal for the direction
                            // and the floor.
                            textstr[0] = MyXMLDataGet.GetACD(FHei.substring(8, 10));
                            textstr[1] = "MFC:" + FHei.substring(12, 14)
                                    + "\r\n"
                                    + MyXMLDataGet.GetMFC(FHei.substring(
                                    12, 14));
                            // Stored on the static MyMode, so ACDShow and FunFlrHei below see the
                            // latest codes.
                            MyMode.ACD_Code = FHei.substring(8, 10);
                            MyMode.MFC_Code = FHei.substring(12, 14);
                            textint[0] = MyImageInfo
                                    .GetDirectImg(MySysDataDeal.S2Int(
                                            FHei, 16, 2));
                            textstr[2] = MySysDataDeal.S2IntS(FHei,
                                    20, 2);
                            textstr[3] = FHei.substring(22, 30);
                            FLTest_SW = FHei.substring(30, 34);
                            FLTest_ST = FHei.substring(34, 38);
                            Message msg = myhandler.obtainMessage(1,
                                    "fresh");
                            myhandler.sendMessage(msg);
                            Log.e("High", FHei);
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception err) {
                    canread = false;
                    cango = false;
                    Message msg = myhandler.obtainMessage(9, err.toString());
                    myhandler.sendMessage(msg);
                }
            }
        });
        flrheithread.start();
    }

    private void FunFlrHei() {
        // Clears canread while it copies values into the views and sets it again at the end.
        // Polling therefore resumes even if it was paused before this call.
        canread = false;
        acdtext.setText(textstr[0]);
        mfctext.setText(textstr[1]);
        direction.setBackgroundDrawable(textint[0]);
        crtfloor.setText(textstr[2]);
        crtlocate.setText(textstr[3]);

        // Each flag chooses the background and text of its button: "FFFF" shows it as on, and
        // anything else, including an empty string, shows it as off.
        if (FLTest_SW.equals("FFFF")) {
            jgopen.setBackgroundResource(R.drawable.selected_button);
            jgopen.setText(Messages.getString("FormHigh.11"));
        } else {
            jgopen.setBackgroundResource(R.drawable.selector_button);
            jgopen.setText(Messages.getString("FormHigh.12"));
        }

        if (FLTest_ST.equals("FFFF")) {
            jgstart.setBackgroundResource(R.drawable.selected_button);
            jgstart.setText(Messages.getString("FormHigh.14"));
        } else {
            jgstart.setBackgroundResource(R.drawable.selector_button);
            jgstart.setText(Messages.getString("FormHigh.15"));
        }

        // Button enabling follows the ACD code. For "0D", both buttons are enabled unless
        // FLTest_ST is "FFFF". For "0E", both are disabled. For any other code, only jgopen is
        // enabled. For example, ACD "0D" with FLTest_ST "0000" enables both buttons.
        if (MyMode.ACD_Code.equals("0D")) {
            if (FLTest_ST.equals("FFFF")) {
                jgopen.setEnabled(false);
                jgstart.setEnabled(false);
            } else {
                jgopen.setEnabled(true);
                jgstart.setEnabled(true);
            }
        } else if (MyMode.ACD_Code.equals("0E")) {
            jgopen.setEnabled(false);
            jgstart.setEnabled(false);
        } else {
            jgopen.setEnabled(true);
            jgstart.setEnabled(false);
        }
        canread = true;
    }

    @Override
    public void onDestroy() {
        try {
            // Stops the loop and interrupts the thread so that it wakes from its sleep.
            super.onDestroy();
            cango = false;
            canread = false;
            if (flrheithread != null) {
                flrheithread.interrupt();
            }
        } catch (Exception err) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling runs only while the activity is in the foreground; onResume sets the flag again.
        canread = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        canread = true;
    }

    /**
     * One listener serves all three buttons and tells them apart by comparing the clicked view
     * with each field. The parameter is final so the dialog callback can use it.
     */
    class BT_CLICK implements Button.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Polling pauses while the confirmation dialog is open. The dismiss listener resumes
            // it after either button is pressed.
            canread = false;
            AlertDialog al = new AlertDialog.Builder(FormHigh.this)
                    .setTitle(FormHigh.this.getString(R.string.info_tip))
                    .setMessage(FormHigh.this.getString(R.string.want_to_continue))
                    .setPositiveButton(FormHigh.this.getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (v == mfcclear) {
                                            // Writes Mode02 with whatever Para that shared object
                                            // already holds; nothing here sets it.
                                            MyCommRW.WriteAddr(MyMode.Mode02);
                                        } else if (v == jgopen) {
                                            // Toggles the switch flag to the inverse of what was
                                            // last read: "FFFF" gives 0x80000000, and anything
                                            // else gives 0x8000FFFF.
                                            if (FLTest_SW.equals("FFFF")) {
                                                MyMode.Mode11.Para = Long.parseLong(
                                                        "80000000", 16);
                                            } else {
                                                MyMode.Mode11.Para = Long.parseLong(
                                                        "8000FFFF", 16);
                                            }
                                            MyCommRW.WriteAddr(MyMode.Mode11);
                                        } else if (v == jgstart) {
                                            // Toggles the start flag the same way. The high half
                                            // 0x8001, instead of 0x8000, tells this Mode11 write
                                            // apart from jgopen's.
                                            if (FLTest_ST.equals("FFFF")) {
                                                MyMode.Mode11.Para = Long.parseLong(
                                                        "80010000", 16);
                                            } else {
                                                MyMode.Mode11.Para = Long.parseLong(
                                                        "8001FFFF", 16);
                                            }
                                            MyCommRW.WriteAddr(MyMode.Mode11);
                                        }

                                    } catch (

                                            Exception e)

                                    {
                                        // A failed write takes the same message 9 path as a failed
                                        // read, so the error dialog closes the activity.
                                        Message msg = myhandler.obtainMessage(9, e.toString());
                                        myhandler.sendMessage(msg);
                                    }
                                }
                            })
                    .setNegativeButton(Messages.getString("FormHigh.28"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                    .create();

            al.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    canread = true;
                }
            });

            al.show();
        }
    }
}
