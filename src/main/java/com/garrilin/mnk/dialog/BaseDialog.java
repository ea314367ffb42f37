/*
 * Base for the app's full-screen, dimmed dialogs. Each subclass names a layout through
 * getLayoutRes, and the constructor places it between two equal-weight spacer views in a vertical
 * LinearLayout, so it sits vertically centred. When outside-touch cancel is turned on, a click
 * listener on the content root dismisses the dialog. show does nothing when the Activity that
 * created the dialog is already finishing or destroyed.
 */
package com.garrilin.mnk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.LogUtils;

import zaltafen.yt.R;

public abstract class BaseDialog extends Dialog {

    /**
     * 如果当前的Activity销毁了，再去show Dialog会出现崩溃
     */
    private final Context mCreateContext;

    /**
     * getLayoutRes is called from this constructor, before the subclass's own field initializers
     * have run. Implementations must therefore return a constant and not rely on instance state.
     */
    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);

        ViewGroup.LayoutParams lParams;
        LinearLayout linearLayout = new LinearLayout(context, null);
        linearLayout.setId(R.id.keyboard_wrap);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        ((LinearLayout.LayoutParams) lParams).weight = 1;
        linearLayout.addView(new View(context), lParams);
        // The layout is inflated with the wrapper as its parent but is not attached, so its root
        // LayoutParams resolve as LinearLayout params. It is then added between the two spacers.
        View view = LayoutInflater.from(context).inflate(getLayoutRes(), linearLayout, false);
        linearLayout.addView(view);
        lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);
        ((LinearLayout.LayoutParams) lParams).weight = 1;
        linearLayout.addView(new View(context), lParams);
        setContentView(linearLayout);
        initWindow();
        // Giving the dialog body a click listener makes it clickable. Touches on it are consumed
        // there and do not reach the content-root listener that setCanceledOnTouchOutside(true)
        // installs, which would dismiss the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击内部不穿透到外面
            }
        });
        setCanceledOnTouchOutside(false);
        mCreateContext = context;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        // A listener is only set when cancel is true. A later call with false does not remove a
        // listener set earlier.
        if (cancel) {
            findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public abstract int getLayoutRes();

    private void initWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // A dimAmount of 0.6 darkens what lies behind the window. The transparent background lets
        // that dim show through the spacer areas.
        params.dimAmount = 0.6f;
        window.setAttributes(params);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        // The decision uses the context kept from construction. A context that is not an Activity
        // is shown without this check.
        if (mCreateContext instanceof Activity) {
            Activity ownActivity = (Activity) mCreateContext;
            if (ownActivity.isDestroyed() || ownActivity.isFinishing()) {
                LogUtils.e("activity is destroyed, the dialog show-action stopped");
                return;
            }
        }
        super.show();
    }
}
