/*
 * Screen that fetches the list of parameter packages from a controller, asks the user to confirm,
 * and then exports them while showing progress. onCreate builds an ExportController from the
 * global DebugContext connection and user, then calls showLoading, which calls loadPackage. Its
 * ExportParamCallback leads either to showExportConfirm or to showLoadFailed. Confirming calls
 * exportPackage, whose ExportCallback drives the CircleBar and ends in showImportSuccess or in
 * showImportError, which offers a retry with the same list. onBackPressed reads the isImport flag
 * and refuses to leave while an export is running.
 */
package com.garrilin.mnk.mnk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.DebugBaseActivity;
import com.garrilin.mnk.controller.parameterPackage.ExportCallback;
import com.garrilin.mnk.controller.parameterPackage.ExportController;
import com.garrilin.mnk.controller.parameterPackage.ExportParamCallback;
import com.garrilin.mnk.dialog.AlertDialog;
import com.garrilin.mnk.dialog.ConfirmDialog;
import com.garrilin.mnk.dialog.LoadingDialog;
import com.garrilin.mnk.tools.ActivityUtils;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.view.CircleBar;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;

public class ExportPackageActivity extends DebugBaseActivity {

    private ExportController exportController;
    private CircleBar pbPackage;
    private TextView txPackage;
    private ImageView ivNoData;

    /**
     * True from the start of exportPackage until showImportSuccess or showImportError clears it;
     * onBackPressed refuses to leave while it is true.
     */
    private boolean isImport = false;

    /**
     * One ProgressDialog is reused for the whole activity. If it is already visible it is
     * dismissed and shown again, so the new message appears in a fresh show.
     */
    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * If no dialog has been created yet, this does nothing.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
    private ProgressDialog mProgressDialog;
    /**
     * Bound to the main looper, so the dialog and toast work runs on the UI thread whatever thread
     * sends the message. A message whose what is 61 shows the progress dialog, 62 hides it, and 90
     * shows a long toast with the text LogModel.getMsg takes from the message; any other value is
     * ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity is finishing, every message is dropped, so no dialog or toast is
            // raised for a screen that is closing.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 61:
                    showProgressDialog("请等待");
                    break;
                case 62:
                    hideProgressDialog();
                    break;
                case 90:
                    ToastUtils.showLong(ExportPackageActivity.this, LogModel.getMsg(msg));
                    break;
            }
        }
    };
    /**
     * Starts the screen with no extras; the connection and user come from DebugContext in
     * onCreate.
     */
    public static void jump(Context context) {
        Intent intent = new Intent(context, ExportPackageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the import layout; only the action bar title marks this screen as export.
        setContentView(R.layout.activity_import_package);
        displayActionBar(R.string.export_package);
        // Without a connection the method returns before the views and the controller are set, so
        // showLoading and the export never run.
        if (!checkConnection()) {
            return;
        }

        pbPackage = (CircleBar)findViewById(R.id.pbPackage);
        txPackage = (TextView)findViewById(R.id.txPackage);
        ivNoData = (ImageView)findViewById(R.id.ivNoData);

        DebugContext debugContext = DebugContext.getGlobalContext();
        exportController = new ExportController(this, debugContext.connection, debugContext.user);
        showLoading();
    }

    /**
     * Idle state: hides the progress ring and its text and shows the no-data image. Runs before
     * loading and again after each export result.
     */
    void initView() {
        pbPackage.setVisibility(View.GONE);
        txPackage.setVisibility(View.GONE);
        ivNoData.setVisibility(View.VISIBLE);
    }

    /**
     * The id returned for the loading dialog is passed on so that the loadPackage callbacks
     * dismiss that same dialog.
     */
    void showLoading() {
        initView();
        final String dialogID = ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
            @Override
            public Dialog build(Context context) {
                LoadingDialog loadingDialog = new LoadingDialog(context);
                loadingDialog.setLoadingMessage("导出参数包...");
                return loadingDialog;
            }
        });
        loadPackage(dialogID);
    }

    /**
     * onPackage passes the list to showExportConfirm. onError logs the error message, its code and
     * errMsg, then shows showLoadFailed. throwError only logs the exception and leaves the screen
     * as it is.
     */
    void loadPackage(final String dialogID) {
        ActivityUtils.dismissDialog(dialogID);
        exportController.startExport(new ExportParamCallback() {
            @Override
            public void onPackage(List packages) {
                ActivityUtils.dismissDialog(dialogID);
                showExportConfirm(packages);
            }

            @Override
            public void onError(PackageErrors packageErrors, String errMsg) {
                // For example, an error with message M, code 3 and errMsg E is logged as "M[3],
                // E".
                LogUtils.e(StringUtils.format("%s[%d], %s", packageErrors.getMessage(), packageErrors.getErrorCode(), errMsg));
                ActivityUtils.dismissDialog(dialogID);
                showLoadFailed(errMsg);
            }

            @Override
            public void throwError(Exception e) {
                LogModel.printEx("YT**ExportPackageActivity", e);
            }
        });
    }

    /**
     * Posting through txPackage builds the dialog on the UI thread, even when the callback arrives
     * on another thread. Cancel goes through onBackPressed, which leaves the screen because
     * isImport is still false here; confirm starts the export with the same list.
     */
    void showExportConfirm(final List packages) {
        txPackage.post(new Runnable() {
            @Override
            public void run() {
                ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
                    @Override
                    public Dialog build(Context context) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(context);
                        confirmDialog.setConfirmMessage("是否开始导出？");
                        confirmDialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exportPackage(packages);
                            }
                        });
                        return confirmDialog;
                    }
                });
            }
        });
    }

    /**
     * Used for the first attempt and for each retry from showImportError, so it resets the
     * progress ring every time. isImport is set first, so back presses are refused from here on.
     */
    void exportPackage(final List packages) {
        isImport = true;
        ivNoData.setVisibility(View.GONE);
        txPackage.setVisibility(View.VISIBLE);
        pbPackage.setVisibility(View.VISIBLE);
        pbPackage.reset();
        txPackage.setText("正在导出参数包，请耐心等候…");
        exportController.startImport(packages, new ExportCallback() {
            @Override
            public void onComplete() {
                // Every ExportCallback method posts its UI work through txPackage, so the views
                // change only on the UI thread.
                txPackage.post(new Runnable() {
                    @Override
                    public void run() {
                        showImportSuccess();
                    }
                });
            }

            @Override
            public void onProgress(final int progress) {
                txPackage.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress value goes straight to the CircleBar as the controller
                        // reports it.
                        pbPackage.setProgress(progress);
                    }
                });
            }

            @Override
            public void onError(final String msg) {
                LogModel.i("YT**ExportPackageActivity", msg);
                txPackage.post(new Runnable() {
                    @Override
                    public void run() {
                        showImportError(packages, msg);
                    }
                });
            }

            // Only logs the exception; neither isImport nor the views change on this path.
            @Override
            public void throwError(Exception e) {
                LogModel.printEx("YT**ExportPackageActivity", e);
            }
        });
    }

    /**
     * isImport is cleared before the dialog is posted, so the dialog's button, which calls
     * onBackPressed, leaves the screen instead of showing the waiting toast.
     */
    void showImportSuccess() {
        isImport = false;
        txPackage.post(new Runnable() {
            @Override
            public void run() {
                initView();
                ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
                    @Override
                    public Dialog build(Context context) {
                        AlertDialog confirmDialog = new AlertDialog(context);
                        confirmDialog.setMessage(getString(R.string.notice), "参数包已成功导出");
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });
                        return confirmDialog;
                    }
                });
            }
        });
    }

    /**
     * Clears isImport so that quitting can go back. The cancel listener reruns exportPackage with
     * the same packages and the confirm listener leaves the screen. The controller's msg is placed
     * before the retry question.
     */
    void showImportError(final List packages, final String msg) {
        isImport = false;
        txPackage.post(new Runnable() {
            @Override
            public void run() {
                initView();
                ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
                    @Override
                    public Dialog build(Context context) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(ExportPackageActivity.this);
                        confirmDialog.setBtnText(getString(R.string.notice), getString(R.string.quit), getString(R.string.tryAgain));
                        confirmDialog.setConfirmMessage(msg + "\n导出参数包失败，是否重新导出？");
                        confirmDialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exportPackage(packages);
                            }
                        });
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });
                        return confirmDialog;
                    }
                });
            }
        });
    }

    /**
     * While isImport is true, every back request only shows a toast, including those from dialog
     * buttons that call this method. Otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (isImport) {
            Toast.makeText(this, "正在导出参数包，请耐心等候…", Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the load error with one button that goes back. isImport is still false at this stage,
     * so that button leaves the screen.
     */
    void showLoadFailed(final String error) {
        txPackage.post(new Runnable() {
            @Override
            public void run() {
                ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
                    @Override
                    public Dialog build(Context context) {
                        AlertDialog confirmDialog = new AlertDialog(context);
                        confirmDialog.setMessage(getString(R.string.notice), error);
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });
                        return confirmDialog;
                    }
                });
            }
        });
    }
}
