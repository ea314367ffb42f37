/*
 * Builds the offline query menu and sends each chosen entry to its query screen. initData starts
 * from the z31 and z36 entries and always inserts the plan entry. It adds the z13 entry only when
 * FunctionModel.selectItem3 returns a list holding "A_1_1". A tap is resolved by comparing the
 * row's displayed text with string resources, so the labels alone decide the target screen. Errors
 * while building the list reach the main-looper handler as message 90. The activity registers with
 * MyApplication in onCreate and unregisters in onDestroy.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.model.FunctionModel;
import zaltafen.yt.util.DialogUtils;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.util.ToastUtils;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * 查询类查询主菜单界面
 */
public class FormQueryList extends Activity {
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.ofl_mainquery);
			MyApplication.getInstance().addActivity(this);
			listView = findViewById(R.id.oflquerylist);

			// 1.初始化视图内容
			initData();

		} catch (Exception e) {
			Toast.makeText(this, LogModel.getShow(e), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 1.初始化视图内容
	 */
	private void initData() {
		// 0.获取查询列表
		String[] itemStr = { getString(R.string.z31), getString(R.string.z36) };
		itemStr = StringUtils.insert(itemStr, getString(R.string.plan));
		try {
			List<String> result = FunctionModel.selectItem3(FormQueryList.this, null);
			if (result.contains("A_1_1")) {
				itemStr = StringUtils.insert(itemStr, getString(R.string.z13));
			}
			// AssertionError is an Error, not an Exception, so neither the catch below nor the one
			// in onCreate handles it.
			if (itemStr == null) {
				// 异常
				throw new AssertionError();
			}

			// 2.显示查询列表
			ArrayAdapter<String> listAdapter = new ArrayAdapter<>(FormQueryList.this, R.layout.ofl_listitem, itemStr);
			listView.setAdapter(listAdapter);
		} catch (Exception e) {
			LogModel.printEx("YT**FormQueryList", e);
			// 消息队列
			handler.sendMessage(handler.obtainMessage(90, e.toString()));
		}

		// 3.列表子项绑定事件
		listView.setOnItemClickListener((parent, view, position, id) -> {
				// Needs the ofl_listitem row to expose a TextView with id android.R.id.text1. Its
				// text is the label that was placed in itemStr.
				TextView txt = (TextView) view.findViewById(android.R.id.text1);
				String name_item = txt.getText().toString();

				// Matching uses the display text, so two resources with the same text resolve to
				// the earlier branch.
				Class<?> TargetClass;
				if (getString(R.string.z31).equals(name_item)) {
					// 客户查询
					TargetClass = FormCust.class;
				} else if (getString(R.string.z13).equals(name_item)) {
					// 材料查询
					TargetClass = FormMat.class;
				} else if (getString(R.string.plan).equals(name_item)) {
					// 保养计画查询
					TargetClass = FormMugn.class;
				} else if (getString(R.string.z34).equals(name_item)) {
					// 机台定位查询
					TargetClass = FormGPSLoc.class;
				} else if (getString(R.string.z35).equals(name_item)) {
					// 现场机台监控查询
					TargetClass = FormMonitor.class;
				} else if (getString(R.string.z36).equals(name_item)) {
					// 报告签核
					TargetClass = FormReportSign.class;
				} else {
					// 其他项不处理
					return;
				}

				// 跳转
				Intent intent = new Intent(FormQueryList.this, TargetClass);
				startActivity(intent);
		});
	}

	// 消息处理的匿名内部类
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops messages that arrive after the activity has begun finishing, so no toast or
			// dialog appears on a closing screen.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				case 80:
					// Message 80 is shown through DialogUtils, which takes the whole Message.
					DialogUtils.showDialog(FormQueryList.this, msg);
					break;
				case 90:
					ToastUtils.showLong(FormQueryList.this, msg);
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with addActivity in onCreate so MyApplication stops holding this activity.
		MyApplication.getInstance().removeActivity(this);
	}
}
