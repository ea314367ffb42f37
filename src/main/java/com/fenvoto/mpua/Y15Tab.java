/*
 * Builds a tabbed screen whose tab group is picked by the integer "code" extra of the launching
 * intent. onCreate loads the enabled function keys into itemList, then calls one of six builders.
 * Each builder adds a tab only when its key is in itemList, and most tabs also need
 * MyApplication's isAllow flag. Each builder then recolours the tab titles with setTab and selects
 * the first tab. Exceptions thrown during creation are passed to the main-thread handler, which
 * shows them as a long toast unless the activity is finishing.
 */
package com.fenvoto.mpua;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.fenvoto.mpua.adjust.Y15CpActivity;
import com.fenvoto.mpua.adjust.Y15HighActivity;
import com.fenvoto.mpua.adjust.Y15LevelActivity;
import com.fenvoto.mpua.adjust.Y15LoadActivity;
import com.fenvoto.mpua.allow.Y15AllowActivity;
import com.fenvoto.mpua.allow.Y15BrakeActivity;
import com.fenvoto.mpua.fault.FaultCountActivity;
import com.fenvoto.mpua.fault.FaultCurrentActivity;
import com.fenvoto.mpua.fault.FaultInvActivity;
import com.fenvoto.mpua.run.Y15CallActivity;
import com.fenvoto.mpua.run.Y15DrcActivity;
import com.fenvoto.mpua.run.Y15OverhaulActivity;
import com.fenvoto.mpua.rw.InvRwActivity;
import com.fenvoto.mpua.rw.MpuRwActivity;
import com.fenvoto.mpua.state.Y15MidVIActivity;
import com.fenvoto.mpua.state.Y15RunActivity;
import com.fenvoto.mpua.state.Y15SdsActivity;
import com.fenvoto.mpua.state.Y15StateActivity;
import com.fenvoto.mpua.system.Y15SystemActivity;
import com.fenvoto.mpua.system.Y15TimeSetActivity;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytlibs.MyApplication;

public class Y15Tab extends TabActivity{
    /**
     * Id of the tab last reported to the listener set in OpenImproIntent; it stays null until the
     * user switches tabs there.
     */
    private String oldId;
    /**
     * Function keys such as "E_2_1" enabled for this user, loaded once in onCreate; a key missing
     * from the list hides its tab in every builder.
     */
    private List itemList;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            // TabActivity's getTabHost finds the TabHost in this layout, so the content view must
            // be set before any builder runs.
            setContentView(R.layout.y12_formtabhost);
            Intent it = getIntent();
            // A missing "code" key gives 0 and opens the fault tabs; a null extras bundle throws
            // here and ends in the catch below.
            int tabcode = it.getExtras().getInt("code");
            // Must be loaded before the switch, because every builder reads itemList.
            itemList = FunctionModel.selectItem3(this);
            // Only codes 0 to 5 are handled; any other value leaves the tab host without tabs.
            switch (tabcode) {
                case 0:
                    OpenMFCIntent();
                    break;
                case 1:
                    OpenImproIntent();
                    break;
                case 2:
                    OpenMemory();
                    break;
                case 3:
                    OpenRun();
                    break;
                case 4:
                    OpenStates();
                    break;
                case 5:
                    setSystem();
                    break;
            }
        }catch (Exception e){
            // The exception text travels as message 90, which the handler turns into a long toast.
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
    /**
     * Fault tabs: current fault needs only E_2_1, while history and inverter faults also need
     * isAllow. For example, with E_2_1 and E_2_3 present and isAllow false, only the current fault
     * tab appears.
     */
    private void OpenMFCIntent() {
        //TabHost的实例化包含在这个方法里，他是一个容器

        getResources();
        TabHost tabHost = getTabHost();  // 获取TabHost的实例

        Intent intent = null;  //创建一个意图
        TabHost.TabSpec spec;  //定义一个vtab对象
        if(itemList.contains("E_2_1")) {
            intent = new Intent().setClass(this,
                    FaultCurrentActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("mfcclear")
                    .setIndicator(getString(R.string.current_fault))
                    .setContent(intent); //添加对应这个界面的意图
            // Tabs are indexed in the order they are added, so index 0 is the first tab whose
            // condition passed.
            tabHost.addTab(spec);           //将这个组件添加到TabHost的实例中
        }
        if(itemList.contains("E_2_2")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this,FaultCountActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("mfccount")
                    .setIndicator(getString(R.string.fault_history))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }
        if(itemList.contains("E_2_3")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this,FaultInvActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("inv")
                    .setIndicator(getString(R.string.inv_fault))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }

        // Runs after all addTab calls because it only recolours indicator views that already
        // exist.
        setTab(tabHost);

        // If E_2_1 is absent, index 0 is the history or inverter tab, whichever was added first.
        tabHost.setCurrentTab(0);  //让第一个Activity展示在手机上
    }
    /**
     * State tabs: the status tab needs only E_1_1, while the run, mid-floor and sds tabs each also
     * need isAllow.
     */
    private void OpenStates() {
        //TabHost的实例化包含在这个方法里，他是一个容器

        getResources();
        TabHost tabHost = getTabHost();  // 获取TabHost的实例

        Intent intent = null;  //创建一个意图
        TabHost.TabSpec spec;  //定义一个vtab对象

        if(itemList.contains("E_1_1")) {
            intent = new Intent().setClass(this,Y15StateActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost.newTabSpec("state").setIndicator(getString(R.string.status))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);           //将这个组件添加到TabHost的实例中
        }
        if(itemList.contains("E_1_2")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this, Y15RunActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("run")
                    .setIndicator(getString(R.string.run))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }
        if(itemList.contains("E_1_3")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this,Y15MidVIActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("mid")
                    .setIndicator(getString(R.string.mid_floor_electricity))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }
        if(itemList.contains("E_1_4")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this,Y15SdsActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("sds")
                    .setIndicator(getString(R.string.sds_location))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }

        setTab(tabHost);

        tabHost.setCurrentTab(0);  //让第一个Activity展示在手机上
    }
    /**
     * Parameter tabs: read/write needs only E_3_1, while inverter read/write needs E_3_2 together
     * with isAllow.
     */
    private void OpenMemory() {
        //TabHost的实例化包含在这个方法里，他是一个容器

        getResources();
        TabHost tabHost = getTabHost();  // 获取TabHost的实例

        Intent intent = null;  //创建一个意图
        TabHost.TabSpec spec;  //定义一个vtab对象

        //E_3_1参数的读写
        if(itemList.contains("E_3_1")) {
            intent = new Intent().setClass(this, MpuRwActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost.newTabSpec("memoryrw").setIndicator(getString(R.string.param_rw))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);           //将这个组件添加到TabHost的实例中
        }
        if(itemList.contains("E_3_2")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this, InvRwActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("invrw")
                    .setIndicator(getString(R.string.inv_rw))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }

        setTab(tabHost);

        tabHost.setCurrentTab(0);  //让第一个Activity展示在手机上
    }
    /**
     * Run tabs: the drc tab needs only E_4_1, while call and maintain need E_4_2 or E_4_3 plus
     * isAllow.
     */
    private void OpenRun() {
        //TabHost的实例化包含在这个方法里，他是一个容器

        getResources();
        TabHost tabHost = getTabHost();  // 获取TabHost的实例

        Intent intent = null;  //创建一个意图
        TabHost.TabSpec spec;  //定义一个vtab对象

        if(itemList.contains("E_4_1")) {
            intent = new Intent().setClass(this, Y15DrcActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost.newTabSpec("doorstop").setIndicator(getString(R.string.drc))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);           //将这个组件添加到TabHost的实例中
        }
        if(itemList.contains("E_4_2")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this, Y15CallActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("call")
                    .setIndicator(getString(R.string.call_car))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }
        if(itemList.contains("E_4_3") && MyApplication.getInstance().isAllow() ) {
            intent = new Intent().setClass(this, Y15OverhaulActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("baoshou")
                    .setIndicator(getString(R.string.maintain))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }

        setTab(tabHost);

        tabHost.setCurrentTab(0);  //让第一个Activity展示在手机上
    }
    /**
     * Test tabs for keys E_7_1 to E_7_6. E_7_2 and E_7_4 also require isAllow, and the other four
     * need only their key. This is the only builder that tracks tab changes.
     */
    private void OpenImproIntent() {
        //TabHost的实例化包含在这个方法里，他是一个容器

        getResources();
        TabHost tabHost = getTabHost();  // 获取TabHost的实例

        Intent intent = null;  //创建一个意图
        TabHost.TabSpec spec= null;  //定义一个vtab对象
        if(itemList.contains("E_7_1")) {
            intent = new Intent().setClass(this,
                    Y15HighActivity.class);  //指定对应于这个意图要显示的界面
                    //设定具体的对象指示名，并为此名称指定显示的字串
                spec = tabHost
                        .newTabSpec("high")
                        .setIndicator(getString(R.string.floor_high))
                        .setContent(intent); //添加对应这个界面的意图
                tabHost.addTab(spec);           //将这个组件添加到TabHost的实例中

        }
        if(itemList.contains("E_7_2")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this,
                    Y15LevelActivity.class);  //指定对应于这个意图要显示的界面
                //设定具体的对象指示名，并为此名称指定显示的字串
                spec = tabHost
                        .newTabSpec("level")
                        .setIndicator(getString(R.string.level_test))
                        .setContent(intent); //添加对应这个界面的意图
                tabHost.addTab(spec);

        }
        if(itemList.contains("E_7_3")) {
            intent = new Intent().setClass(this,Y15LoadActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("load")
                    .setIndicator(getString(R.string.load_test))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }
        if(itemList.contains("E_7_4")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this,Y15CpActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("cp")
                    .setIndicator(getString(R.string.feed_back))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }
        if(itemList.contains("E_7_5")) {
            intent = new Intent().setClass(this,Y15AllowActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("allow")
                    .setIndicator(getString(R.string.allow_test))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }
        if(itemList.contains("E_7_6")) {
            intent = new Intent().setClass(this,Y15BrakeActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("brake")
                    .setIndicator(getString(R.string.brake_test))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }

        setTab(tabHost);
        tabHost.setCurrentTab(0);  //让第一个Activity展示在手机上
        LogModel.i("YT**Y15Tab",""+tabHost.getCurrentTab());
        // Registered after the first tab is selected, so that initial selection is not reported
        // and oldId stays null until the user changes tabs.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                LogModel.i("YT**Y15Tab","tabId,"+tabId);
                // oldId is compared before it is overwritten. For example, moving from "cp" to
                // "load" finds oldId "cp" and tabId "load", and only logs.
                if ("cp".equals(oldId) && !"cp".equals(tabId)) {
                    LogModel.i("YT**Y15Tab","12345");
                }
                oldId = tabId;
            }
        });
    }
    /**
     * System tabs: version display needs only E_6_1, while time setting needs E_6_2 and isAllow.
     */
    private void setSystem() {

        TabHost tabHost = getTabHost();  // 获取TabHost的实例

        Intent intent = null;  //创建一个意图
        TabHost.TabSpec spec;  //定义一个vtab对象

        //版本显示
        if(itemList.contains("E_6_1")) {
            intent = new Intent().setClass(this, Y15SystemActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost.newTabSpec("version").setIndicator(getString(R.string.version_show))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);           //将这个组件添加到TabHost的实例中
        }

        //设置时间
        if(itemList.contains("E_6_2")&& MyApplication.getInstance().isAllow()) {
            intent = new Intent().setClass(this, Y15TimeSetActivity.class);  //指定对应于这个意图要显示的界面
            //设定具体的对象指示名，并为此名称指定显示的字串
            spec = tabHost
                    .newTabSpec("time")
                    .setIndicator(getString(R.string.time_set))
                    .setContent(intent); //添加对应这个界面的意图
            tabHost.addTab(spec);
        }
        setTab(tabHost);

        tabHost.setCurrentTab(0);  //让第一个Activity展示在手机上
    }
    /**
     * Walks every indicator view of the tab widget and paints its title text in colorAccent.
     */
    private void setTab(TabHost tabHost) {
        TabWidget tabWidget = tabHost.getTabWidget();

        for(int i = 0; i < tabWidget.getChildCount(); i++)
        {

            //Look for the title view to ensure we're changing the correct text
            TextView tv = (TextView)tabWidget.getChildAt(i).findViewById(android.R.id.title);
            // The cast expects each indicator, built from a plain string label, to hold a TextView
            // with the platform title id.
            tv.setTextColor(getResources().getColor(R.color.colorAccent));
        }
    }
    /**
     * Bound to the main looper, so toasts and dialogs run on the UI thread whichever thread posts
     * the message.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //判断该界面是否正在关闭
            if (isFinishing()) {
                // Messages that arrive while the activity is closing are dropped, so no toast or
                // dialog opens over a closing window.
                return;
            }

            switch (msg.what) {
                case 90: // 显示消息

                    // The whole Message is handed over; onCreate puts the exception text in its
                    // obj field.
                    ToastUtils.showLong(Y15Tab.this, msg);

                    break;

                case 80: // 显示对话框

                    // Code 80 passes the message to DialogUtils to be shown as a dialog.
                    DialogUtils.showDialog(Y15Tab.this, msg);

                    break;

                // Any other code is ignored.
                default:
                    break;
            }
        }
    };
}
