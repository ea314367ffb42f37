/*
 * Builds a themed dialog for viewing and entering a numeric parameter: a title, a grid filled by
 * an Info01Adapter, a number field and four buttons. The Builder stores the optional title,
 * initial text, adapter and callback, and create() binds them all in one pass, so every setter
 * must come before create(). Every button tap and the keyboard send action go to one
 * clickCallBack. The callback tells them apart by the view passed first, and it also gets the
 * grid, adapter and field so it can update them, for example through refreshView and refreshEt.
 */
package com.garrilin.view.dialog;

import android.content.Context;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrilin.view.dialog.part.Info01Adapter;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class DialogParamSet extends AlertDialog {

    public DialogParamSet(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Sets the width to three quarters of the screen, with wrap-content height and a transparent
     * background. It divides before multiplying, so 1080 px gives 1080/4*3 = 810 px. Throws
     * AssertionError when there is no window or window service.
     */
    public void setSize(Context mContext) {
        Window dialogWindow = getWindow();
        if (dialogWindow == null){
            throw  new AssertionError();
        }
        WindowManager m = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics d = new DisplayMetrics();
        if (m == null)
            throw new AssertionError();
        m.getDefaultDisplay().getMetrics(d);
        int width = d.widthPixels;
        dialogWindow.setLayout(width/4 *3, WindowManager.LayoutParams.WRAP_CONTENT);//高度自适应
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Passes the grid, a position and a text to the adapter's notifyContent, which lets callback
     * code change grid content; the effect depends on Info01Adapter.
     */
    public void refreshView(Info01Adapter adapter,GridView gridView,int i,String str) {
        adapter.notifyContent(gridView, i, str);
    }

    public void refreshEt(EditText et,String str) {
       et.setText(str);
    }

    /**
     * Single handler for all controls of the dialog. The view argument is the tapped control, or
     * the number field for the send action. str holds the field text for tv_ok and send, and is an
     * empty string for the other three buttons.
     */
    public interface clickCallBack {
        void click(View view,Info01Adapter adapter,GridView gridView,EditText et,String str);
    }

    public static class Builder {
        private final Context context;

        private String message;
        private String et;
        private Info01Adapter adapter;
        private clickCallBack callBack;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setEditText(String et) {
            this.et = et;
            return this;
        }

        public Builder setAdapter(Info01Adapter adapter) {
            this.adapter = adapter;
            return this;
        }


        public Builder addCallBack(clickCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        /**
         * Each call builds a new dialog and view from the stored values. Null values keep the
         * layout defaults. Without a callback, no control gets a listener.
         */
        public DialogParamSet create() {
            DialogParamSet dialog = new DialogParamSet(context, R.style.DialogTheme2);
            // Inflated without a parent, so the root's layout parameters are not applied; sizing
            // is left to setSize.
            View view = LayoutInflater.from(context).inflate(R.layout.item_param_set, null);
            TextView tv_title = view.findViewById(R.id.tv_title);
            TextView tv_refresh = view.findViewById(R.id.tv_refresh);
            final GridView gv_info = view.findViewById(R.id.gv_info);
            final EditText et_set = view.findViewById(R.id.et_set);
            et_set.setImeOptions(EditorInfo.IME_ACTION_SEND);
            // A raw input type asks for a numeric keyboard but installs no key listener, so the
            // field does not reject non-digit text.
            et_set.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            TextView tv_back = view.findViewById(R.id.tv_back);
            TextView tv_reset = view.findViewById(R.id.tv_reset);
            TextView tv_ok = view.findViewById(R.id.tv_ok);
            if (message != null) {
                tv_title.setText(message);
            }
            if (adapter != null){
                gv_info.setAdapter(adapter);
            }
            if (et != null){
                et_set.setText(et);
            }
            if (callBack != null) {
                tv_refresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callBack.click(tv_refresh, adapter,gv_info,et_set, "");
                    }
                });
                tv_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callBack.click(tv_back,adapter,gv_info,et_set, "");
                    }
                });
                tv_reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callBack.click(tv_reset, adapter,gv_info,et_set, "");
                    }
                });
                tv_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callBack.click(tv_ok, adapter,gv_info, et_set, et_set.getText().toString());
                    }
                });
                et_set.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        LogModel.i("YT**DialogList", "actionId," + actionId);
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            // The keyboard's send action arrives without a KeyEvent. Passes et_set
                            // as the source view, so the callback sees the edit text rather than a
                            // button.
                            callBack.click(et_set, adapter,gv_info, et_set, et_set.getText().toString());
                            return true;
                        } else {
                            // Other editor actions return false, which leaves them to default
                            // handling.
                            return false;
                        }
                    }
                });
            }
            dialog.setView(view);
            return dialog;
        }
    }
}
