/*
 * Loads a parameter package through PackageController, asks the user to confirm it, then imports
 * it while a CircleBar shows progress. If loading fails because the elevator number is empty, the
 * user is asked to write one, and on success the load starts over. Every outcome ends in a dialog
 * whose buttons either leave the screen or, after a failed import, retry with the same list.
 * Dialogs are built through ActivityUtils.showDialog, and callback results are posted through
 * txPackage so the UI work runs on the UI thread. The isImport flag blocks the back button while
 * an import is running.
 */
package com.garrilin.mnk.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.constants.ActionCallback;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.parameterPackage.ImportCallback;
import com.garrilin.mnk.controller.parameterPackage.LoadCallback;
import com.garrilin.mnk.controller.parameterPackage.PackageController;
import com.garrilin.mnk.dialog.AlertDialog;
import com.garrilin.mnk.dialog.ConfirmDialog;
import com.garrilin.mnk.dialog.LoadingDialog;
import com.garrilin.mnk.dialog.WriteElevNoDialog;
import com.garrilin.mnk.tools.ActivityUtils;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.view.CircleBar;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class ImportPackageActivity extends DebugBaseActivity {

    private CircleBar pbPackage;
    private TextView txPackage;
    private ImageView ivNoData;

    /**
     * True from the start of importPackage until the success or error handler runs. onBackPressed
     * refuses to leave while it is set.
     */
    private boolean isImport = false;
    private PackageController packageController;


    public static void jump(Context context) {
        final Intent intent = new Intent(context, ImportPackageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_package);
        displayActionBar(R.string.import_package);

        if (!checkConnection()) {
            return;
        }

        pbPackage = findViewById(R.id.pbPackage);
        txPackage = findViewById(R.id.txPackage);
        ivNoData = findViewById(R.id.ivNoData);

        final DebugContext context = DebugContext.getGlobalContext();
        packageController = new PackageController(this, context.connection, context.user);

        initView();
        loadPackage();
    }

    /**
     * Puts the screen in its idle state, with only the no-data image visible. It runs at start and
     * again after each import finishes.
     */
    void initView() {
        pbPackage.setVisibility(View.GONE);
        txPackage.setVisibility(View.GONE);
        ivNoData.setVisibility(View.VISIBLE);
    }

    void loadPackage() {
        // The returned id is what both load callbacks use to close this loading dialog.
        final String id = ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
            @Override
            public Dialog build(Context context) {
                LoadingDialog loadingDialog = new LoadingDialog(context);
                loadingDialog.setLoadingMessage(getString(R.string.find_package));
                return loadingDialog;
            }
        });

        packageController.startLoad(new LoadCallback() {
            @Override
            public void onPackage(List elements) {
                ActivityUtils.dismissDialog(id);
                showImportConfirm(elements);
            }

            @Override
            public void onError(PackageErrors errors, String message) {
                LogUtils.e(StringUtils.format("%s[%d], %s", errors.getMessage(), errors.getErrorCode(), message));

                ActivityUtils.dismissDialog(id);
                // An empty elevator number is the only load error recovered from. Every other
                // error ends in the failure alert.
                if (errors.getErrorCode() == PackageErrors.EmptyElevNo.getErrorCode()) {
                    initialElevNo();
                    return;
                }

                showLoadFailed(message);
            }
        });
    }

    void initialElevNo() {
        ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
            @Override
            public Dialog build(Context context) {
                final WriteElevNoDialog dialog = new WriteElevNoDialog(context);
                dialog.bindCallback(new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        // Writing the number succeeded, so the whole load runs again, starting
                        // with a new loading dialog.
                        loadPackage();
                    }

                    @Override
                    public void onFailed() {
                        showLoadFailed(getString(R.string.write_elev_no_failed));
                    }
                });
                return dialog;
            }
        });
    }

    void showImportConfirm(final List list) {
        // Posting through the view's queue runs the dialog code on the UI thread, whatever thread
        // the load callback arrives on.
        txPackage.post(new Runnable() {
            @Override
            public void run() {
                ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
                    @Override
                    public Dialog build(Context context) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(context);
                        confirmDialog.setConfirmMessage(getString(R.string.package_ready));
                        confirmDialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Declining leaves the screen. isImport is still false at this
                                // point, so onBackPressed lets it through.
                                onBackPressed();
                            }
                        });
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LogModel.i("YT**ImportPackageActivity", "importPackage");
                                importPackage(list);
                            }
                        });
                        return confirmDialog;
                    }
                });
            }
        });
    }

    void showLoadFailed(final String error) {
        txPackage.post(new Runnable() {
            @Override
            public void run() {
                ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
                    @Override
                    public Dialog build(Context context) {
                        final AlertDialog alertDialog = new AlertDialog(context);
                        alertDialog.setMessage(getString(R.string.notice), error);
                        alertDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });
                        return alertDialog;
                    }
                });
            }
        });
    }

    void importPackage(final List list) {
        isImport = true;
        ivNoData.setVisibility(View.GONE);
        txPackage.setVisibility(View.VISIBLE);
        pbPackage.setVisibility(View.VISIBLE);
        // Called before each attempt, so a retry also begins from a fresh bar.
        pbPackage.reset();
        txPackage.setText(getString(R.string.package_importing));

        // Set before every import attempt, including retries started from the error dialog.
        packageController.setSkipFailedParameter(true);
        packageController.startImport(list, new ImportCallback() {
            @Override
            public void onComplete() {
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
                        // Each progress callback is posted separately, so the bar updates in the
                        // order the controller reports.
                        pbPackage.setProgress(progress);
                    }
                });
            }

            @Override
            public void onError(String message) {
                LogUtils.e(message);
                txPackage.post(new Runnable() {
                    @Override
                    public void run() {
                        showImportError(list);
                    }
                });
            }
        });
    }

    void showImportSuccess() {
        // Cleared before the posted dialog appears, so back works again as soon as the import is
        // done.
        isImport = false;
        txPackage.post(new Runnable() {
            @Override
            public void run() {
                initView();
                ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
                    @Override
                    public Dialog build(Context context) {
                        final AlertDialog alertDialog = new AlertDialog(context);
                        alertDialog.setMessage(getString(R.string.notice), getString(R.string.package_import_success));
                        alertDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        });
                        return alertDialog;
                    }
                });
            }
        });
    }

    void showImportError(final List list) {
        isImport = false;
        txPackage.post(new Runnable() {
            @Override
            public void run() {
                initView();
                ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
                    @Override
                    public Dialog build(Context context) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(ImportPackageActivity.this);
                        confirmDialog.setBtnText(getString(R.string.notice), getString(R.string.quit), getString(R.string.tryAgain));
                        confirmDialog.setConfirmMessage(getString(R.string.package_import_failed));

                        // Here the cancel button retries the import with the same list, without
                        // reloading the package, and the confirm button leaves the screen.
                        confirmDialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                importPackage(list);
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

    @Override
    public void onBackPressed() {
        // During an import, back only shows the importing message. The exit buttons in the dialogs
        // also call this method, but those dialogs appear only after isImport has been cleared.
        if (isImport) {
            Toast.makeText(this, R.string.package_importing, Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }
}
