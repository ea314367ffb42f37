/*
 * Shows a dialog with a title and a list of strings, and reports the tapped entry's text to an
 * ItemClick callback. The Builder stores the title, list and callback. create inflates the layout
 * and binds the list through an ArrayAdapter on the item layout's tv_name view. It then hooks up
 * the click handler. setSize gives the window three quarters of the screen width, as the other
 * dialogs do.
 */
package com.garrilin.view.dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class DialogList extends AlertDialog {

    public DialogList(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setSize(Context context) {
        Window dialogWindow = getWindow();
        if (dialogWindow == null) throw new AssertionError();

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (windowManager == null) throw new AssertionError();

        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels; // 屏幕宽度
        dialogWindow.setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);      //宽高可设置具体大小
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }
    public interface ItemClick {
        void click(String name);
    }

    public static class Builder {
        private String message;
        private final Context context;
        private ItemClick itemClick;
        /**
         * A raw List; entries are cast to String when clicked, so it must hold strings.
         */
        private List list;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setList(List list) {
            this.list = list;
            return this;
        }

        public Builder setOnClickCallBack(ItemClick itemClick) {
            this.itemClick = itemClick;
            return this;
        }

        public DialogList create() {
            final DialogList dialog = new DialogList(context, R.style.DialogTheme2);


            //加载自定义弹框.xml布局文件
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_list, null);


            TextView tv_title = layout.findViewById(R.id.tv_title);
            ListView lv_item = layout.findViewById(R.id.lv_item);

            if(message != null) {
                tv_title.setText(message);
            }

            if(list != null) {
                // The adapter wraps the given list, so rows and the click lookup below read the
                // same list object.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.list_item_dialog, R.id.tv_name, list);
                lv_item.setAdapter(adapter);
            }


            // A listener is attached only when a callback was given; with no list there is no
            // adapter and no rows to tap.
            if(itemClick != null) {
                lv_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        // position is the row index, e.g. tapping the third row passes
                        // list.get(2).
                        String name = (String)list.get(position);
                        LogModel.i("YT**DialogList", "name" + name);
                        itemClick.click(name);
                    }
                });
            }

            // Item taps do not dismiss the dialog here.
            dialog.setView(layout);
            return dialog;
        }
    }
}
