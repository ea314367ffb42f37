/*
 * Shows the current user's remote-assist applications and opens one when it is tapped. initEvents
 * starts a HandlerThread and sends it message 1, whose callback runs getData off the main thread.
 * getData posts the user as JSON, turns each "rows" entry into an AssistItemUtil and posts back to
 * the main looper to set the list adapter. Tapping a row reads the id code from that row's view
 * and starts AssistSocketActivity with it. A main-thread handler turns message codes into progress
 * dialogs, toasts or dialogs, and onDestroy quits the worker thread.
 */
package com.garrilin.assist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrilin.assist.adapter.AssistItemAdapter;
import com.garrilin.assist.adapter.AssistItemUtil;
import com.garrilin.local.LocalMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ythttps.OkHttpModel;

/**
 * 远程协助申请列表
 */

public class AssistListActivity extends LocalMainActivity implements View.OnClickListener {

    private static final String MO_API_QUERY_ASSIST_APPLY = "https://cloud.example:8443/clientApi/ilift/mobileApi.php/iLiftRemoteAssist/assistApplyInfo";

    /**
     * Filled by the runnable that getData posts; item clicks read their id code back from the row
     * views.
     */
    private ListView lv_item;

    private HandlerThread handlerThread;
    /**
     * Null until initThread runs; it posts work to the worker thread's looper.
     */
    private Handler childHandler;

    public static void jump(Context context) {
        Intent intent = new Intent(context, AssistListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_assist_list;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Any failure while binding views is only logged, so lv_item can stay null.
        try {
            initView();
        } catch (Exception e) {
            LogModel.d("YT**AssistListActivity", e.toString());
        }
    }

    @Override
    protected void initEvents() {
        super.initEvents();

        initBack();

        initTitle(getString(R.string.detail_list));

        try {
            // The worker must exist before message 1 is sent; the null check skips the load if
            // initThread failed.
            initThread();

            if (childHandler != null) {
                childHandler.sendMessage(childHandler.obtainMessage(1));
            }

        } catch (Exception e) {
            LogModel.d("YT**AssistListActivity", e.toString());
        }
    }

    private void initView() {
        lv_item = findViewById(R.id.lv_item);
        lv_item.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The id comes from the displayed TextView, not the adapter's data, so the row
                // layout must put the id code in tv_id_code.
                TextView tv_id_code = view.findViewById(R.id.tv_id_code);

                String id_code = tv_id_code.getText().toString();

                Intent intent = new Intent(mContext, AssistSocketActivity.class);
                // AssistSocketActivity receives it under the extra key "id_code".
                intent.putExtra("id_code", id_code);
                startActivity(intent);
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

    }

    private void initThread() {
        // 创建HandlerThread实例对象
        handlerThread = new HandlerThread("thread");
        // 启动一个分线程
        handlerThread.start();

        // 处理耗时任务的操作类，其handleMessage()方法运行在分线程。
        // 主线程向工作线程发送任务消息
        childHandler = new Handler(handlerThread.getLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                try {

                    switch (msg.what) {
                        // 耗时操作放在分线程 不用放在主线程 实现handler消息机制。

                        case 1:

                            // Runs here because the HTTP call in getData blocks until the reply
                            // arrives.
                            getData();

                            break;
                    }

                } catch (Exception e) {
                    LogModel.printEx("YT**AssistListActivity", e);

                    // Errors from the worker reach the user as the code-90 long toast on the main
                    // thread.
                    handler.sendMessage(handler.obtainMessage(90, e.toString()));
                }
                // Returning false lets the Handler's own handleMessage run too; nothing is
                // overridden there, so it has no effect.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handlerThread != null) {
            // Stops the worker looper; messages still queued for it are not run.
            handlerThread.quit();
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 如果已经退出会面 就不再处理消息
            if (isFinishing()) {
                return;
            }

            try {
                // Codes: 61 shows a progress dialog, 62 hides it, 90 long toast, 80 dialog, 91
                // short toast; any other code is ignored.
                switch (msg.what) {
                    case 61:

                        showProgressDialog(LogModel.getMsg(msg));

                        break;
                    case 62:

                        hideProgressDialog();

                        break;
                    case 90:

                        ToastUtils.showLong(mContext, msg);

                        break;
                    case 80:

                        DialogUtils.showDialog(mContext, msg);

                        break;
                    case 91:

                        ToastUtils.showShort(mContext, msg);

                        break;
                }
            } catch (Exception e) {
                // A failure while showing UI feedback is only logged.
                LogModel.printEx("YT**AssistListActivity", e);
            }
        }
    };

    /**
     * Errors here (a reply without "rows" too) are shown as the what-90 toast, and the list stays
     * as it was.
     */
    private void getData() {

        try {

            // The request body is {"user": <stored user>}.
            HashMap<String, Object> map = new HashMap<>();
            String user = new SharedUser(mContext).getUser();
            map.put("user", user);

            String json = JSON.toJSONString(map);

            // Synchronous POST, so this must stay on the worker thread.
            String assist_apply_info = OkHttpModel.init().postSync(MO_API_QUERY_ASSIST_APPLY, json);

            LogModel.i("YT**AssistListActivity", assist_apply_info);

            JSONObject jsonObject = JSON.parseObject(assist_apply_info);

            String total = jsonObject.getString("total");
            // Each element of "rows" becomes one list item in reply order.
            JSONArray jsonArray = jsonObject.getJSONArray("rows");

            List<AssistItemUtil> list = new ArrayList<>();

            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject childJson = jsonArray.getJSONObject(i);

                String liftid = childJson.getString("liftid");
                String idcode = childJson.getString("idcode");
                String name = childJson.getString("name");

                AssistItemUtil util = new AssistItemUtil();
                // The reply's liftid is stored as the item's mfg, and idcode as its id code.
                util.setMfg(liftid);
                util.setIdCode(idcode);

                list.add(util);
            }


            // The adapter is set on the main thread because views may only be touched there; each
            // successful load replaces the previous adapter.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    AssistItemAdapter adapter=new AssistItemAdapter(mContext, list, new AssistItemAdapter.Callback() {
                        @Override
                        public void click(View v) {

                        }
                    });

                    lv_item.setAdapter(adapter);
                }
            });


        } catch (Exception e) {
            LogModel.printEx("YT**AssistListActivity", e);
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }

    }

}
