/*
 * Shows report rows that each have three sign buttons, and opens a signature pad for any slot that
 * is not yet signed. onCreate builds a FormReportClass and calls updateList, which loads the rows
 * into reportArray and attaches a new YTReportSignAdapter. The adapter reads that shared field on
 * every bind and every click. Each row is a HashMap keyed by mfg, due_date, iopcd and mtbt1 to
 * mtbt3. Each WritePadDialog gets the activity's handler, and a message with what 0 reloads the
 * list and shows the message text as a toast.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyToast;
import zaltafen.yt.ytsignature.DialogListener;
import zaltafen.yt.ytsignature.WritePadDialog;

public class FormReportSign extends Activity {
	/**
	 * Holds the rows returned by getReportSignList, replaced whole by updateList and read by
	 * position in the adapter. Each element must be a HashMap holding all six keys with non-null
	 * values, or binding throws and is only logged.
	 */
	ArrayList reportArray = new ArrayList();
	FormReportClass reportClass;
	ListView reportList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure here, such as a missing view or a failing query, is only logged, and the
		// screen is left without a list adapter.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.ofl_report_sign);
			reportClass = new FormReportClass(this);
			reportList = (ListView) findViewById(R.id.listreport);
			updateList();
		} catch (Exception ex) {
			Log.e("MAIN", ex.toString());
		}
	}

	/**
	 * A fresh adapter is set after each reload so the ListView binds every row against the new
	 * reportArray; when the query returns null, no adapter is set.
	 */
	private void updateList() {
		reportArray = reportClass.getReportSignList();
		if (reportArray != null) {
			YTReportSignAdapter adapter = new YTReportSignAdapter(this);
			reportList.setAdapter(adapter);
		}
	}

	class YTReportSignAdapter extends BaseAdapter {
		Activity activity;

		public YTReportSignAdapter(Activity content) {
			activity = content;
		}

		/**
		 * Rows are recycled, so each bind must reset every button's enabled state, background and
		 * listener. Without the else branches, a reused row would stay gray and disabled for an
		 * unsigned slot.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				Report_item_Holder chk_item_holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(activity).inflate(
							R.layout.ofl_report_sign_item, parent, false);
					chk_item_holder = new Report_item_Holder();
					chk_item_holder.mfg = (TextView) convertView
							.findViewById(R.id.mfg_mugn);
					chk_item_holder.due_date = (TextView) convertView
							.findViewById(R.id.mugn_due);
					chk_item_holder.iopcd = (TextView) convertView
							.findViewById(R.id.iopcd);
					chk_item_holder.mtbt1 = (Button) convertView
							.findViewById(R.id.mtsign1);
					chk_item_holder.mtbt2 = (Button) convertView
							.findViewById(R.id.mtsign2);
					chk_item_holder.mtbt3 = (Button) convertView
							.findViewById(R.id.mtsign3);
					// The inflated backgrounds are kept so that a recycled row grayed for a signed
					// slot can be restored when it later shows an unsigned one.
					chk_item_holder.bg1 = chk_item_holder.mtbt1.getBackground();
					chk_item_holder.bg2 = chk_item_holder.mtbt2.getBackground();
					chk_item_holder.bg3 = chk_item_holder.mtbt3.getBackground();
					convertView.setTag(chk_item_holder);
				} else {
					chk_item_holder = (Report_item_Holder) convertView.getTag();
				}
				chk_item_holder.mfg.setText(((HashMap) reportArray
						.get(position)).get("mfg").toString());
				chk_item_holder.due_date.setText(((HashMap) reportArray
						.get(position)).get("due_date").toString());
				chk_item_holder.iopcd.setText(((HashMap) reportArray
						.get(position)).get("iopcd").toString());
				// a non-empty sign field means this slot is already signed
				if (!((HashMap) reportArray.get(position)).get("mtbt1")
						.toString().isEmpty()) {
					chk_item_holder.mtbt1.setEnabled(false);
					chk_item_holder.mtbt1.setBackgroundResource(R.color.gray);
				} else {
					chk_item_holder.mtbt1.setEnabled(true);
					chk_item_holder.mtbt1.setBackgroundDrawable(chk_item_holder.bg1);
					chk_item_holder.mtbt1
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The pad receives "E", mfg, iopcd, due_date and two empty
									// strings, in that order, which differs from the on-screen
									// order; the trailing "1", "2" or "3" matches the button that
									// was tapped.
									String[] plan_info = { "E",
											((HashMap) reportArray.get(position))
													.get("mfg").toString(),
											((HashMap) reportArray.get(position))
													.get("iopcd").toString(),
											((HashMap) reportArray.get(position))
													.get("due_date").toString(),
											"", "" };
									WritePadDialog writeTabletDialog = new WritePadDialog(
											activity, new DialogListener() {
											}, handler, plan_info, "1");
									writeTabletDialog.show();
								}
							});

				}
				if (!((HashMap) reportArray.get(position)).get("mtbt2")
						.toString().isEmpty()) {
					chk_item_holder.mtbt2.setEnabled(false);
					chk_item_holder.mtbt2.setBackgroundResource(R.color.gray);
				} else {
					chk_item_holder.mtbt2.setEnabled(true);
					chk_item_holder.mtbt2.setBackgroundDrawable(chk_item_holder.bg2);
					chk_item_holder.mtbt2
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Same arguments as the first slot, with slot "2".
									String[] plan_info = { "E",
											((HashMap) reportArray.get(position))
													.get("mfg").toString(),
											((HashMap) reportArray.get(position))
													.get("iopcd").toString(),
											((HashMap) reportArray.get(position))
													.get("due_date").toString(),
											"", "" };
									WritePadDialog writeTabletDialog = new WritePadDialog(
											activity, new DialogListener() {
											}, handler, plan_info, "2");
									writeTabletDialog.show();
								}
							});

				}
				if (!((HashMap) reportArray.get(position)).get("mtbt3")
						.toString().isEmpty()) {
					chk_item_holder.mtbt3.setEnabled(false);
					chk_item_holder.mtbt3.setBackgroundResource(R.color.gray);
				} else {
					chk_item_holder.mtbt3.setEnabled(true);
					chk_item_holder.mtbt3.setBackgroundDrawable(chk_item_holder.bg3);
					chk_item_holder.mtbt3
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Same arguments as the first slot, with slot "3".
									String[] plan_info = { "E",
											((HashMap) reportArray.get(position))
													.get("mfg").toString(),
											((HashMap) reportArray.get(position))
													.get("iopcd").toString(),
											((HashMap) reportArray.get(position))
													.get("due_date").toString(),
											"", "" };
									WritePadDialog writeTabletDialog = new WritePadDialog(
											activity, new DialogListener() {
											}, handler, plan_info, "3");
									writeTabletDialog.show();
								}
							});

				}

			} catch (Exception ex) {
				// The error is only logged, so the view returned may be partly bound.
				Log.e("MAIN", ex.toString());
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return reportArray.size();
		}

		@Override
		public Object getItem(int position) {
			return reportArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids are not stable across reloads.
			return position;
		}

		class Report_item_Holder {

			TextView mfg;
			TextView due_date;
			TextView iopcd;
			Button mtbt1;
			Button mtbt2;
			Button mtbt3;
			Drawable bg1;
			Drawable bg2;
			Drawable bg3;

		}

	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity,
	 * normally the main thread, so handleMessage can touch views. Messages with a what other than
	 * 0 are ignored, and for 0, obj must be a String.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message = "";
			switch (msg.what) {
			case 0:
				updateList();
				message = (String) msg.obj;
				MyToast mt = new MyToast(FormReportSign.this, message,
						Toast.LENGTH_SHORT);
				mt.NewToast().show();
				break;
			}
		}
	};
}
