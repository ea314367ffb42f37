/*
 * Base for dialogs that view or edit one Variable. Subclasses build their input views in initView
 * and turn the user's choice into a value in writeData; this class runs the write and shows its
 * progress. setVariable fills the header. For a read-only variable it hides the button row and
 * starts a read loop: each pass sends a read command, stores the value, calls readOnlyRefresh and
 * schedules the next read 100 ms later while the dialog is showing. Writes go through a
 * VariableOperator created on first use. Its callbacks switch to the main thread and replace the
 * keyboard area with a status panel for writing, success or failure-with-retry.
 */
package com.garrilin.mnk.dialog.edit;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.constants.MainBoardError;
import com.garrilin.mnk.controller.variable.VariableOperator;
import com.garrilin.mnk.controller.variable.VariableWriter;
import com.garrilin.mnk.dialog.BaseDialog;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.TaskUtils;

import zaltafen.yt.R;

/*
要完成修改的Dialog
 */
public abstract class EditBaseDialog extends BaseDialog {

    protected TextView headReadonly;

    protected TextView headTitle;

    protected TextView tailCancel;

    protected TextView tailFacVal;

    protected TextView tailEnsure;

    protected LinearLayout tailLay;

    protected Variable variable;
    /**
     * Value of the latest write, kept so the retry button on the failure panel can send it again.
     * It starts at 0.
     */
    private int previousWriteValue = 0; //上一次的写

    public EditBaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        setCanceledOnTouchOutside(true);

        // initView runs last, after these shared views are found and wired. Because it is called
        // from this constructor, subclass field initializers have not run yet, and a subclass
        // field with an initializer would overwrite what initView assigned.
        headReadonly = (TextView) findViewById(R.id.head_readonly);
        headTitle = (TextView) findViewById(R.id.head_tv);
        tailCancel = (TextView) findViewById(R.id.tail_cancle);
        tailFacVal = (TextView) findViewById(R.id.tail_factory_value);
        tailEnsure = (TextView) findViewById(R.id.tail_ensure);
        tailLay = (LinearLayout) findViewById(R.id.tail_lay);

        tailCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The factory-value button calls writeData(true) and the ensure button calls
        // writeData(false). The subclass chooses which value to write from that flag.
        tailFacVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeData(true);
            }
        });
        tailEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeData(false);
            }
        });
        initView();
    }

    protected abstract void initView();

    public void setVariable(Variable variable) {
        this.variable = variable;
        // headTitle is null-checked, but headReadonly and tailLay are used directly, so every
        // subclass layout must contain those two ids.
        if (headTitle != null) {
            headTitle.setText(variable.getName());
        }
        // The read-only marker and the button row are never visible together: a writable variable
        // shows the buttons, and a read-only one shows only the marker.
        headReadonly.setVisibility(variable.isWriteable() ? View.GONE : View.VISIBLE);
        tailLay.setVisibility(!variable.isWriteable() ? View.GONE : View.VISIBLE);
        //只读按钮时，启动轮询
        if (!variable.isWriteable()) {
            // The first read is sent even before show. prepareNextRead stops the loop whenever
            // isShowing is false, so polling continues only if the dialog is showing when that
            // first read finishes.
            read();
        }
    }

    /*
    只读按钮刷新
     */
    public void readOnlyRefresh() {

    }

    /**
     * Hides keyboard_wrap, the centred wrapper from BaseDialog, and shows the status panel
     * instead. The panel is inflated into the content root the first time and found again by id on
     * later calls.
     */
    private FrameLayout getPartLayout() {
        findViewById(R.id.keyboard_wrap).setVisibility(View.GONE);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.layout_edit_part);
        if (frameLayout == null) {
            FrameLayout contentView = findViewById(android.R.id.content);
            // Inflating with contentView as the root attaches the panel beside the wrapper, which
            // is why the lookup that follows finds it.
            LayoutInflater.from(getContext()).inflate(R.layout.item_edit_part, contentView);
            //重新加载
            frameLayout = (FrameLayout) findViewById(R.id.layout_edit_part);
        } else {
            frameLayout.setVisibility(View.VISIBLE);
        }
        return frameLayout;
    }

    /**
     * Undoes getPartLayout: it shows the input area again and hides the status panel if the panel
     * has ever been created.
     */
    public void setting() {
        findViewById(R.id.keyboard_wrap).setVisibility(View.VISIBLE);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.layout_edit_part);
        if (frameLayout != null) {
            frameLayout.setVisibility(View.GONE);
        }
    }

    public void preparing() {
        FrameLayout frameLayout = getPartLayout();
        frameLayout.findViewById(R.id.layout_edit_success).setVisibility(View.GONE);
        frameLayout.findViewById(R.id.layout_edit_failed).setVisibility(View.GONE);
        frameLayout.findViewById(R.id.layout_edit_prepare).setVisibility(View.VISIBLE);
        TextView tvLoading = (TextView) frameLayout.findViewById(R.id.text_edit_prepare);
        // This gives the same panel state as editLoading. The two differ only in their text:
        // edit_write_prepare here, edit_write_setting there.
        tvLoading.setText(R.string.edit_write_prepare);
    }

    public void editLoading() {
        FrameLayout frameLayout = getPartLayout();
        frameLayout.findViewById(R.id.layout_edit_success).setVisibility(View.GONE);
        frameLayout.findViewById(R.id.layout_edit_failed).setVisibility(View.GONE);
        frameLayout.findViewById(R.id.layout_edit_prepare).setVisibility(View.VISIBLE);
        TextView tvLoading = (TextView) frameLayout.findViewById(R.id.text_edit_prepare);
        tvLoading.setText(R.string.edit_write_setting);
    }

    public void editSuccess() {
        FrameLayout frameLayout = getPartLayout();
        frameLayout.findViewById(R.id.layout_edit_success).setVisibility(View.VISIBLE);
        frameLayout.findViewById(R.id.layout_edit_failed).setVisibility(View.GONE);
        frameLayout.findViewById(R.id.layout_edit_prepare).setVisibility(View.GONE);
        // tailLay is used only to post on the main thread, so the dialog closes one second after
        // the success panel appears.
        tailLay.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 1000);
    }

    public void editTimeout() {
        editFailed(getContext().getString(R.string.edit_write_timeout));
    }

    public void editErrorCode(int code) {
        // For code 5, the text is the name MainBoardError returns for 5, then a line break, then
        // "(5)".
        String error = StringUtils.format("%s\n(%d)", MainBoardError.name(getContext(), code),code);
        editFailed(error);
    }

    private void editFailed(String error) {
        FrameLayout frameLayout = getPartLayout();
        frameLayout.findViewById(R.id.layout_edit_success).setVisibility(View.GONE);
        frameLayout.findViewById(R.id.layout_edit_failed).setVisibility(View.VISIBLE);
        frameLayout.findViewById(R.id.layout_edit_prepare).setVisibility(View.GONE);
        TextView tvError = (TextView) frameLayout.findViewById(R.id.text_edit_error);
        tvError.setText(error);
        // 添加事件
        frameLayout.findViewById(R.id.write_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        frameLayout.findViewById(R.id.write_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                write(previousWriteValue);
            }
        });
    }

    abstract protected void writeData(boolean isFacVal);


    // 子类编写数据。这里统一处理，其他交由子类
    protected void write(final int setValue) {
        LogUtils.d(setValue);
        // The keyboard hiding and the loading panel go through runOnMainThread. The operator setup
        // and the write call below carry on in the calling thread without waiting for them.
        TaskUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hiddenKeyboard();
                editLoading();
            }
        });
        // The operator is built once, on the first write, from the elevNo, connection, user and
        // database model of the global DebugContext. Later writes and retries reuse it.
        if (variableOperator == null) {
            DebugContext debugContext = DebugContext.getGlobalContext();
            variableOperator = new VariableOperator(debugContext.elevNo,
                    DebugContext.assertConn(),
                    debugContext.user.getUser(),
                    debugContext.databaseModel);
        }
        // The value is stored before the write starts, so a retry after a failure sends exactly
        // this value.
        this.previousWriteValue = setValue;
        variableOperator.write(variable, setValue, new VariableWriter() {
            @Override
            public void onWrite() {
                // Each outcome switches to the main thread before it touches views, because the
                // thread VariableWriter callbacks arrive on is not fixed here.
                TaskUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        editSuccess();
                    }
                });
            }

            @Override
            public void onTimeout() {
                TaskUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        editTimeout();
                    }
                });
            }

            @Override
            public void onError(final int code) {
                TaskUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        editErrorCode(code);
                    }
                });
            }
        });
    }

    protected String getUnit() {
        // The result always starts with a space. A unit "V" gives " V", and a null or empty unit
        // gives " ".
        return " " + (TextUtils.isEmpty(variable.getUnit()) ? "" : variable.getUnit());
    }

    protected void hiddenKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns early when no input method is active or the window has no token yet; in either
        // case there is no keyboard to hide.
        if (!inputMethodManager.isActive()) {
            return;
        }
        IBinder binder = getWindow().peekDecorView().getWindowToken();
        if (binder == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    // 写操作
    protected VariableOperator variableOperator;
    // 读命令缓存
    private byte[] readCmdCache;
    // 读操作
    private AduReceiver aduReceiver;

    private void readPrepare() {
        if (variable == null) {
            return;
        }
        if (readCmdCache == null) {
            // Reads one unit at the variable's address; the address value is narrowed to int.
            Adu adu = Adu.read((int) variable.getAddress(), 1);
            readCmdCache = adu.pack();
        }
        if (aduReceiver == null) {
            aduReceiver = new AduReceiver() {
                @Override
                public void onAdu(Adu adu) {
                    // Each reply overwrites the variable's raw value before readOnlyRefresh runs,
                    // so subclasses can read the fresh value from variable.
                    variable.setRawValue(AduParser.singleReadValue(adu));
                    readOnlyRefresh();
                }

                // Errors and timeouts update nothing here; the next read is scheduled only from
                // onFinal.
                @Override
                public void onError(int code) {

                }

                @Override
                public void onAduTimeout() {

                }

                @Override
                public void onFinal() {
                    prepareNextRead();
                }
            };
        }
    }

    private void read() {
        if (variable == null) {
            return;
        }
        readPrepare();
        // Sends one request per call. The next request is scheduled from onFinal through
        // prepareNextRead.
        DebugContext.assertConn().send(readCmdCache, aduReceiver);
    }

    // 开启下一次的读取
    private void prepareNextRead() {
        // The loop ends here once the dialog is no longer showing. A reply that arrives after
        // dismiss still updates variable and calls readOnlyRefresh.
        if (!isShowing()) {
            // 已经不显示了，就不处理了
            return;
        }
        // A 100 ms pause separates the end of one read from the next request, and the runnable is
        // posted on the main thread through a view.
        headReadonly.postDelayed(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, 100);
    }
}
